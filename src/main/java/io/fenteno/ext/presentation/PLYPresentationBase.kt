package io.fenteno.ext.presentation

import android.os.Parcelable
import io.fenteno.internal.presentation.models.Action
import io.fenteno.models.Flow
import io.fenteno.models.PLYPresentationPlan
import io.fenteno.models.presentation.PLYPresentationRequest
import io.fenteno.views.presentation.models.PLYTransition
import kotlinx.parcelize.Parcelize

/**
 * Public view of a presentation.
 */
sealed class PLYPresentationBase {

    /**
     * A presentation loaded from the backend (or declared by the app for [PLYPresentationType.CLIENT]).
     * Vendor ids are the ones set in the console; `internal*` ids are the backend's own ids.
     * Built by `Presentation.toPublic()`; parcelled into the flow screens' arguments.
     */
    @Parcelize
    data class Loaded(
        val id: String? = null,
        val internalId: String? = null,
        val type: PLYPresentationType = PLYPresentationType.NORMAL,
        val language: String? = null,
        val placementId: String? = null,
        val internalPlacementId: String? = null,
        val audienceId: String? = null,
        val internalAudienceId: String? = null,
        val abTestId: String? = null,
        val internalAbTestId: String? = null,
        val abTestVariantId: String? = null,
        val internalAbTestVariantId: String? = null,
        val campaignId: String? = null,
        val internalCampaignId: String? = null,
        val contentId: String? = null,
        val plans: List<PLYPresentationPlan> = emptyList(),
        /** Id of the screen shown: the flow step's screen, or the presentation itself. */
        val screenId: String? = null,
        val flow: Flow? = null,
        val request: PLYPresentationRequest? = null,
        val displayMode: PLYTransition? = null,
        val displayCloseButton: Boolean = true,
        val displayBackButton: Boolean = true,
        /** The presentation's actions, e.g. the flow step it opens next. */
        val actions: List<Action> = emptyList(),
        val preview: Boolean? = null,
    ) : PLYPresentationBase(), Parcelable
}
