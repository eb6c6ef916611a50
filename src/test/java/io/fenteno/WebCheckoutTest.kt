/*
 * Checks the web checkout started from a paywall. A provider button makes the backend create a
 * PENDING receipt, the provider's page opens as a view intent, a dialog shows, and the SDK polls
 * the receipt until it is COMPLETED, the attempts run out or the user cancels; polling pauses
 * while the app is in the background. setUp shortens the polling settings and starts the SDK with
 * GooglePlayStandIn. Events are collected under their own lock because the tests read them while
 * the SDK may still be adding to them.
 */
package io.fenteno

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import androidx.lifecycle.ProcessLifecycleInitializer
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import io.fenteno.ext.EventListener
import io.fenteno.ext.Fenteno
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.State
import io.fenteno.ext.presentation.PLYPresentationOutcome
import io.fenteno.ext.presentation.PLYPurchaseResult
import io.fenteno.models.PLYError
import io.fenteno.stubs.store.GooglePlayStandIn
import io.fenteno.views.web_checkout.PLYWebCheckoutDialogFragment
import kotlinx.serialization.json.JsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class WebCheckoutTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val screens = PaywallScreens()
    private val events = mutableListOf<String>()

    @Before
    fun setUp() {
        // What the manifest's androidx.startup provider does when the app starts, which Robolectric
        // skips: the process lifecycle (foreground, background) follows this test's activities.
        if (AppInitializer.getInstance(app).isEagerlyInitialized(ProcessLifecycleInitializer::class.java)) {
            // Once the startup provider has run in this process, its initializer counts as
            // discovered, so only create() is repeated for this test's application; otherwise the
            // provider runs and creates it.
            ProcessLifecycleInitializer().create(app)
        } else {
            Robolectric.setupContentProvider(InitializationProvider::class.java)
        }
        backend.requests.clear()
        // With a polling frequency of 1 and a validation timeout of 3, a receipt never paid is
        // polled three times before the purchase fails.
        backend.configurationChanges["web_checkout_receipt_status_polling_frequency"] = JsonPrimitive(1)
        backend.configurationChanges["web_checkout_receipt_validation_timeout"] = JsonPrimitive(3)
        Fenteno.Builder(app).apiKey("test-key").stores(listOf(GooglePlayStandIn())).build()
        var started = false
        Fenteno.start { started = true }
        awaitMain { started }
        Fenteno.eventListener = object : EventListener {
            override fun onEvent(event: PLYEvent) = synchronized(events) { events += event.name }
        }
    }

    @After
    fun tearDown() {
        screens.closeAll()
        // The process lifecycle sends its stop after a delay: the next test starts in the background.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        Fenteno.close()
        backend.configurationChanges.clear()
    }

    /**
     * Only GETs under /web_checkout/ are polls; the POST that creates the receipt is left out.
     */
    private fun polls() = backend.requests.count { it.method == "GET" && it.path.startsWith("/web_checkout/") }

    /**
     * The dialog is looked up on the top screen by its class's simple name as tag, and is null
     * once dismissed.
     */
    private fun dialog() = screens.top()?.supportFragmentManager
        ?.findFragmentByTag(PLYWebCheckoutDialogFragment::class.java.simpleName) as PLYWebCheckoutDialogFragment?

    /** Shows the checkout paywall and taps its web checkout button [text]. */
    private fun checkout(text: String, outcome: (PLYPresentationOutcome) -> Unit = {}) =
        screens.display("checkout", "Pay on the web", outcome).tapLabel(text)

    /**
     * Waits for the application's next started activity; each call consumes one, so a second call
     * proves a second opening.
     */
    private fun openedPage(): Uri {
        var opened: Intent? = null
        awaitMain { shadowOf(app).nextStartedActivity?.also { opened = it } != null }
        assertEquals(Intent.ACTION_VIEW, opened!!.action)
        return opened!!.data!!
    }

    @Test
    fun aReceiptMarkedPaidEndsInPurchaseCompleteAndClosesTheDialog() {
        var outcome: PLYPresentationOutcome? = null
        checkout("Pay with Stripe") { outcome = it }
        val page = openedPage()
        assertEquals("checkout.example", page.host)
        // The receipt id reaches the provider page in client_reference_id, the id the backend's
        // receipt store is keyed by.
        val receiptId = page.getQueryParameter("client_reference_id")!!
        val created = backend.requests.single { it.method == "POST" && it.path == "/web_checkout/stripe/receipts" }
        assertTrue(created.body.contains("\"presentation_id\":\"prs_checkout_paywall\""))
        awaitMain { dialog()?.dialog?.isShowing == true }
        val continueButton = (dialog()!!.dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE)
        // The user has not left for the browser yet: nothing is being confirmed.
        assertEquals(View.VISIBLE, continueButton.visibility)
        // Continue opens the same page again.
        continueButton.performClick()
        assertEquals(page, openedPage())

        // Polls made before the payment (a slow run) answered unpaid; the first one after it ends the polling.
        val unpaidPolls = polls()
        backend.completeWebCheckout(receiptId)
        awaitMain { Fenteno.purchaseState.value is State.PurchaseComplete }
        awaitMain { dialog() == null }
        assertEquals(unpaidPolls + 1, polls())

        // The outcome is awaited only after the paywall activity finishes and is reported closed
        // to screens.
        screens.top()!!.finish()
        screens.closed(screens.top()!!)
        awaitMain { outcome != null }
        assertEquals(PLYPurchaseResult.PURCHASED, outcome!!.purchaseResult)
    }

    @Test
    fun aReceiptNeverPaidEndsInPurchaseFailedAfterTheAttemptsAndSoDoesTheNextTry() {
        // Nothing marks this receipt paid, so three PENDING polls end in ValidationFailed, a
        // dismissed dialog and a WEB_CHECKOUT_ERROR event. A second tap repeats all of it, for six
        // polls and two error events.
        checkout("Pay with Stripe")
        openedPage()
        awaitMain { Fenteno.purchaseState.value == State.PurchaseFailed }
        assertTrue(Fenteno.purchaseState.value.error is PLYError.ValidationFailed)
        assertEquals(3, polls())
        awaitMain { dialog() == null && synchronized(events) { "WEB_CHECKOUT_ERROR" in events } }

        screens.top()!!.tapLabelUntil("Pay with Stripe") { dialog() != null }
        openedPage()
        awaitMain { dialog() == null && synchronized(events) { events.count { it == "WEB_CHECKOUT_ERROR" } == 2 } }
        assertEquals(6, polls())
    }

    @Test
    fun pollingWaitsWhileTheAppIsInTheBackground() {
        checkout("Pay with Stripe")
        val receiptId = openedPage().getQueryParameter("client_reference_id")!!
        // In the background no poll is made for 2.5 seconds, even though the receipt is already
        // paid; back in the foreground, polling resumes and completes.
        screens.toBackground()
        val before = polls()
        backend.completeWebCheckout(receiptId)
        Thread.sleep(2_500)
        assertEquals(before, polls())
        assertTrue(Fenteno.purchaseState.value !is State.PurchaseComplete)

        screens.toForeground()
        awaitMain { Fenteno.purchaseState.value is State.PurchaseComplete }
    }

    @Test
    fun cancelStopsThePolling() {
        checkout("Pay with Stripe")
        openedPage()
        awaitMain { dialog()?.dialog?.isShowing == true }
        (dialog()!!.dialog as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        // The negative button cancels: after the dialog goes, no poll comes for 2.5 seconds and
        // the purchase state is back to Empty.
        awaitMain { dialog() == null }
        val before = polls()
        Thread.sleep(2_500)
        assertEquals(before, polls())
        assertEquals(State.Empty, Fenteno.purchaseState.value)
    }

    @Test
    fun anActionWithNoUrlOrAnUnknownProviderOpensNothing() {
        // Both taps send WEB_CHECKOUT_TAPPED, yet the action without a URL and the unknown
        // provider open no page, show no dialog and make no web checkout request.
        checkout("Pay without a page")
        screens.top()!!.tapLabel("Pay with another provider")
        awaitMain { synchronized(events) { events.count { it == "WEB_CHECKOUT_TAPPED" } == 2 } }
        // The pause and idle give a late page start or dialog time to appear before asserting that
        // none did.
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(app).nextStartedActivity)
        assertNull(dialog())
        assertEquals(0, backend.requests.count { it.path.startsWith("/web_checkout/") })
    }
}
