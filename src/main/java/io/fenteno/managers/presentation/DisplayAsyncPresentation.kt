package io.fenteno.managers.presentation

import android.app.Activity
import android.content.Context
import android.content.Intent
import io.fenteno.ext.presentation.PLYPresentationDisplayMode
import io.fenteno.ext.presentation.PLYPresentationOutcome
import io.fenteno.managers.PLYPresentationManager
import io.fenteno.models.presentation.PLYPresentationRequest
import io.fenteno.views.flows.PLYFlowActivity
import io.fenteno.views.flows.PLYFlowManager
import io.fenteno.views.presentation.models.PLYTransition

/**
 * Fetches the presentation of [placementId] (or the one with [presentationId]), then shows it in a
 * PLYFlowActivity. Failures before anything is shown are thrown; [callback] gets the outcome once
 * the presentation is dismissed.
 */
internal suspend fun displayAsyncPresentation(
    context: Context,
    placementId: String?,
    transition: PLYTransition?,
    presentationId: String? = null,
    request: PLYPresentationRequest = PLYPresentationRequest(placementId = placementId, presentationId = presentationId),
    callback: (PLYPresentationOutcome) -> Unit,
) {
    PLYPresentationManager.configureNewPresentation(request, callback = null)
    val presentation = PLYPresentationManager.getPresentation(request, PLYPresentationDisplayMode.DEFAULT, async = true)
    // The flow reports its outcome through its close callback when it stops.
    PLYFlowManager.closeCallback = callback
    val intent = Intent(context, PLYFlowActivity::class.java)
        .putExtra("presentation", presentation.toPublic())
        .putExtra("transition", transition)
    if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    context.startActivity(intent)
}
