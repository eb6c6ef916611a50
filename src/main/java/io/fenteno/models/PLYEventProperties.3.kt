package io.fenteno.models

import io.fenteno.ext.presentation.PLYPresentationType
import kotlinx.serialization.Serializable

/**
 * Properties sent along with an SDK event.
 */
@Serializable
data class PLYEventProperties(

    val sdkVersion: String,

    val eventName: String,

    val eventCreatedAtMsOriginal: Long,

    val eventCreatedAtOriginal: String?,

    val eventCreatedAtMs: Long?,

    val eventCreatedAt: String?,

    val displayedPresentation: String?,

    val internalPresentationId: String?,

    val isFallbackPresentation: Boolean?,

    val presentationType: PLYPresentationType?,

    val placementId: String?,

    val internalPlacementId: String?,

    val audienceId: String?,

    val internalAudienceId: String?,

    val userId: String?,

    val anonymousUserId: String,

    val purchasablePlans: List<PLYEventPropertyPlan>?,

    val deeplinkIdentifier: String?,

    val sourceIdentifier: String?,

    val selectedPlan: String?,

    val orientation: String?,

    val previousSelectedPlan: String?,

    val selectedPresentation: String?,

    val previousSelectedPresentation: String?,

    val linkIdentifier: String?,

    val carousels: List<PLYEventPropertyCarousel>?,

    val language: String?,

    val device: String?,

    val osVersion: String,

    val type: String?,

    val errorMessage: String?,

    val cancellationReasonId: String?,

    val cancellationReason: String?,

    val plan: String?,

    val promoOffer: String?,

    val selectedProduct: String?,

    val planChangeType: String?,

    val runningSubscriptions: List<PLYEventPropertySubscription>?,

    val contentId: String?,

    val sessionId: String?,

    val sessionDuration: Long?,

    val sessionCount: Int?,

    val appInstalledAt: String?,

    val appInstalledAtMs: Long?,

    val screenDuration: Long?,

    val screenDisplayedAt: String?,

    val screenDisplayedAtMs: Long?,

    val abTestId: String?,

    val internalAbTestId: String?,

    val abTestVariantId: String?,

    val internalAbTestVariantId: String?,

    val paywallRequestDurationInMs: Long?,

    val networkInformation: Map<String, Long>?,

    val paywallDisplayTimeInMs: Long?,

    val paywallRenderingTimeInMs: Long?,

    val methodToDisplay: String?,

    val selectedOptionId: String?,

    val selectedOptions: List<String>?,

    val displayedOptions: List<String>?,

    val isSdkStarted: Boolean,

    val sdkStartError: String?,

    val sdkStartDurationInMs: Long?,

    val campaignId: String?,

    internal val internalCampaignId: String?,

    val flowId: String?,

    val flowStepId: String?,

    val displayMode: String?,

    val flowVersion: String?,

    val fromActionId: String?,

    val fromStepId: String?,

    val flowSessionId: String?,

    val webCheckoutProvider: String?,

    val webCheckoutUrl: String?,

    val clientReferenceId: String?,

)
