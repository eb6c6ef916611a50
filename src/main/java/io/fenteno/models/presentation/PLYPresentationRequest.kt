package io.fenteno.models.presentation

import android.os.Bundle
import android.os.Parcelable
import io.fenteno.ext.presentation.PLYPresentationBase
import io.fenteno.ext.presentation.PLYPresentationOutcome
import io.fenteno.models.Flow
import kotlinx.parcelize.IgnoredOnParcel
import kotlinx.parcelize.Parcelize

/**
 * What to display and how. PLYPresentationManager.presentationRequest picks the backend request
 * from the fields set: a flow step ([flow] and [flowActionId]), the first step of flow [flowId],
 * the presentation of event [eventId] for [campaignIds], the one of [placementId], or
 * [presentationId]. The callbacks are kept in memory only; they are not parcelled.
 */
@Parcelize
data class PLYPresentationRequest(
    val presentationId: String? = null,
    val placementId: String? = null,
    val productId: String? = null,
    val planId: String? = null,
    val flowId: String? = null,
    val eventId: String? = null,
    val campaignIds: List<String> = emptyList(),
    val flow: Flow? = null,
    val flowActionId: String? = null,
    /** The next flow step depends on the user's attributes, so it is asked with them. */
    val isConditionalFlowAction: Boolean = false,
    /** The presentation displayed before; its ids fill the ones the new presentation lacks. */
    val previousPresentation: PLYPresentationBase.Loaded? = null,
    val contentId: String? = null,
    val requestId: String? = null,
    /** Extra query parameters of the presentation request. */
    val queryOptions: Map<String, String>? = null,
    /** Sent as displayed_at: where the presentation is displayed. */
    val displayModeOverride: String? = null,
    val cachedPresentationId: String? = null,
    val cachedProductsPresentationBundle: Bundle? = null,
    /** Colours shown while the presentation loads. */
    val backgroundColor: String? = null,
    val progressColor: String? = null,
    val displayCloseButton: Boolean? = null,
    val displayBackButton: Boolean? = null,
) : Parcelable {
    @IgnoredOnParcel
    var resultHandler: ((PLYPresentationOutcome) -> Unit)? = null

    @IgnoredOnParcel
    var onCloseRequested: (() -> Unit)? = null

    @IgnoredOnParcel
    var onLoaded: ((Boolean) -> Unit)? = null
}
