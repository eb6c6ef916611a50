package io.fenteno.models

import io.fenteno.common.getDeviceType
import io.fenteno.ext.Fenteno
import io.fenteno.ext.presentation.PLYPresentationType
import io.fenteno.internal.util.DateUtils
import io.fenteno.managers.PLYManager
import kotlinx.serialization.Serializable

/**
 * Serializable payload for one analytics event. Only eventName is required. Every other field is
 * optional, so each event fills in just the fields that apply to it. Kotlin evaluates default
 * values on each constructor call. The timestamp, userId, anonymousUserId, device, osVersion and
 * type are therefore read when the event is built, not when it is serialized. Building an instance
 * reads PLYManager.storage, so that storage must already be readable. userId is null whenever the
 * privacy manager disallows identification. anonymousUserId is always filled and is the only
 * public property. device joins manufacturer and model with one space: "M" and "X1" give "M X1".
 * type is null while PLYManager.safeContext is null. isSdkStarted defaults to false, so callers
 * must pass true explicitly.
 */
@Serializable
class PLYEventProperties(
    private val sdkVersion: String = "6.0.0-rc.3",
    private val eventName: String,

    private val eventCreatedAtMsOriginal: Long = DateUtils.getCurrentTimestamp(),
    private val eventCreatedAtOriginal: String? = null,
    private val eventCreatedAtMs: Long? = null,
    private val eventCreatedAt: String? = null,

    private val displayedPresentation: String? = null,
    private val internalPresentationId: String? = null,
    private val isFallbackPresentation: Boolean? = null,
    private val presentationType: PLYPresentationType? = null,

    private val placementId: String? = null,
    private val internalPlacementId: String? = null,
    private val audienceId: String? = null,
    private val internalAudienceId: String? = null,

    private val userId: String? = if (PLYManager.privacyManager.disallowIdentification()) null else PLYManager.storage.vendorUserId,
    val anonymousUserId: String = Fenteno.getAnonymousUserId(),

    private val purchasablePlans: List<PLYEventPropertyPlan>? = null,

    private val deeplinkIdentifier: String? = null,
    private val sourceIdentifier: String? = null,

    private val selectedPlan: String? = null,
    private val orientation: String? = null,
    private val previousSelectedPlan: String? = null,
    private val selectedPresentation: String? = null,
    private val previousSelectedPresentation: String? = null,

    private val linkIdentifier: String? = null,

    private val carousels: List<PLYEventPropertyCarousel>? = null,

    private val language: String? = null,
    private val device: String? = String.format("%s %s", PLYManager.storage.deviceManufacturer, PLYManager.storage.deviceModel),
    private val osVersion: String = PLYManager.storage.deviceVersion,
    private val type: String? = PLYManager.safeContext?.getDeviceType(),

    private val errorMessage: String? = null,

    private val cancellationReasonId: String? = null,
    private val cancellationReason: String? =  null,

    private val plan: String? = null,
    private val promoOffer: String? = null,
    private val selectedProduct: String? = null,

    private val planChangeType: String? = null,

    private val runningSubscriptions: List<PLYEventPropertySubscription>? = null,

    private val contentId: String? = null,
    private val sessionId: String? = null,
    private val sessionDuration: Long? = null,
    private val sessionCount: Int? = null,

    private val appInstalledAt: String? = null,
    private val appInstalledAtMs: Long? = null,

    private val screenDuration: Long? = null,
    private val screenDisplayedAt: String? = null,
    private val screenDisplayedAtMs: Long? = null,

    private val abTestId: String? = null,
    private val internalAbTestId: String? = null,
    private val abTestVariantId: String? = null,
    private val internalAbTestVariantId: String? = null,

    private val paywallRequestDurationInMs: Long? = null,
    private val networkInformation: Map<String, Long>? = null,
    private val paywallDisplayTimeInMs: Long? = null,
    private val paywallRenderingTimeInMs: Long? = null,
    private val methodToDisplay: String? = null,
    private val selectedOptionId: String? = null,
    private val selectedOptions: List<String>? = null,
    private val displayedOptions: List<String>? = null,

    private val isSdkStarted: Boolean = false,
    private val sdkStartError: String? = null,
    private val sdkStartDurationInMs: Long? = null,

    private val campaignId: String? = null,
    private val internalCampaignId: String? = null,

    private val flowId: String? = null,
    private val flowStepId: String? = null,
    private val displayMode: String? = null,
    private val flowVersion: String? = null,
    private val fromActionId: String? = null,
    private val fromStepId: String? = null,
    private val flowSessionId: String? = null,

    private val webCheckoutProvider: String? = null,
    private val webCheckoutUrl: String? = null,
    private val clientReferenceId: String? = null,
)
