// The example's app: the part an app writes to show a Fenteno paywall. It builds Fenteno against the
// backend's replacement (stubs/backend, which ExampleRun starts) with the Google Play stand-in
// (stubs/store), starts it and displays the paywall of the "onboarding" placement.
package io.fenteno.example

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import io.fenteno.ext.Fenteno
import io.fenteno.ext.PLYRunningMode
import io.fenteno.ext.presentation.PLYPresentationOutcome
import io.fenteno.stubs.store.GooglePlayStandIn

class ExampleActivity : FragmentActivity() {

    var outcome: PLYPresentationOutcome? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Fenteno.Builder(this)
            .apiKey("example-api-key")
            .stores(listOf(GooglePlayStandIn()))
            .runningMode(PLYRunningMode.Full)
            .build()
        Fenteno.start { error ->
            if (error != null) {
                println("Fenteno could not start: ${error.message}")
                finish()
                return@start
            }
            Fenteno.display(this, "onboarding") { outcome ->
                println("Outcome: closed by ${outcome.closeReason}, presentation ${outcome.presentation?.id}, purchase ${outcome.purchaseResult}")
                this.outcome = outcome
                finish()
            }
        }
    }
}
