package io.fenteno.models

import io.fenteno.common.getDeviceType
import io.fenteno.ext.Fenteno
import io.fenteno.ext.presentation.PLYPresentationType
import io.fenteno.internal.util.DateUtils
import io.fenteno.managers.PLYManager
import kotlinx.serialization.Serializable

/**
 * Defaults are evaluated each time an instance is built, not when it is serialized or sent, so
 * eventCreatedAtMsOriginal, userId, anonymousUserId and the device fields reflect state at
 * construction, and a copy() keeps those values unless they are passed again. Building an instance
 * reads PLYManager.storage, so that storage must be usable first. type stays null when
 * PLYManager.getSafeContext() returns null. device joins manufacturer and model with one space,
 * for example "Acme X1". The eventCreatedAtMs, eventCreatedAt and eventCreatedAtOriginal fields
 * default to null and are never derived from eventCreatedAtMsOriginal here.
 */
@Serializable
data class PLYEventProperties(
    val sdkVersion: String = "6.0.0-rc.3",
    val eventName: String,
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
    // The vendor user id is left out when identification is disallowed
    val userId: String? = if (PLYManager.privacyManager.disallowIdentification()) null
        else PLYManager.storage.vendorUserId,
    val anonymousUserId: String = Fenteno.anonymousUserId,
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
    val device: String? = String.format(
        "%s %s",
        PLYManager.storage.deviceManufacturer,
        PLYManager.storage.deviceModel
    ),
    val osVersion: String = PLYManager.storage.deviceVersion,
    val type: String? = PLYManager.getSafeContext()?.getDeviceType(),
    val errorMessage: String? = null,
    val cancellationReasonId: String? = null,
    val cancellationReason: String? = null,
    val plan: String? = null,
    val promoOffer: String? = null,
    val selectedProduct: String? = null,
    val planChangeType: String? = null,
    val runningSubscriptions: List<PLYEventPropertySubscription>? = null,
    val contentId: String? = null,
    val sessionId: String? = null,
    val sessionDuration: Long? = null,
    val sessionCount: Int? = null,
    val appInstalledAt: String? = null,
    val appInstalledAtMs: Long? = null,
    val screenDuration: Long? = null,
    val screenDisplayedAt: String? = null,
    val screenDisplayedAtMs: Long? = null,
    val abTestId: String? = null,
    val internalAbTestId: String? = null,
    val abTestVariantId: String? = null,
    val internalAbTestVariantId: String? = null,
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
    val campaignId: String? = null,
    val internalCampaignId: String? = null,
    val flowId: String? = null,
    val flowStepId: String? = null,
    val displayMode: String? = null,
    val flowVersion: String? = null,
    val fromActionId: String? = null,
    val fromStepId: String? = null,
    val flowSessionId: String? = null,
    val webCheckoutProvider: String? = null,
    val webCheckoutUrl: String? = null,
    val clientReferenceId: String? = null,
) {
}
