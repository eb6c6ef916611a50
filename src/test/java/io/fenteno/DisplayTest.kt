package io.fenteno

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import io.fenteno.ext.EventListener
import io.fenteno.ext.Fenteno
import io.fenteno.ext.PLYActionInterceptorCallback
import io.fenteno.ext.PLYAlertMessage
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.PLYInterceptResult
import io.fenteno.ext.PLYInterceptorInfo
import io.fenteno.ext.PLYUIHandler
import io.fenteno.ext.presentation.PLYCloseReason
import io.fenteno.ext.presentation.PLYPresentationAction
import io.fenteno.ext.presentation.PLYPresentationBase
import io.fenteno.ext.presentation.PLYPresentationOutcome
import io.fenteno.ext.presentation.PLYPresentationType
import io.fenteno.models.PLYError
import io.fenteno.storage.userData.PLYUserDataStorage
import io.fenteno.stubs.store.GooglePlayStandIn
import io.fenteno.views.flows.PLYFlowActivity
import io.fenteno.views.presentation.PLYPresentationView
import io.fenteno.views.presentation.PLYThemeMode
import io.fenteno.views.presentation.PLYPresentationViewController
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import java.time.Duration

/** Drives the PLYFlowActivity screens the SDK starts, each over the one before, as the system would. */
internal class PaywallScreens {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Started screens in order, topmost last: next appends and closed removes.
     */
    private val controllers = mutableListOf<ActivityController<PLYFlowActivity>>()

    /** Runs the screen the SDK started, once its paywall shows [text]. */
    fun next(text: String): PLYFlowActivity {
        var intent: Intent? = null
        // Consumes the next started intent, so each call pairs with exactly one start by the SDK.
        awaitMain { shadowOf(app).nextStartedActivity?.also { intent = it } != null }
        // The screen below is paused before the new one is set up and stopped after, the order
        // Android uses when one activity opens over another.
        val below = controllers.lastOrNull()?.pause()
        val controller = Robolectric.buildActivity(PLYFlowActivity::class.java, intent).setup()
        below?.stop()
        controllers += controller
        // Returns only once the text shows and the presentation view reports loaded, so a tap in
        // the test cannot be undone by the initial selection.
        awaitMain { text in controller.get().shownTexts() && controller.get().paywallLoaded() }
        return controller.get()
    }

    fun display(placement: String, text: String, outcome: (PLYPresentationOutcome) -> Unit = {}): PLYFlowActivity {
        Fenteno.display(app, placement) { outcome(it) }
        return next(text)
    }

    /** Waits until [activity] finishes, then ends it: the screen below comes back first. */
    fun closed(activity: PLYFlowActivity) {
        awaitMain { activity.isFinishing }
        // Matched by identity, so this finds the controller of this exact activity.
        val controller = controllers.first { it.get() === activity }
        controllers -= controller
        // The closing screen pauses, the screen below restarts and resumes, and only then is the
        // closing one stopped and destroyed, as Android does when a top activity finishes.
        controller.pause()
        controllers.lastOrNull()?.restart()?.resume()
        controller.stop().destroy()
    }

    fun top(): PLYFlowActivity? = controllers.lastOrNull()?.get()

    /** The app goes to the background (its screen stops), then comes back. */
    fun toBackground() {
        controllers.last().pause().stop()
        // Advances the main looper's clock by one second while the screen is stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }
    fun toForeground() {
        controllers.last().restart().resume()
    }

    fun closeAll() {
        // reversed returns a copy, so the top screen closes first and closed can shrink the list
        // while it is walked; each close resumes the screen below it.
        controllers.reversed().forEach { it.get().finish(); closed(it.get()) }
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/**
 * Flattens a view tree depth first, each view before its children; a view that is not a group
 * yields just itself.
 */
private fun View.all(): List<View> =
    listOf(this) + ((this as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { group.getChildAt(it).all() } } ?: emptyList())

fun Activity.shownTexts() = window.decorView.all().filterIsInstance<TextView>().map { it.text.toString() }
/**
 * Takes the first TextView whose text equals exactly and throws when none does; tapLabel clicks
 * that view.
 */
fun Activity.shownLabel(text: String) = window.decorView.all().filterIsInstance<TextView>().first { it.text == text }
fun Activity.tapLabel(text: String) = shownLabel(text).performClick()
/** Taps [text] until [done]: a tap while the previous tap's actions still end is ignored, as the user would see. */
fun Activity.tapLabelUntil(text: String, done: () -> Boolean) {
    // Up to five taps, each followed by a two-second wait for done. A failed wait is caught and
    // the next tap tries again; if done still fails after the last one, the check reports "timed
    // out".
    repeat(5) {
        tapLabel(text)
        if (runCatching { awaitMain(2_000, done) }.isSuccess) return
    }
    check(done()) { "timed out" }
}
/** Loaded once its default plan and options are selected: a tap before that could be undone. */
fun Activity.paywallLoaded() = window.decorView.all().any { it is PLYPresentationView && it.isLoaded }

@RunWith(RobolectricTestRunner::class)
class DisplayTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val store = GooglePlayStandIn()
    private val screens = PaywallScreens()
    /**
     * All three lists are written under the lock on events, and tests read events under the same
     * lock.
     */
    private val events = mutableListOf<String>()
    private val closedScreens = mutableListOf<String?>()
    private val selectedPlans = mutableListOf<String?>()

    @Before
    fun setUp() {
        backend.requests.clear()
        Fenteno.Builder(app).apiKey("test-key").stores(listOf(store)).build()
        var started = false
        Fenteno.start { started = true }
        awaitMain { started }
        Fenteno.eventListener = object : EventListener {
            override fun onEvent(event: PLYEvent) = synchronized(events) {
                if (event is PLYEvent.PresentationClosed) closedScreens += event.presentation?.id
                if (event is PLYEvent.PlanSelected) selectedPlans += event.properties.selectedPlan
                events += event.name
            }
        }
    }

    @After
    fun tearDown() {
        // Screens close first, while the SDK is still running.
        screens.closeAll()
        // Theme mode and the default dismiss handler are global settings, reset so they do not
        // carry into the next test.
        Fenteno.setThemeMode(PLYThemeMode.SYSTEM)
        PLYPresentationViewController.defaultCallbackDismissHandler = null
        val cleared = Fenteno.clearUserAttributes()
        // Cleared and saved before close(), which drops a pending save: the next start would load the old file.
        awaitMain { cleared.isCompleted && PLYUserDataStorage.job.children.none() }
        Fenteno.close()
    }

    private fun display(placement: String, text: String, outcome: (PLYPresentationOutcome) -> Unit = {}) =
        screens.display(placement, text, outcome)
    private fun nextScreen(text: String) = screens.next(text)
    private fun closed(activity: PLYFlowActivity) = screens.closed(activity)

    private fun Activity.tapClose() {
        // The close button sits in button_container and may only become visible later, so the test
        // waits for that before clicking.
        val close = findViewById<View>(R.id.button_container)!!
        awaitMain { close.visibility == View.VISIBLE }
        close.performClick()
    }

    @Test
    fun displayShowsThePaywallAndClosingItEndsTheCallback() {
        // The attribute is saved before the display, so the placement request carries it.
        val set = Fenteno.setUserAttribute("level", "expert")
        awaitMain { set.isCompleted }
        var outcome: PLYPresentationOutcome? = null
        val activity = display("onboarding", "Go Premium") { outcome = it }
        awaitMain { activity.shownTexts().containsAll(listOf("Continue", "Restore purchases", "€9.99", "€79.99")) }
        // Takes the last placement request; its JSON body holds both user and built-in attributes.
        val body = Json.parseToJsonElement(backend.requests.last { it.path.endsWith("placements/onboarding") }.body).jsonObject
        assertEquals("expert", body.getValue("user_attributes").jsonObject["level"]?.jsonPrimitive?.content)
        assertTrue("ply_number_of_app_sessions" in body.getValue("built_in_attributes").jsonObject)

        activity.tapClose()
        closed(activity)
        awaitMain { outcome != null }
        // Closing by the button ends the display callback with reason BUTTON and no error.
        assertEquals(PLYCloseReason.BUTTON, outcome!!.closeReason)
        assertEquals("premium_paywall", outcome!!.presentation?.id)
        assertNull(outcome!!.error)
    }

    @Test
    fun aDisplayRecordsItsEventsAndTheScreenPlacementAndABTest() {
        fun counts(key: String) = Fenteno.getBuiltInAttributes()[key] as Map<*, *>
        // Counters persist across tests, so the screen's display count is compared with its value
        // before this display.
        val screensBefore = counts("ply_display_count_by_screen")["prs_premium_paywall"] as Int? ?: 0
        val activity = display("onboarding", "Go Premium")
        activity.tapClose()
        closed(activity)
        awaitMain { synchronized(events) { "PRESENTATION_CLOSED" in events } }

        // Only the PRESENTATION_ events, in order: one load, then one close.
        assertEquals(listOf("PRESENTATION_LOADED", "PRESENTATION_CLOSED"), events.filter { it.startsWith("PRESENTATION_") })
        assertEquals(listOf("premium_paywall"), closedScreens)
        assertEquals(screensBefore + 1, counts("ply_display_count_by_screen")["prs_premium_paywall"])
        // The listener hears the close before the dismissal is counted.
        awaitMain { (counts("ply_dismiss_count_by_screen")["prs_premium_paywall"] as Int? ?: 0) >= 1 }
        assertTrue((counts("ply_display_count_by_placement")["plc_onboarding"] as Int) >= 1)
        // The placement's A/B test is recorded as its abt_ id mapped to the variant's abv_ id.
        assertEquals("abv_paywall_test_b", counts("ply_abtests")["abt_paywall_test"])
    }

    @Test
    fun anUnknownPlacementEndsTheCallbackWithAnError() {
        var outcome: PLYPresentationOutcome? = null
        Fenteno.display(app, "nowhere") { outcome = it }
        awaitMain { outcome != null }
        // An unknown placement comes back as a 404 network error, and no screen is started.
        assertEquals(404, (outcome!!.error as PLYError.Network).code)
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun selectingAPlanThenContinueHandsThatPlanToTheStore() {
        val activity = display("onboarding", "Go Premium")
        // Before any tap, the €79.99 plan is already selected.
        awaitMain { activity.shownTexts().containsAll(listOf("€9.99", "€79.99")) && activity.shownLabel("€79.99").isSelected }
        // Tapping the other price moves the selection, so only one price label is selected, and a
        // single PLAN_SELECTED for monthly is heard.
        activity.tapLabel("€9.99")
        awaitMain { activity.shownLabel("€9.99").isSelected }
        assertFalse(activity.shownLabel("€79.99").isSelected)
        awaitMain { synchronized(events) { "PLAN_SELECTED" in events } }
        assertEquals(listOf("monthly"), selectedPlans)

        // Continue hands the monthly plan to the store, whose failure surfaces as an alert with
        // the absent-receipt message.
        activity.tapLabelUntil("Continue") { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertEquals("monthly", store.currentPurchase?.plan?.vendorId)
        assertEquals(PLYError.AbsentReceipt.message, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
    }

    @Test
    fun restoreAsksTheStoreAndShowsItsErrorThroughTheUIHandler() {
        val alerts = mutableListOf<PLYAlertMessage>()
        // With a UI handler set, the error reaches it instead of a dialog. This handler never
        // calls fallback, so no dialog appears.
        Fenteno.uiHandler = object : PLYUIHandler {
            override fun onAlert(alert: PLYAlertMessage, presentationView: PLYPresentationView, activity: Activity?, fallback: () -> Unit) {
                alerts += alert
            }
        }
        val activity = display("onboarding", "Go Premium")
        activity.tapLabel("Restore purchases")
        awaitMain { alerts.isNotEmpty() }
        assertEquals(PLYError.AbsentReceipt, (alerts.single() as PLYAlertMessage.InAppError).error)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun interceptorsSeeTheCloseActionFirst() {
        var seen: Pair<PLYInterceptorInfo, PLYPresentationAction.Close>? = null
        // Returning HANDLED stops the close, so the screen stays open.
        Fenteno.interceptAction<PLYPresentationAction.Close> { info, action ->
            seen = info to action
            PLYInterceptResult.HANDLED
        }
        var outcome: PLYPresentationOutcome? = null
        val activity = display("onboarding", "Go Premium") { outcome = it }
        activity.tapClose()
        awaitMain { seen != null }
        assertEquals("premium_paywall", seen!!.first.presentation?.id)
        assertEquals(PLYCloseReason.BUTTON, seen!!.second.reason)
        assertFalse(activity.isFinishing)

        // The Kotlin interceptor is replaced by a callback-style one; completing with CONTINUE
        // lets the close go ahead.
        Fenteno.removeActionInterceptor<PLYPresentationAction.Close>()
        var javaSeen: PLYPresentationAction? = null
        Fenteno.interceptAction(PLYPresentationAction.Close::class.java, object : PLYActionInterceptorCallback {
            override fun onIntercept(info: PLYInterceptorInfo, action: PLYPresentationAction, completion: (PLYInterceptResult) -> Unit) {
                javaSeen = action
                completion(PLYInterceptResult.CONTINUE)
            }
        })
        activity.tapClose()
        closed(activity)
        awaitMain { outcome != null }
        assertTrue(javaSeen is PLYPresentationAction.Close)
        assertEquals(PLYCloseReason.BUTTON, outcome!!.closeReason)
    }

    @Test
    fun closeAllScreensClosesThePaywallProgrammatically() {
        var handled: PLYPresentationOutcome? = null
        Fenteno.setDefaultPresentationDismissHandler { handled = it }
        var outcome: PLYPresentationOutcome? = null
        val activity = display("onboarding", "Go Premium") { outcome = it }
        // Closing programmatically reports PROGRAMMATIC to the display's own callback. The default
        // dismiss handler stays uncalled here.
        Fenteno.closeAllScreens()
        closed(activity)
        awaitMain { outcome != null }
        assertEquals(PLYCloseReason.PROGRAMMATIC, outcome!!.closeReason)
        assertNull(handled)
    }

    @Test
    fun theDarkThemeGivesThePaywallItsDarkColours() {
        Fenteno.setThemeMode(PLYThemeMode.DARK)
        assertEquals(PLYThemeMode.DARK, Fenteno.getThemeMode())
        val activity = display("onboarding", "Go Premium")
        val content = activity.findViewById<View>(R.id.content)!!
        // The dark theme shows as a black content background.
        awaitMain { (content.background as? ColorDrawable)?.color == Color.BLACK }
    }

    @Test
    fun validateOptionsStoresTheSelectedOptionInTheUserAttribute() {
        val activity = display("actions", "Pick your level")
        // Expert is selected first, then Save level is retried until expert lands in the level
        // user attribute.
        activity.tapLabel("Expert")
        awaitMain { activity.shownLabel("Expert").isSelected }
        activity.tapLabelUntil("Save level") { Fenteno.userAttribute("level") == "expert" }
    }

    @Test
    fun purchasingAPlanMissingFromTheCatalogShowsProductNotFound() {
        val activity = display("actions", "Pick your level")
        // Lifetime is not in the store's catalog, so tapping it alerts ProductNotFound and nothing
        // is bought.
        activity.tapLabel("Lifetime")
        awaitMain { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertEquals(PLYError.ProductNotFound.message, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        assertNull(store.currentPurchase)
    }

    @Test
    fun navigateLoginAndPromoCodeReachTheAppAndTheBrowser() {
        val seen = mutableListOf<PLYPresentationAction>()
        Fenteno.interceptAction<PLYPresentationAction.Login> { _, action -> seen += action; PLYInterceptResult.HANDLED }
        Fenteno.interceptAction<PLYPresentationAction.PromoCode> { _, action -> seen += action; PLYInterceptResult.HANDLED }
        val activity = display("actions", "Pick your level")
        // Both actions are intercepted and handled, so they reach the app in tap order. Terms then
        // opens its URL through a view intent.
        activity.tapLabel("Log in")
        activity.tapLabel("Promo code")
        awaitMain { seen.size == 2 }
        assertEquals(listOf(PLYPresentationAction.Login, PLYPresentationAction.PromoCode), seen)

        activity.tapLabel("Terms")
        var opened: Intent? = null
        awaitMain { shadowOf(app).nextStartedActivity?.also { opened = it } != null }
        assertEquals(Intent.ACTION_VIEW, opened!!.action)
        assertEquals("https://example.com/terms", opened!!.dataString)
        awaitMain { synchronized(events) { events.containsAll(listOf("LOGIN_TAPPED", "PROMO_CODE_TAPPED", "LINK_OPENED")) } }
    }

    @Test
    fun openPresentationShowsTheSelectedOneOverThePaywallWhichThenEndsItsOwnCallback() {
        var outcome: PLYPresentationOutcome? = null
        val first = display("actions", "Pick your level") { outcome = it }
        // Selecting Welcome offer first decides which presentation See the offer opens over this
        // one.
        first.tapLabel("Welcome offer")
        awaitMain { first.shownLabel("Welcome offer").isSelected }
        first.tapLabelUntil("See the offer") { shadowOf(app).peekNextStartedActivity() != null }
        val second = nextScreen("Welcome!")
        second.tapLabel("Not now")
        closed(second)
        // Closing the second screen does not end the first screen's callback.
        assertNull(outcome)

        // Close all finishes the first screen, whose callback then reports BUTTON with its own
        // presentation id.
        first.tapLabel("Close all")
        closed(first)
        awaitMain { outcome != null }
        assertEquals(PLYCloseReason.BUTTON, outcome!!.closeReason)
        assertEquals("actions_paywall", outcome!!.presentation?.id)
    }

    @Test
    fun openPlacementShowsThePlacementsPaywall() {
        val first = display("actions", "Pick your level")
        first.tapLabel("Go premium")
        val second = nextScreen("Go Premium")
        // The new screen's intent carries the placement id of the presentation it shows.
        @Suppress("DEPRECATION")
        assertEquals("onboarding", second.intent.getParcelableExtra<PLYPresentationBase.Loaded>("presentation")?.placementId)
    }

    @Test
    fun clientPresentationsAreDisplayedAndClosedByTheApp() {
        val normal = PLYPresentationBase.Loaded(id = "premium_paywall", screenId = "prs_premium_paywall_2")
        // The regular presentation reported by the app is not heard as closed. Only the
        // CLIENT-type one produces PRESENTATION_CLOSED, so closedScreens holds just own_paywall.
        Fenteno.clientPresentationDisplayed(normal)
        Fenteno.clientPresentationClosed(normal)
        val own = PLYPresentationBase.Loaded(id = "own_paywall", internalId = "prs_own", type = PLYPresentationType.CLIENT, screenId = "prs_own")
        Fenteno.clientPresentationDisplayed(own)
        Fenteno.clientPresentationClosed(own)
        awaitMain { synchronized(events) { "PRESENTATION_CLOSED" in events } }
        assertEquals(listOf("own_paywall"), closedScreens)
    }
}
