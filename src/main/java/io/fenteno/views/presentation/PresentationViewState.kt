/*
 * Lists the instructions a view model sends to a presentation view. Signals that carry no data are
 * singleton objects. Requests that carry data are classes: a plan and offer to confirm or buy, an
 * alert, a failure reason or a URL. The class is sealed, so a `when` over it can be checked for
 * exhaustiveness.
 */
package io.fenteno.views.presentation

import io.fenteno.ext.PLYAlertMessage
import io.fenteno.models.PLYPlan
import io.fenteno.models.PLYPromoOffer

/** What PLYPresentationViewModel asks PLYPresentationView to do next. */
internal sealed class PresentationViewState {
    /**
     * These carry no data, and as data objects each prints by its own name and equals only itself.
     */
    data object Empty : PresentationViewState()
    data object Loaded : PresentationViewState()
    data object DefaultPlanLoaded : PresentationViewState()
    data object OpenPresentation : PresentationViewState()
    data object OpenPlacement : PresentationViewState()
    data object OpenFlowStep : PresentationViewState()
    data object RefreshPresentation : PresentationViewState()
    data object RestoreState : PresentationViewState()
    data object SelfClose : PresentationViewState()
    data object DismissWebCheckoutDialog : PresentationViewState()
    data object UpdateWebCheckoutDialog : PresentationViewState()

    /** Asks the user to confirm the purchase in [name] (the store's name). */
    class ConfirmPurchase(
        val name: String?,
        val plan: PLYPlan,
        val offer: PLYPromoOffer?,
        val onCancelled: (() -> Unit)?,
    ) : PresentationViewState()

    /**
     * Payload states are plain classes, not data classes, so two instances holding equal values
     * are still unequal and each emission stays distinct.
     */
    class DisplayAlert(val alert: PLYAlertMessage) : PresentationViewState()
    class LoadFailure(val reason: String?) : PresentationViewState()
    class OpenExternalDeepLink(val url: String) : PresentationViewState()
    class Purchase(val plan: PLYPlan, val offer: PLYPromoOffer?) : PresentationViewState()
    class ShowWebCheckoutDialog(val url: String) : PresentationViewState()
}
