package io.fenteno.views.flows

import android.os.Bundle
import android.widget.FrameLayout
import androidx.activity.addCallback
import androidx.fragment.app.FragmentActivity
import io.fenteno.ext.presentation.PLYPresentationBase
import io.fenteno.models.presentation.PLYPresentationRequest
import io.fenteno.views.flows.fragments.PLYFlowParentFragment
import io.fenteno.views.presentation.PLYPresentationViewController
import io.fenteno.views.presentation.models.PLYTransition

/**
 * Full-screen host of a flow. Its intent carries the first step as extra "presentation"
 * (PLYPresentationBase.Loaded) or "request" (PLYPresentationRequest), and an optional "transition".
 */
internal class PLYFlowActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A fixed id lets the fragment manager re-attach the restored parent fragment after
        // recreation.
        setContentView(FrameLayout(this).apply { id = CONTAINER_ID })

        // Back goes to the flow, which pops its steps and finishes this activity after the last.
        onBackPressedDispatcher.addCallback(this) {
            PLYPresentationViewController.getFlowListener()?.onCloseRequested(false) ?: finish()
        }
        if (savedInstanceState != null) return

        @Suppress("DEPRECATION")
        val presentation = intent.getParcelableExtra<PLYPresentationBase.Loaded>("presentation")
        @Suppress("DEPRECATION")
        val request = intent.getParcelableExtra<PLYPresentationRequest>("request")
        @Suppress("DEPRECATION")
        val transition = intent.getParcelableExtra<PLYTransition>("transition")
        val fragment = if (presentation == null && request != null) {
            PLYFlowParentFragment.newInstance(request, transition)
        } else {
            PLYFlowParentFragment.newInstance(presentation, transition)
        }
        supportFragmentManager.beginTransaction()
            .add(CONTAINER_ID, fragment)
            .commit()
    }

    private companion object {
        const val CONTAINER_ID = 0x0F1E0001
    }
}
