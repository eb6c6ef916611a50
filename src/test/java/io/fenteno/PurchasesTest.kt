/*
 * Tests purchases, restores and synchronization against the test store and backend under
 * Robolectric. start() builds the SDK with a random user id, so no purchase from an earlier test
 * is found. plan() picks a plan from allProducts. purchase, restore and synchronize wrap the SDK
 * calls in an Answer that waits until a success or error callback has run. Receipts are seen as
 * backend requests whose path starts with /receipts, and store.paid decides whether the store has
 * a purchase to report. tearDown closes the SDK, clears any forced backend error and logs out a
 * named user.
 */
package io.fenteno

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import io.fenteno.billing.Store
import io.fenteno.ext.Fenteno
import io.fenteno.ext.PLYRunningMode
import io.fenteno.ext.State
import io.fenteno.ext.SubscriptionsListener
import io.fenteno.ext.presentation.PLYPresentationOutcome
import io.fenteno.ext.presentation.PLYPurchaseResult
import io.fenteno.models.PLYError
import io.fenteno.models.PLYPlan
import io.fenteno.models.PLYProduct
import io.fenteno.models.PLYSubscriptionData
import io.fenteno.stubs.store.GooglePlayStandIn
import io.fenteno.views.flows.PLYFlowActivity
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PurchasesTest {
    /**
     * JUnit creates a new test instance per test method, so every test gets a fresh store with
     * paid false.
     */
    private val store = GooglePlayStandIn()
    /**
     * Passed to Fenteno.purchase as the launching activity.
     */
    private lateinit var activity: Activity

    /** What a purchase, restore or synchronize answered: the plan, or the error. */
    private class Answer {
        @Volatile var done = false
        @Volatile var plan: PLYPlan? = null
        @Volatile var error: PLYError? = null
        val onSuccess: (PLYPlan?) -> Unit = { plan = it; done = true }
        val onError: (PLYError?) -> Unit = { error = it; done = true }
        /**
         * apply returns this Answer, so callers chain await() and then read plan or error.
         */
        fun await() = apply { awaitMain { done } }
    }

    @Before
    fun setUp() {
        backend.requests.clear()
        // setup() takes the activity to resumed before any purchase uses it.
        activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
    }

    @After
    fun tearDown() {
        Fenteno.close()
        backend.errorStatus = null
        // start() logs in a named user, who is logged out here so the next test begins anonymous.
        if (!Fenteno.isAnonymous()) Fenteno.userLogout()
    }

    /** Starts as a new user, so the backend holds no purchase of an earlier test. */
    private fun start(mode: PLYRunningMode = PLYRunningMode.Full, stores: List<Store> = listOf(store)) {
        // A random suffix per call gives each test a user the backend has not seen.
        Fenteno.Builder(RuntimeEnvironment.getApplication()).apiKey("test-key").userId("buyer-${UUID.randomUUID()}")
            .stores(stores).runningMode(mode).build()
        var answered = false
        var error: PLYError? = null
        Fenteno.start { error = it; answered = true }
        awaitMain { answered }
        assertNull(error)
    }

    private fun plan(vendorId: String): PLYPlan {
        var products: List<PLYProduct>? = null
        // The failure callback rethrows, so a product error is not swallowed.
        Fenteno.allProducts({ products = it }, { throw it })
        awaitMain { products != null }
        // single() requires exactly one plan with that vendor id across all products.
        return products!!.flatMap { it.plans }.single { it.vendorId == vendorId }
    }

    private fun purchase(plan: PLYPlan, contentId: String? = null) =
        Answer().apply { Fenteno.purchase(activity, plan, null, contentId, onSuccess, onError) }.await()

    private fun restore(silent: Boolean = false) = Answer().apply {
        if (silent) Fenteno.silentRestoreAllProducts(onSuccess, onError) else Fenteno.restoreAllProducts(onSuccess, onError)
    }.await()

    private fun synchronize() = Answer().apply { Fenteno.synchronize(onSuccess, onError) }.await()

    private fun subscriptions(history: Boolean): List<String> {
        var result: List<PLYSubscriptionData>? = null
        val listener = object : SubscriptionsListener {
            override fun onSuccess(subscriptions: List<PLYSubscriptionData>) { result = subscriptions }
            // Any failure is rethrown from the listener.
            override fun onFailure(error: Throwable) = throw error
        }
        if (history) Fenteno.userSubscriptionsHistory(true, listener) else Fenteno.userSubscriptions(true, listener)
        awaitMain { result != null }
        // Only vendor ids are compared; a plan without one would fail on the !!.
        return result!!.map { it.plan.vendorId!! }
    }

    private fun receiptsSent() = backend.requests.filter { it.path.startsWith("/receipts") }

    @Test
    fun anUnpaidPurchaseFailsWithoutAReceipt() {
        // paid is left false, so the store has nothing to report: AbsentReceipt, a PurchaseFailed
        // state and no receipt sent.
        start()
        val answer = purchase(plan("monthly"))
        assertNull(answer.plan)
        assertSame(PLYError.AbsentReceipt, answer.error)
        assertSame(State.PurchaseFailed, Fenteno.purchaseState.value)
        assertTrue(receiptsSent().isEmpty())
    }

    @Test
    fun aPaidPurchaseIsValidatedAndListedInTheSubscriptions() {
        start()
        // From here on, the store reports paid purchases.
        store.paid = true
        val purchased = mutableListOf<PLYPlan>()
        val states = mutableListOf<State>()
        // observeForever needs no lifecycle owner; both observers are removed at the end of the
        // test.
        val purchaseObserver = Observer<PLYPlan> { purchased += it }
        val stateObserver = Observer<State> { states += it }
        val stateLiveData = Fenteno.getPurchaseStateLiveData()
        Fenteno.livePurchase().observeForever(purchaseObserver)
        stateLiveData.observeForever(stateObserver)

        assertEquals("monthly", purchase(plan("monthly"), contentId = "article-1").plan?.vendorId)
        // The first purchase sent exactly one receipt, whose body carries the product, base plan,
        // content id and price.
        val sent = Json.parseToJsonElement(receiptsSent().single().body).jsonObject
        assertEquals("fenteno_premium", sent["product_id"]?.jsonPrimitive?.content)
        assertEquals("monthly", sent["base_plan_id"]?.jsonPrimitive?.content)
        assertEquals("article-1", sent["content_id"]?.jsonPrimitive?.content)
        assertEquals("9.99", sent["pricing_info"]?.jsonObject?.get("price")?.jsonPrimitive?.content)

        assertEquals("yearly", purchase(plan("yearly")).plan?.vendorId)
        // Without a content id, the field is absent from the body; an explicit JSON null would not
        // read as null here.
        assertNull(Json.parseToJsonElement(receiptsSent().last().body).jsonObject["content_id"])
        // Waits until both purchases and a final PurchaseComplete state have been observed, since
        // observers may run after purchase() returns.
        awaitMain { purchased.takeLast(2).map { it.vendorId } == listOf("monthly", "yearly") && states.lastOrNull() is State.PurchaseComplete }
        // After buying yearly, the current subscription is yearly and the history lists monthly
        // only.
        assertEquals(listOf("yearly"), subscriptions(history = false))
        assertEquals(listOf("monthly"), subscriptions(history = true))
        Fenteno.livePurchase().removeObserver(purchaseObserver)
        stateLiveData.removeObserver(stateObserver)
    }

    @Test
    fun restoreAndSynchronizeValidateWhatTheStoreHolds() {
        start()
        val nothing = restore()
        assertSame(PLYError.AbsentReceipt, nothing.error)
        // Idling lets the posted state change land before purchaseState is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(Fenteno.purchaseState.value is State.RestorationFailed)

        store.paid = true
        purchase(plan("monthly"))
        // Cleared so the receipts checked below come only from the two restores and synchronize.
        backend.requests.clear()
        assertEquals("monthly", restore().plan?.vendorId)
        assertEquals("monthly", restore(silent = true).plan?.vendorId)
        assertEquals("monthly", synchronize().plan?.vendorId)
        // Both restore forms send restore=true. synchronize sends no restore parameter and uses
        // its own path.
        assertEquals(listOf("true", "true", null), receiptsSent().map { it.query["restore"] })
        assertEquals("/receipts/synchronize", receiptsSent().last().path)
        assertEquals(listOf("monthly"), subscriptions(history = false))
    }

    @Test
    fun observerModeRefusesPurchasesAndRestores() {
        start(PLYRunningMode.Observer)
        store.paid = true
        // Even with a paid store, observer mode refuses with Configuration and no receipt is sent.
        assertSame(PLYError.Configuration, purchase(plan("monthly")).error)
        assertSame(PLYError.Configuration, restore().error)
        assertSame(PLYError.Configuration, restore(silent = true).error)
        assertTrue(receiptsSent().isEmpty())
    }

    @Test
    fun restoreAndSynchronizeNeedAStore() {
        // An empty list means no store at all.
        start(stores = emptyList())
        assertSame(PLYError.NoStoreConfigured, restore().error)
        assertSame(PLYError.NoStoreConfigured, synchronize().error)
        // A store given but not selected yet, before start
        Fenteno.close()
        // Built but not started, so no store has been selected yet.
        Fenteno.Builder(RuntimeEnvironment.getApplication()).apiKey("test-key").stores(listOf(store))
            .runningMode(PLYRunningMode.Full).build()
        assertSame(PLYError.NoStoreConfigured, restore().error)
        assertSame(PLYError.NoStoreConfigured, synchronize().error)
    }

    @Test
    fun aReceiptTheBackendRefusesReportsItsMessage() {
        start()
        store.paid = true
        val monthly = plan("monthly")
        // Every later backend call answers 422 until tearDown resets errorStatus.
        backend.errorStatus = 422
        // Both purchase and synchronize report the status and the backend's message as
        // PLYError.Network.
        listOf(purchase(monthly).error, synchronize().error).forEach { error ->
            assertTrue(error is PLYError.Network)
            assertEquals(422, (error as PLYError.Network).code)
            assertEquals("error 422 asked for by the test", error.message)
        }
        // The refused purchase leaves PurchaseFailed as the last state.
        assertSame(State.PurchaseFailed, Fenteno.purchaseState.value)
        var failure: Throwable? = null
        // Subscriptions fetched while the error is forced fail with the same status.
        Fenteno.userSubscriptions(true, { }, { failure = it })
        awaitMain { failure != null }
        assertEquals(422, (failure as PLYError.Network).code)
    }

    @Test
    fun aPaywallsPurchaseAndRestoreButtonsReachTheStore() {
        start()
        store.paid = true
        var outcome: PLYPresentationOutcome? = null
        val app = RuntimeEnvironment.getApplication()
        // The onboarding placement's intent is captured and hosted like any flow.
        Fenteno.display(app, "onboarding") { outcome = it }
        var intent: Intent? = null
        awaitMain { shadowOf(app).nextStartedActivity?.also { intent = it } != null }
        val flow = Robolectric.buildActivity(PLYFlowActivity::class.java, intent).setup()
        // tap waits for a view whose text equals the label, searching depth-first, then clicks the
        // first match found.
        fun tap(text: String) {
            fun View.find(): View? = if (this is TextView && this.text.toString() == text) this
                else (this as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).find() } }
            awaitMain { flow.get().window.decorView.find() != null }
            flow.get().window.decorView.find()!!.performClick()
        }

        // The default plan is selected once its price shows.
        awaitMain { "€79.99" in flow.get().shownTexts() && flow.get().paywallLoaded() && flow.get().shownLabel("€79.99").isSelected }
        tap("Continue")
        awaitMain { Fenteno.purchaseState.value is State.PurchaseComplete }
        // Kept so the restore's PurchaseComplete can be told apart by identity.
        val purchased = Fenteno.purchaseState.value
        tap("Restore purchases")
        // The restore ends once its receipt is validated (a new PurchaseComplete), not once it is sent.
        awaitMain { Fenteno.purchaseState.value.let { it is State.PurchaseComplete && it !== purchased } }
        // Closing all screens finishes the flow; the outcome is awaited after the activity is
        // destroyed.
        Fenteno.closeAllScreens()
        awaitMain { flow.get().isFinishing }
        flow.pause().stop().destroy()
        awaitMain { outcome != null }

        // The paywall purchase sent restore=false and the restore button restore=true, in that
        // order.
        assertEquals(listOf("false", "true"), receiptsSent().map { it.query["restore"] })
        val sent = Json.parseToJsonElement(receiptsSent().first().body).jsonObject
        assertEquals("yearly", sent["base_plan_id"]?.jsonPrimitive?.content)
        // The purchase receipt names the presentation it came from.
        assertEquals("prs_premium_paywall", sent["presentation_id"]?.jsonPrimitive?.content)
        // The outcome reports the last result, RESTORED, with the yearly plan.
        assertEquals(PLYPurchaseResult.RESTORED, outcome!!.purchaseResult)
        assertEquals("yearly", outcome!!.plan?.vendorId)
    }
}
