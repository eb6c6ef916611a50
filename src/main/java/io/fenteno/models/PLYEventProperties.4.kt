package io.fenteno.models

import io.fenteno.ext.presentation.PLYPresentationType
import kotlinx.serialization.Serializable

/**
 * The generated serializer covers every constructor property, the internal ones included. No
 * parameter has a default value, so under the default Json configuration decoding expects every
 * key, even for nullable properties.
 */
@Serializable
class PLYEventProperties(
    val sdkVersion: String,
    val eventName: String,
    internal val eventCreatedAtMsOriginal: Long,
    internal val eventCreatedAtOriginal: String?,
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
    val networkInformation: Map<String, Long?>?,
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
    val internalCampaignId: String?,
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
) {

    // The hash is built one property at a time as result = 31 * result + h, in constructor order.
    // If sdkVersion hashes to 2 and eventName to 5, the first two steps give 31 * 2 + 5 = 67. Int
    // arithmetic wraps on overflow, which only changes the hash value and throws nothing.
    override fun hashCode(): Int {
        var result = sdkVersion.hashCode()
        result = 31 * result + eventName.hashCode()
        // A Long hashes as (value xor (value ushr 32)).toInt(), so both halves of a millisecond
        // timestamp reach the Int.
        result = 31 * result + eventCreatedAtMsOriginal.hashCode()
        // A null property adds 0. A null and a value whose hash happens to be 0 therefore hash
        // alike, but equals still tells them apart.
        result = 31 * result + (eventCreatedAtOriginal?.hashCode() ?: 0)
        result = 31 * result + (eventCreatedAtMs?.hashCode() ?: 0)
        result = 31 * result + (eventCreatedAt?.hashCode() ?: 0)
        result = 31 * result + (displayedPresentation?.hashCode() ?: 0)
        result = 31 * result + (internalPresentationId?.hashCode() ?: 0)
        result = 31 * result + (isFallbackPresentation?.hashCode() ?: 0)
        result = 31 * result + (presentationType?.hashCode() ?: 0)
        result = 31 * result + (placementId?.hashCode() ?: 0)
        result = 31 * result + (internalPlacementId?.hashCode() ?: 0)
        result = 31 * result + (audienceId?.hashCode() ?: 0)
        result = 31 * result + (internalAudienceId?.hashCode() ?: 0)
        result = 31 * result + (userId?.hashCode() ?: 0)
        result = 31 * result + anonymousUserId.hashCode()
        // A List hash depends on element order and on each element's own hashCode. The same plans
        // in a different order give a different hash and also compare unequal in equals.
        result = 31 * result + (purchasablePlans?.hashCode() ?: 0)
        result = 31 * result + (deeplinkIdentifier?.hashCode() ?: 0)
        result = 31 * result + (sourceIdentifier?.hashCode() ?: 0)
        result = 31 * result + (selectedPlan?.hashCode() ?: 0)
        result = 31 * result + (orientation?.hashCode() ?: 0)
        result = 31 * result + (previousSelectedPlan?.hashCode() ?: 0)
        result = 31 * result + (selectedPresentation?.hashCode() ?: 0)
        result = 31 * result + (previousSelectedPresentation?.hashCode() ?: 0)
        result = 31 * result + (linkIdentifier?.hashCode() ?: 0)
        result = 31 * result + (carousels?.hashCode() ?: 0)
        result = 31 * result + (language?.hashCode() ?: 0)
        result = 31 * result + (device?.hashCode() ?: 0)
        result = 31 * result + osVersion.hashCode()
        result = 31 * result + (type?.hashCode() ?: 0)
        result = 31 * result + (errorMessage?.hashCode() ?: 0)
        result = 31 * result + (cancellationReasonId?.hashCode() ?: 0)
        result = 31 * result + (cancellationReason?.hashCode() ?: 0)
        result = 31 * result + (plan?.hashCode() ?: 0)
        result = 31 * result + (promoOffer?.hashCode() ?: 0)
        result = 31 * result + (selectedProduct?.hashCode() ?: 0)
        result = 31 * result + (planChangeType?.hashCode() ?: 0)
        result = 31 * result + (runningSubscriptions?.hashCode() ?: 0)
        result = 31 * result + (contentId?.hashCode() ?: 0)
        result = 31 * result + (sessionId?.hashCode() ?: 0)
        result = 31 * result + (sessionDuration?.hashCode() ?: 0)
        result = 31 * result + (sessionCount?.hashCode() ?: 0)
        result = 31 * result + (appInstalledAt?.hashCode() ?: 0)
        result = 31 * result + (appInstalledAtMs?.hashCode() ?: 0)
        result = 31 * result + (screenDuration?.hashCode() ?: 0)
        result = 31 * result + (screenDisplayedAt?.hashCode() ?: 0)
        result = 31 * result + (screenDisplayedAtMs?.hashCode() ?: 0)
        result = 31 * result + (abTestId?.hashCode() ?: 0)
        result = 31 * result + (internalAbTestId?.hashCode() ?: 0)
        result = 31 * result + (abTestVariantId?.hashCode() ?: 0)
        result = 31 * result + (internalAbTestVariantId?.hashCode() ?: 0)
        result = 31 * result + (paywallRequestDurationInMs?.hashCode() ?: 0)
        // A Map hash is the sum of its entry hashes, so entry order does not change it. Map
        // equality in equals likewise ignores order.
        result = 31 * result + (networkInformation?.hashCode() ?: 0)
        result = 31 * result + (paywallDisplayTimeInMs?.hashCode() ?: 0)
        result = 31 * result + (paywallRenderingTimeInMs?.hashCode() ?: 0)
        result = 31 * result + (methodToDisplay?.hashCode() ?: 0)
        result = 31 * result + (selectedOptionId?.hashCode() ?: 0)
        result = 31 * result + (selectedOptions?.hashCode() ?: 0)
        result = 31 * result + (displayedOptions?.hashCode() ?: 0)
        // On the JVM a Boolean hashes to 1231 for true and 1237 for false.
        result = 31 * result + isSdkStarted.hashCode()
        result = 31 * result + (sdkStartError?.hashCode() ?: 0)
        result = 31 * result + (sdkStartDurationInMs?.hashCode() ?: 0)
        result = 31 * result + (campaignId?.hashCode() ?: 0)
        result = 31 * result + (internalCampaignId?.hashCode() ?: 0)
        result = 31 * result + (flowId?.hashCode() ?: 0)
        result = 31 * result + (flowStepId?.hashCode() ?: 0)
        result = 31 * result + (displayMode?.hashCode() ?: 0)
        result = 31 * result + (flowVersion?.hashCode() ?: 0)
        result = 31 * result + (fromActionId?.hashCode() ?: 0)
        result = 31 * result + (fromStepId?.hashCode() ?: 0)
        result = 31 * result + (flowSessionId?.hashCode() ?: 0)
        result = 31 * result + (webCheckoutProvider?.hashCode() ?: 0)
        result = 31 * result + (webCheckoutUrl?.hashCode() ?: 0)
        result = 31 * result + (clientReferenceId?.hashCode() ?: 0)
        return result
    }

    // Every property checked here must also be hashed in hashCode, and the other way round. If a
    // property is hashed but skipped here, equal objects could hash differently and break hashed
    // collections. If a property is added to neither, objects that differ only in it compare
    // equal.
    override fun equals(other: Any?): Boolean {
        // A reference compared with itself returns true without walking every property.
        if (this === other) return true
        // The class is not open, so this check accepts only PLYEventProperties itself. It returns
        // false for null.
        if (other !is PLYEventProperties) return false

        // Checking stops at the first property that differs. The order of checks affects only
        // speed, not the result.
        if (sdkVersion != other.sdkVersion) return false
        if (eventName != other.eventName) return false
        // Both the original and the current creation times take part. Two events whose
        // eventCreatedAtMs match but whose original times differ are therefore not equal.
        if (eventCreatedAtMsOriginal != other.eventCreatedAtMsOriginal) return false
        if (eventCreatedAtOriginal != other.eventCreatedAtOriginal) return false
        if (eventCreatedAtMs != other.eventCreatedAtMs) return false
        if (eventCreatedAt != other.eventCreatedAt) return false
        if (displayedPresentation != other.displayedPresentation) return false
        if (internalPresentationId != other.internalPresentationId) return false
        if (isFallbackPresentation != other.isFallbackPresentation) return false
        if (presentationType != other.presentationType) return false
        if (placementId != other.placementId) return false
        if (internalPlacementId != other.internalPlacementId) return false
        if (audienceId != other.audienceId) return false
        if (internalAudienceId != other.internalAudienceId) return false
        if (userId != other.userId) return false
        if (anonymousUserId != other.anonymousUserId) return false
        if (purchasablePlans != other.purchasablePlans) return false
        if (deeplinkIdentifier != other.deeplinkIdentifier) return false
        if (sourceIdentifier != other.sourceIdentifier) return false
        if (selectedPlan != other.selectedPlan) return false
        if (orientation != other.orientation) return false
        if (previousSelectedPlan != other.previousSelectedPlan) return false
        if (selectedPresentation != other.selectedPresentation) return false
        if (previousSelectedPresentation != other.previousSelectedPresentation) return false
        if (linkIdentifier != other.linkIdentifier) return false
        if (carousels != other.carousels) return false
        if (language != other.language) return false
        if (device != other.device) return false
        if (osVersion != other.osVersion) return false
        if (type != other.type) return false
        if (errorMessage != other.errorMessage) return false
        if (cancellationReasonId != other.cancellationReasonId) return false
        if (cancellationReason != other.cancellationReason) return false
        if (plan != other.plan) return false
        if (promoOffer != other.promoOffer) return false
        if (selectedProduct != other.selectedProduct) return false
        if (planChangeType != other.planChangeType) return false
        if (runningSubscriptions != other.runningSubscriptions) return false
        if (contentId != other.contentId) return false
        if (sessionId != other.sessionId) return false
        if (sessionDuration != other.sessionDuration) return false
        if (sessionCount != other.sessionCount) return false
        if (appInstalledAt != other.appInstalledAt) return false
        if (appInstalledAtMs != other.appInstalledAtMs) return false
        if (screenDuration != other.screenDuration) return false
        if (screenDisplayedAt != other.screenDisplayedAt) return false
        if (screenDisplayedAtMs != other.screenDisplayedAtMs) return false
        if (abTestId != other.abTestId) return false
        if (internalAbTestId != other.internalAbTestId) return false
        if (abTestVariantId != other.abTestVariantId) return false
        if (internalAbTestVariantId != other.internalAbTestVariantId) return false
        if (paywallRequestDurationInMs != other.paywallRequestDurationInMs) return false
        if (networkInformation != other.networkInformation) return false
        if (paywallDisplayTimeInMs != other.paywallDisplayTimeInMs) return false
        if (paywallRenderingTimeInMs != other.paywallRenderingTimeInMs) return false
        if (methodToDisplay != other.methodToDisplay) return false
        if (selectedOptionId != other.selectedOptionId) return false
        if (selectedOptions != other.selectedOptions) return false
        if (displayedOptions != other.displayedOptions) return false
        if (isSdkStarted != other.isSdkStarted) return false
        if (sdkStartError != other.sdkStartError) return false
        if (sdkStartDurationInMs != other.sdkStartDurationInMs) return false
        if (campaignId != other.campaignId) return false
        if (internalCampaignId != other.internalCampaignId) return false
        if (flowId != other.flowId) return false
        if (flowStepId != other.flowStepId) return false
        if (displayMode != other.displayMode) return false
        if (flowVersion != other.flowVersion) return false
        if (fromActionId != other.fromActionId) return false
        if (fromStepId != other.fromStepId) return false
        if (flowSessionId != other.flowSessionId) return false
        if (webCheckoutProvider != other.webCheckoutProvider) return false
        if (webCheckoutUrl != other.webCheckoutUrl) return false
        if (clientReferenceId != other.clientReferenceId) return false

        return true
    }
}
