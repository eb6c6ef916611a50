package io.fenteno.views.flows

import android.content.Context
import io.fenteno.ext.PLYCustomScreen
import io.fenteno.ext.presentation.PLYPresentationBase
import io.fenteno.models.presentation.PLYPresentationRequest
import io.fenteno.views.presentation.PLYPresentationView
import io.fenteno.views.presentation.models.PLYTransition

/** Receives the navigation requests of the screens of a running flow. */
interface PLYFlowListener {
    /** A step asks for the next step reached through [actionId]. */
    fun onNextStepRequest(actionId: String, isConditional: Boolean, transition: PLYTransition?)

    /** A step asks to close itself, or the whole flow when [all] is true. */
    fun onCloseRequested(all: Boolean)

    /** Builds the view that loads and shows the step described by [request]. */
    suspend fun onPresentationRequest(context: Context, request: PLYPresentationRequest?): PLYPresentationView

    /** A step has been loaded and is about to be shown. */
    fun onPresentationReady(presentation: PLYPresentationBase.Loaded)

    /** The app's own screen for a client step is ready to go into the view [containerViewId]. */
    fun onCustomScreenLoaded(containerViewId: Int, customScreen: PLYCustomScreen?, presentation: PLYPresentationBase.Loaded)
}
