/*
 * Drives onboarding flows end to end under Robolectric. Fenteno.display starts a PLYFlowActivity;
 * the helper captures that intent and hosts it in an ActivityController. Tests then tap views
 * found by their text and check what the backend was asked and which outcomes reached the display
 * callback. setUp starts a fresh SDK and waits for its answer. tearDown destroys the activity if
 * it is still alive, removes the custom screen provider and waits for cleared user attributes to
 * be saved before close(). Steps are found by visible text only, so each wait ends as soon as a
 * shown view with that text exists.
 */
package io.fenteno

import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import io.fenteno.ext.Fenteno
import io.fenteno.ext.PLYCustomScreen
import io.fenteno.ext.PLYCustomScreenProvider
import io.fenteno.ext.presentation.PLYPresentationBase
import io.fenteno.ext.presentation.PLYPresentationOutcome
import io.fenteno.storage.userData.PLYUserDataStorage
import io.fenteno.views.flows.PLYFlowActivity
import org.junit.After
import org.junit.Assert.assertEquals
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class FlowsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Outcomes reported to display()'s callback. The tests expect exactly one per ended flow and
     * none while the flow continues.
     */
    private val outcomes = mutableListOf<PLYPresentationOutcome>()
    /**
     * Null until display() runs, so tearDown only tears down an activity that was built.
     */
    private var controller: ActivityController<PLYFlowActivity>? = null

    @Before
    fun setUp() {
        backend.requests.clear()
        Fenteno.Builder(app).apiKey("test-key").build()
        var started = false
        Fenteno.start { started = true }
        awaitMain { started }
    }

    @After
    fun tearDown() {
        // Skipped when the test has already destroyed the activity itself.
        controller?.let { if (!it.get().isDestroyed) it.pause().stop().destroy() }
        Fenteno.setCustomScreenProvider(null)
        val cleared = Fenteno.clearUserAttributes()
        // Cleared and saved before close(), which drops a pending save: the next start would load the old file.
        awaitMain { cleared.isCompleted && PLYUserDataStorage.job.children.none() }
        // isDebugMode is global and one test turns it on, so it is reset here.
        Fenteno.isDebugMode = false
        Fenteno.close()
    }

    /** Displays [placement] and hosts the activity it starts. */
    private fun display(placement: String = "onboarding_flow"): PLYFlowActivity {
        // The activity is not launched by Robolectric. The next started intent is polled, then
        // built with setup(), which takes the activity to resumed.
        Fenteno.display(app, placement) { outcomes += it }
        var intent: Intent? = null
        awaitMain { shadowOf(app).nextStartedActivity?.also { intent = it } != null }
        controller = Robolectric.buildActivity(PLYFlowActivity::class.java, intent).setup()
        return controller!!.get()
    }

    /**
     * Depth-first walk collecting every TextView, buttons included, since Button is a TextView
     * subclass.
     */
    private fun View.texts(): List<TextView> = when (this) {
        is TextView -> listOf(this)
        is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
        else -> emptyList()
    }

    /**
     * isShown excludes views that are hidden themselves or inside a hidden parent, so a step still
     * attached but not visible does not match. lastOrNull keeps the latest match in tree order.
     */
    private fun PLYFlowActivity.shown(text: String): TextView? =
        window.decorView.texts().lastOrNull { it.text.toString() == text && it.isShown }

    /**
     * Looks the text up again after the wait, so the returned view is one shown at that moment.
     */
    private fun PLYFlowActivity.await(text: String): TextView {
        awaitMain { shown(text) != null }
        return shown(text)!!
    }

    /**
     * idle() runs the work posted by the back press before the caller inspects the screen.
     */
    private fun PLYFlowActivity.back() {
        onBackPressedDispatcher.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun openFlowStepGoesToTheNextStepBackReturnsAndCloseEndsTheFlowOnce() {
        val activity = display()
        // The welcome step's unconditional steps are prefetched in order; once "quiz" is asked, "next" is cached.
        awaitMain { backend.requests.any { it.query["action_id"] == "quiz" } }
        // Tapped only after the quiz prefetch was seen, so "next" should already be cached and the
        // count below stays at one.
        activity.await("Next").performClick()
        activity.await("Subscribe")
        // The tap asked nothing more.
        assertEquals(1, backend.requests.count { it.query["action_id"] == "next" })

        // Back returns to the welcome step without ending the flow, so no outcome is reported yet.
        activity.back()
        awaitMain { activity.shown("Subscribe") == null }
        assertNotNull(activity.shown("Next"))
        assertEquals(0, outcomes.size)

        activity.await("Next").performClick()
        activity.await("Close").performClick()
        awaitMain { outcomes.isNotEmpty() && activity.isFinishing }
        // Destroying and idling gives any second outcome the chance to arrive before the check,
        // which expects exactly one.
        controller!!.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idle()
        // The outcome carries flow_offer, the id of the step on screen when Close was tapped, not
        // the flow's first step.
        assertEquals(listOf("flow_offer"), outcomes.map { it.presentation?.id })
    }

    @Test
    fun aConditionalStepIsAskedOfTheBackendWithTheUserAttributes() {
        // The save is awaited so the attribute is already present when the personalize request is
        // built.
        val set = Fenteno.setUserAttribute("is_student", true)
        awaitMain { set.isCompleted }
        val activity = display()
        activity.await("I am a student").performClick()
        activity.await("Student price")
        // single() also fails if the step was asked more than once.
        val asked = backend.requests.single { it.method == "POST" && it.query["action_id"] == "personalize" }
        // Checked on the raw body, so the exact JSON encoding of the boolean matters.
        assertTrue(asked.body.contains("\"is_student\":true"))
    }

    @Test
    fun aClientStepShowsTheScreenOfTheCustomScreenProvider() {
        val asked = mutableListOf<String?>()
        // Screens are handed out one per request: first a plain View, then a Fragment. A third
        // request would throw on the empty list.
        val screens = mutableListOf(PLYCustomScreen.View(TextView(app).apply { text = "My quiz" }), PLYCustomScreen.Fragment(QuizFragment()))
        Fenteno.setCustomScreenProvider(object : PLYCustomScreenProvider {
            override fun onCustomScreenRequested(presentation: PLYPresentationBase.Loaded): PLYCustomScreen {
                asked += presentation.id
                return screens.removeAt(0)
            }
        })
        val activity = display()
        activity.await("Take the quiz").performClick()
        activity.await("My quiz")
        // Leaving and re-entering the step asks the provider again rather than reusing the first
        // screen, which is why asked ends with two entries.
        activity.back()
        awaitMain { activity.shown("My quiz") == null }
        activity.await("Take the quiz").performClick()
        activity.await("Fragment quiz")
        assertEquals(listOf("flow_quiz", "flow_quiz"), asked)
    }

    @Test
    fun aFlowSurvivesTheRecreationOfItsActivity() {
        var activity = display()
        activity.await("Next").performClick()
        activity.await("Subscribe")
        // recreate() destroys and rebuilds the activity, so the new instance must be fetched from
        // the controller again.
        controller!!.recreate()
        activity = controller!!.get()
        activity.await("Subscribe")

        // The back history survives recreation: one back returns to the welcome step.
        activity.back()
        activity.await("Next")
        assertNull(activity.shown("Subscribe"))
        // A second back on the first step ends the flow and reports flow_welcome.
        activity.back()
        awaitMain { outcomes.isNotEmpty() && activity.isFinishing }
        assertEquals(listOf("flow_welcome"), outcomes.map { it.presentation?.id })
    }

    @Test
    fun theDebugButtonShowsTheFlowStepInDebugMode() {
        // Must be set before display, and tearDown resets it.
        Fenteno.isDebugMode = true
        display().await("DEBUG").performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        val message = shadowOf(dialog).message.toString()
        // The message is passed as the assertion text, so a failure shows what the dialog said.
        assertTrue(message, message.contains("Flow: onboarding_flow v1, step welcome"))
    }
}

/**
 * Fragment form of a custom screen. Its only view is a TextView reading "Fragment quiz", the text
 * the client-step test waits for.
 */
class QuizFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, state: Bundle?) =
        TextView(requireContext()).apply { text = "Fragment quiz" }
}
