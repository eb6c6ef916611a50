/*
 * Robolectric tests of deep links and event triggers. Each test builds and starts the SDK against
 * the test backend, then reads the intent of the next started activity to see whether, and when, a
 * presentation is shown. Links and triggers requested while starting fails, or while they are
 * disallowed, are expected to wait and open once allowed. tearDown resets the backend's error
 * status and the built-in attributes, then closes the SDK.
 */
package io.fenteno

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import io.fenteno.common.start
import io.fenteno.ext.ActionType
import io.fenteno.ext.Fenteno
import io.fenteno.ext.presentation.PLYPresentationBase
import io.fenteno.internal.presentation.models.Action
import io.fenteno.models.PLYError
import io.fenteno.views.flows.PLYFlowActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DeeplinksTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // Clears recorded requests so each test's checks on backend.requests see only its own
        // calls.
        backend.requests.clear()
    }

    @After
    fun tearDown() {
        backend.errorStatus = null
        Fenteno.clearBuiltInAttributes()
        Fenteno.close()
    }

    /** Builds with [builder] (unless null) and starts. */
    private fun start(builder: Fenteno.Builder? = Fenteno.Builder(app)): PLYError? {
        // With a null builder nothing is built, and start runs again on the configuration already
        // in place.
        builder?.apiKey("test-key")?.build()
        var answered = false
        var result: PLYError? = null
        Fenteno.start { result = it; answered = true }
        // Blocks until the start callback answers; the result is null on success, otherwise the
        // error.
        awaitMain { answered }
        return result
    }

    /** The presentation of the flow activity started next, waiting [ms] for it. */
    private fun shown(ms: Long = 10_000): PLYPresentationBase.Loaded? {
        var intent: Intent? = null
        // A timeout in awaitMain is caught, so having no started activity returns null instead of
        // failing. A short wait is how tests assert that nothing opened.
        runCatching { awaitMain(ms) { shadowOf(app).nextStartedActivity?.also { intent = it } != null } }
        @Suppress("DEPRECATION")
        return intent?.getParcelableExtra("presentation")
    }

    @Test
    fun aBuilderDeeplinkIsShownOnceStartSucceedsAndNotBefore() {
        val builder = Fenteno.Builder(app).handleDeeplink(Uri.parse("myapp://ply/presentations/premium_paywall"))
        // Starting fails with a 500, so the deep link given to the builder must not be shown yet.
        backend.errorStatus = 500
        assertNotNull(start(builder))
        assertNull(shown(500))

        // Once the backend recovers, starting again without rebuilding shows the held deep link.
        backend.errorStatus = null
        assertNull(start(null))
        assertEquals("premium_paywall", shown()?.id)
    }

    @Test
    fun withDeeplinksDisallowedNothingOpensUntilTheyAreAllowed() {
        start(Fenteno.Builder(app).allowDeeplink(false))
        // A link whose host is not ply is refused. A ply link is accepted but held: nothing opens
        // and no flows request is made.
        assertFalse(Fenteno.handleDeeplink(Uri.parse("myapp://elsewhere/flows/onboarding_flow")))
        assertTrue(Fenteno.handleDeeplink(Uri.parse("myapp://ply/flows/onboarding_flow")))
        assertNull(shown(500))
        assertTrue(backend.requests.none { it.path.startsWith("/flows") })

        // Allowing deep links releases the held flow, which opens on its welcome step.
        Fenteno.allowDeeplink = true
        val step = shown()
        assertEquals("flow_welcome", step?.id)
        assertEquals("welcome", step?.flow?.stepId)
    }

    @Test
    fun aTriggerEventAsksTheBackendWithItsCampaignsOnceCampaignsAreAllowed() {
        start(Fenteno.Builder(app).allowCampaigns(false))
        // Sent while campaigns are disallowed, the trigger waits. Allowing campaigns sends it with
        // its campaign ids in the order given, and the backend answers with welcome_campaign.
        Action(type = ActionType.trigger_event).start("app_opened", listOf("spring_sale", "welcome_campaign"))
        assertNull(shown(500))

        Fenteno.allowCampaigns = true
        val presentation = shown()
        assertEquals("welcome_offer", presentation?.id)
        assertEquals("welcome_campaign", presentation?.campaignId)
        val asked = backend.requests.single { it.path == "/presentations/events/app_opened" }
        assertTrue(asked.body, asked.body.contains("\"campaign_ids\":[\"spring_sale\",\"welcome_campaign\"]"))
    }

    @Test
    fun showingACampaignsPresentationUpdatesTheCampaignBuiltInAttributes() {
        start()
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        // A host activity is passed, so the started activity is looked for on the host rather than
        // on the application.
        assertTrue(Fenteno.handleDeeplink(Uri.parse("myapp://ply/trigger_event/app_opened?campaignIds=welcome_campaign"), host))
        var intent: Intent? = null
        awaitMain { shadowOf(host).nextStartedActivity?.also { intent = it } != null }
        // The flow activity is actually run; the display is then counted in the built-in
        // attributes under cmp_ followed by the campaign id.
        val controller = Robolectric.buildActivity(PLYFlowActivity::class.java, intent).setup()
        awaitMain { Fenteno.getBuiltInAttribute("ply_number_of_campaigns_displayed") == mapOf("cmp_welcome_campaign" to 1) }
        assertTrue((Fenteno.getBuiltInAttribute("ply_campaigns_last_displayed_at") as Map<*, *>).containsKey("cmp_welcome_campaign"))
        // The activity is torn down and the main looper idled before tearDown closes the SDK.
        controller.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idle()
    }
}
