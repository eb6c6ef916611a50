// Runs the example under Robolectric, the Android host here: `mvn -B -q test -Dtest=ExampleRun`.
// It prints the paywall's texts, closes the paywall with its close button as a user would, and
// prints the outcome.
package io.fenteno.example

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import io.fenteno.R
import io.fenteno.awaitMain
import io.fenteno.backend
import io.fenteno.views.flows.PLYFlowActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ExampleRun {

    /**
     * Depth-first in child order, this collects the text of every TextView in the tree, dropping
     * blank ones. Views that are neither TextView nor ViewGroup add nothing.
     */
    private fun View.texts(): List<String> = when (this) {
        is TextView -> listOf(text.toString()).filter { it.isNotBlank() }
        is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
        else -> emptyList()
    }

    @Test
    fun run() {
        println("Backend's replacement at ${backend.url}")
        val example = Robolectric.buildActivity(ExampleActivity::class.java).setup()
        var intent: Intent? = null
        // The display call starts PLYFlowActivity with startActivity, which Robolectric does not
        // launch. The test waits until the shadow application records a started activity and keeps
        // its intent.
        awaitMain { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.also { intent = it } != null }
        // The paywall activity is built by hand from the captured intent, so its extras reach it.
        val paywall = Robolectric.buildActivity(PLYFlowActivity::class.java, intent).setup()
        val root = paywall.get().window.decorView
        // The paywall fills its views after setup, so the test waits for text to appear before
        // printing it.
        awaitMain { root.texts().isNotEmpty() }
        println("The paywall shows: " + root.texts().joinToString(" | "))

        awaitMain { root.findViewById<View>(R.id.button_container)?.isShown == true }
        root.findViewById<View>(R.id.button_container)!!.performClick()
        awaitMain { paywall.get().isFinishing }
        // Robolectric does not run these lifecycle steps for a finishing activity, so they are
        // driven by hand. The test then waits for ExampleActivity's display callback to store the
        // outcome.
        paywall.pause().stop().destroy()
        awaitMain { example.get().outcome != null }
        example.pause().stop().destroy()
    }
}
