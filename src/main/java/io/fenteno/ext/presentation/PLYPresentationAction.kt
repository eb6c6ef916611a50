package io.fenteno.ext.presentation

import android.net.Uri
import io.fenteno.models.PLYPlan
import io.fenteno.models.PLYPromoOffer
import io.fenteno.models.PLYWebCheckoutProvider
import io.fenteno.views.presentation.models.PLYTransition

/**
 * An action triggered from a presentation. Apps can intercept each type with
 * [io.fenteno.ext.Fenteno.interceptAction].
 */
sealed class PLYPresentationAction {

    /** Open [url]; [title] is shown when it is opened in the SDK. */
    data class Navigate(val url: Uri, val title: String?) : PLYPresentationAction()

    data class Close(val reason: PLYCloseReason) : PLYPresentationAction()

    data class CloseAll(val reason: PLYCloseReason) : PLYPresentationAction()

    object Login : PLYPresentationAction()

    object PromoCode : PLYPresentationAction()

    object Restore : PLYPresentationAction()

    data class OpenPresentation(
        val presentationVendorId: String,
        val transition: PLYTransition?,
    ) : PLYPresentationAction()

    data class OpenPlacement(
        val placementVendorId: String,
        val transition: PLYTransition?,
    ) : PLYPresentationAction()

    /** Internal: go to the flow step of [actionId]. It cannot be intercepted. */
    data class OpenFlowStep(
        val actionId: String,
        val transition: PLYTransition?,
        val conditional: Boolean,
    ) : PLYPresentationAction()

    data class Purchase(
        val plan: PLYPlan,
        val offer: PLYSubscriptionOffer?,
        val promoOffer: PLYPromoOffer?,
    ) : PLYPresentationAction()

    data class WebCheckout(
        val url: Uri,
        val clientReferenceId: String,
        val queryParameterKey: String,
        val provider: PLYWebCheckoutProvider,
    ) : PLYPresentationAction()
}
