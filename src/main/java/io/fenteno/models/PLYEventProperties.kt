package io.fenteno.models

import io.fenteno.common.getDeviceType
import io.fenteno.ext.Fenteno
import io.fenteno.ext.presentation.PLYPresentationType
import io.fenteno.internal.util.DateUtils
import io.fenteno.managers.PLYManager
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class PLYEventProperties(
    @SerialName("sdk_version") val sdkVersion: String = "6.0.0-rc.3",
    @SerialName("event_name") val eventName: String,

    val eventCreatedAtMsOriginal: Long = DateUtils.getCurrentTimestamp(),
    val eventCreatedAtOriginal: String? = null,
    val eventCreatedAtMs: Long? = null,
    val eventCreatedAt: String? = null,

    val displayedPresentation: String? = null,
    val internalPresentationId: String? = null,
    val isFallbackPresentation: Boolean? = null,
    val presentationType: PLYPresentationType? = null,

    val placementId: String? = null,
    val internalPlacementId: String? = null,

    val audienceId: String? = null,
    val internalAudienceId: String? = null,

    // The vendor user id is left out when the privacy settings disallow identification
    val userId: String? = if (PLYManager.privacyManager.disallowIdentification()) null else PLYManager.storage.vendorUserId,
    val anonymousUserId: String = Fenteno.getAnonymousUserId(),

    val purchasablePlans: List<PLYEventPropertyPlan>? = null,

    val deeplinkIdentifier: String? = null,

    val sourceIdentifier: String? = null,
    val selectedPlan: String? = null,
    val orientation: String? = null,
    val previousSelectedPlan: String? = null,
    val selectedPresentation: String? = null,
    val previousSelectedPresentation: String? = null,
    val linkIdentifier: String? = null,
    val carousels: List<PLYEventPropertyCarousel>? = null,

    val language: String? = null,
    val device: String? = String.format("%s %s", PLYManager.storage.deviceManufacturer, PLYManager.storage.deviceModel),
    val osVersion: String = PLYManager.storage.deviceVersion,
    val type: String? = PLYManager.safeContext?.getDeviceType(),
    val errorMessage: String? = null,
    val cancellationReasonId: String? = null,
    val cancellationReason: String? = null,
    val plan: String? = null,
    val promoOffer: String? = null,
    val selectedProduct: String? = null,
    val planChangeType: String? = null,
    val runningSubscriptions: List<PLYEventPropertySubscription>? = null,
    val contentId: String? = null,

    // Session events
    val sessionId: String? = null,
    val sessionDuration: Long? = null,
    val sessionCount: Int? = null,

    // Install events
    val appInstalledAt: String? = null,
    val appInstalledAtMs: Long? = null,

    // Screen events
    val screenDuration: Long? = null,
    val screenDisplayedAt: String? = null,
    val screenDisplayedAtMs: Long? = null,

    val abTestId: String? = null,
    val internalAbTestId: String? = null,
    val abTestVariantId: String? = null,
    val internalAbTestVariantId: String? = null,

    // Paywall events
    val paywallRequestDurationInMs: Long? = null,
    val networkInformation: Map<String, Long>? = null,
    val paywallDisplayTimeInMs: Long? = null,
    val paywallRenderingTimeInMs: Long? = null,
    val methodToDisplay: String? = null,

    val selectedOptionId: String? = null,
    val selectedOptions: List<String>? = null,
    val displayedOptions: List<String>? = null,

    val isSdkStarted: Boolean = false,
    val sdkStartError: String? = null,
    val sdkStartDurationInMs: Long? = null,

    // Campaigns and Flows events
    val campaignId: String? = null,
    val internalCampaignId: String? = null,
    val flowId: String? = null,
    val flowStepId: String? = null,
    val displayMode: String? = null,
    val flowVersion: String? = null,
    val fromActionId: String? = null,
    val fromStepId: String? = null,
    val flowSessionId: String? = null,

    // Web Checkout events
    val webCheckoutProvider: String? = null,
    val webCheckoutUrl: String? = null,
    val clientReferenceId: String? = null,
) {
}
