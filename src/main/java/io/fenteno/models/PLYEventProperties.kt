/*
 * Defines the analytics event payload as one serializable data class; its constructor properties
 * carry the event fields, and their defaults pull SDK, user and device values from Fenteno,
 * PLYManager and DateUtils. toJson encodes an instance with the shared PLYJsonProvider.json
 * instance. toMap encodes the same way, then parses that text with org.json and converts it to a
 * Kotlin map, so both outputs carry the same keys. Both methods return null instead of throwing
 * when any step in that chain fails. equals and hashCode are written out by hand over every
 * constructor property in declaration order, and they must stay in step with the property list.
 */
package io.fenteno.models

import io.fenteno.common.getDeviceType
import io.fenteno.ext.Fenteno
import io.fenteno.ext.presentation.PLYPresentationType
import io.fenteno.internal.util.DateUtils
import io.fenteno.managers.PLYManager
import io.fenteno.network.PLYJsonProvider
import io.fenteno.views.toMap
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import org.json.JSONObject

/**
 * Properties sent along with an SDK event.
 *
 * Serializable payload for one analytics event. Only eventName is required. Every other field is
 * optional, so each event fills in just the fields that apply to it. Kotlin evaluates default
 * values on each constructor call. The timestamp, userId, anonymousUserId, device, osVersion and
 * type are therefore read when the event is built, not when it is serialized. Building an instance
 * reads PLYManager.storage, so that storage must already be readable. userId is null whenever the
 * privacy manager disallows identification. anonymousUserId is always filled. The internal_* ids
 * are `internal`: readable inside the SDK, and serialized like every other property.
 * The generated serializer covers every constructor property, the internal ones included.
 * device joins manufacturer and model with one space: "M" and "X1" give "M X1".
 * type is null while PLYManager.safeContext is null. isSdkStarted defaults to false, so callers
 * must pass true explicitly.
 *
 * Defaults are evaluated each time an instance is built, not when it is serialized or sent, so
 * eventCreatedAtMsOriginal, userId, anonymousUserId and the device fields reflect state at
 * construction, and a copy() keeps those values unless they are passed again. The
 * eventCreatedAtMs, eventCreatedAt and eventCreatedAtOriginal fields default to null and are never
 * derived from eventCreatedAtMsOriginal here.
 */
// Event property fields, each with its serial name, and the helpers that turn the event
// into a map or a JSON string.
// The generated serializer reads these properties by their position in this list.
@Serializable
data class PLYEventProperties(
    // Common properties
    @SerialName("sdk_version") val sdkVersion: String = Fenteno.sdkVersion,
    @SerialName("event_name") val eventName: String,

    @SerialName("event_created_at_ms_original")
    val eventCreatedAtMsOriginal: Long = DateUtils.getCurrentTimestamp(),
    @SerialName("event_created_at_original")
    val eventCreatedAtOriginal: String? = null,
    @SerialName("event_created_at_ms")
    val eventCreatedAtMs: Long? = null,
    @SerialName("event_created_at")
    val eventCreatedAt: String? = null,

    @SerialName("displayed_presentation")
    val displayedPresentation: String? = null,
    @SerialName("internal_presentation_id") internal val internalPresentationId: String? = null,
    @SerialName("is_fallback_presentation")
    val isFallbackPresentation: Boolean? = null,
    @SerialName("presentation_type")
    val presentationType: PLYPresentationType? = null,

    @SerialName("placement_id")
    val placementId: String? = null,
    @SerialName("internal_placement_id") internal val internalPlacementId: String? = null,

    @SerialName("audience_id")
    val audienceId: String? = null,
    @SerialName("internal_audience_id") internal val internalAudienceId: String? = null,

    // The vendor user id is left out when the privacy settings disallow identification
    @SerialName("user_id")
    val userId: String? = if (PLYManager.privacyManager.disallowIdentification()) null else PLYManager.storage.vendorUserId,
    @SerialName("anonymous_user_id")
    val anonymousUserId: String = Fenteno.anonymousUserId,

    @SerialName("purchasable_plans")
    val purchasablePlans: List<PLYEventPropertyPlan>? = null,

    @SerialName("deeplink_identifier")
    val deeplinkIdentifier: String? = null,

    @SerialName("source_identifier")
    val sourceIdentifier: String? = null,
    @SerialName("selected_plan")
    val selectedPlan: String? = null,
    @SerialName("orientation")
    val orientation: String? = null,
    @SerialName("previous_selected_plan")
    val previousSelectedPlan: String? = null,
    @SerialName("selected_presentation")
    val selectedPresentation: String? = null,
    @SerialName("previous_selected_presentation")
    val previousSelectedPresentation: String? = null,
    @SerialName("link_identifier")
    val linkIdentifier: String? = null,
    @SerialName("carousels")
    val carousels: List<PLYEventPropertyCarousel>? = null,

    @SerialName("language")
    val language: String? = null,
    @SerialName("device")
    val device: String? = String.format("%s %s", PLYManager.storage.deviceManufacturer, PLYManager.storage.deviceModel),
    @SerialName("os_version")
    val osVersion: String = PLYManager.storage.deviceVersion,
    @SerialName("type")
    val type: String? = PLYManager.safeContext?.getDeviceType(),
    @SerialName("error_message")
    val errorMessage: String? = null,
    // Cancellation reason related
    @SerialName("cancellation_reason_id")
    val cancellationReasonId: String? = null,
    @SerialName("cancellation_reason")
    val cancellationReason: String? = null,
    @SerialName("plan")
    val plan: String? = null,
    @SerialName("promo_offer")
    val promoOffer: String? = null,
    @SerialName("selected_product")
    val selectedProduct: String? = null,
    @SerialName("plan_change_type")
    val planChangeType: String? = null,
    @SerialName("running_subscriptions")
    val runningSubscriptions: List<PLYEventPropertySubscription>? = null,
    @SerialName("content_id")
    val contentId: String? = null,

    // Session events
    @SerialName("session_id")
    val sessionId: String? = null,
    @SerialName("session_duration")
    val sessionDuration: Long? = null,
    @SerialName("session_count")
    val sessionCount: Int? = null,

    // Install events
    @SerialName("app_installed_at")
    val appInstalledAt: String? = null,
    @SerialName("app_installed_at_ms")
    val appInstalledAtMs: Long? = null,

    // Screen events
    @SerialName("screen_duration")
    val screenDuration: Long? = null,
    @SerialName("screen_displayed_at")
    val screenDisplayedAt: String? = null,
    @SerialName("screen_displayed_at_ms")
    val screenDisplayedAtMs: Long? = null,

    // AB testing related
    @SerialName("ab_test_id")
    val abTestId: String? = null,
    @SerialName("internal_ab_test_id") internal val internalAbTestId: String? = null,
    @SerialName("ab_test_variant_id")
    val abTestVariantId: String? = null,
    @SerialName("internal_ab_test_variant_id") internal val internalAbTestVariantId: String? = null,

    // Paywall events
    @SerialName("paywall_request_duration_in_ms")
    val paywallRequestDurationInMs: Long? = null,
    @SerialName("network_information")
    val networkInformation: Map<String, Long>? = null,
    @SerialName("paywall_display_time_in_ms")
    val paywallDisplayTimeInMs: Long? = null,
    @SerialName("paywall_rendering_time_in_ms")
    val paywallRenderingTimeInMs: Long? = null,
    @SerialName("method_to_display")
    val methodToDisplay: String? = null,

    @SerialName("selected_option_id")
    val selectedOptionId: String? = null,
    @SerialName("selected_options")
    val selectedOptions: List<String>? = null,
    @SerialName("displayed_options")
    val displayedOptions: List<String>? = null,

    @SerialName("is_sdk_started")
    val isSdkStarted: Boolean = false,
    @SerialName("sdk_start_error")
    val sdkStartError: String? = null,
    @SerialName("sdk_start_duration_in_ms")
    val sdkStartDurationInMs: Long? = null,

    // Campaigns and Flows events
    @SerialName("campaign_id")
    val campaignId: String? = null,
    @SerialName("internal_campaign_id") internal val internalCampaignId: String? = null,
    @SerialName("flow_id")
    val flowId: String? = null,
    @SerialName("step_id")
    val flowStepId: String? = null,
    @SerialName("display_mode")
    val displayMode: String? = null,
    @SerialName("flow_version")
    val flowVersion: String? = null,
    @SerialName("from_action_id")
    val fromActionId: String? = null,
    @SerialName("from_step_id")
    val fromStepId: String? = null,
    @SerialName("flow_session_id")
    val flowSessionId: String? = null,

    // Web Checkout events
    /**
     * Checkout provider identifier
     */
    @SerialName("web_checkout_provider")
    val webCheckoutProvider: String? = null,
    /**
     * Checkout provider URL
     */
    @SerialName("web_checkout_url")
    val webCheckoutUrl: String? = null,
    /**
     * Reference ID of the checkout
     */
    @SerialName("client_reference_id")
    val clientReferenceId: String? = null,
) {

    // Encodes the event to JSON text and rebuilds it as a map, so the keys are the @SerialName
    // values rather than the Kotlin property names; for example, eventName appears under
    // "event_name". Whether null or default-valued fields appear as keys depends on how
    // PLYJsonProvider.json is configured. A failure in the encoding, the parse or the conversion
    // yields null, so a caller gets either a full map or nothing.
    fun toMap(): Map<String, Any>? {
        // The try covers all three steps. Because it catches Throwable, Errors as well as
        // Exceptions end in the null result and never reach the caller.
        return try {
            // serializer() is the companion's generated serializer, which writes the properties in
            // constructor declaration order. toJson uses the same serializer and the same Json
            // instance, so the two outputs match.
            val jsonString = PLYJsonProvider.json.encodeToString(serializer(), this)
            // This class encodes as a JSON object, so org.json can parse the text into a
            // JSONObject. A parse failure would throw and land in the catch below.
            val jsonObject = JSONObject(jsonString)
            // The toMap extension from io.fenteno.views turns the JSONObject into the Map<String,
            // Any> returned here. The explicit return exits the function from inside the try
            // block.
            return jsonObject.toMap()
        } catch (_: Throwable) {
            // Every failure collapses into this null, so callers cannot tell which step failed.
            null
        }
    }

    // Returns the same JSON text that toMap parses, without the map conversion, or null if
    // encoding throws anything.
    fun toJson(): String? {
        return try {
            // The nested lists, such as purchasablePlans, carousels and runningSubscriptions, are
            // encoded by their element types' serializers, and the networkInformation map is
            // encoded by its serializer, so a failure there also surfaces as null.
            PLYJsonProvider.json.encodeToString(serializer(), this)
        } catch (_: Throwable) {
            null
        }
    }

    // Folds every constructor property into one Int in declaration order, using the 31-multiplier
    // scheme; a null field contributes 0. Only properties that equals compares may be used, so
    // that equal instances hash alike. These overrides replace the data class versions, so a new
    // constructor property has to be added both here and in equals. Worked example with the first
    // two steps: if sdkVersion hashes to 2 and eventName to 5, result becomes 31 * 2 + 5 = 67
    // before the third field is folded in. Int arithmetic wraps on overflow, which a hash can
    // tolerate.
    override fun hashCode(): Int {
        var result = sdkVersion.hashCode()
        result = 31 * result + eventName.hashCode()
        // Long.hashCode xors the high and low 32 bits together, so events built in different
        // milliseconds usually land on different hashes.
        result = 31 * result + eventCreatedAtMsOriginal.hashCode()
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
        // userId is null when identification is disallowed, so that case contributes 0 here, the
        // same as any other missing optional field.
        result = 31 * result + (userId?.hashCode() ?: 0)
        // anonymousUserId is a non-null type, so its hashCode is called directly without the null
        // fallback; the same holds for osVersion below.
        result = 31 * result + anonymousUserId.hashCode()
        // A List hash is computed from its elements in order, so the same plans in a different
        // order give a different hash. Each element's own hashCode decides its share.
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
        // A Map hash is the sum of its entry hashes, so the key order in networkInformation does
        // not affect the result.
        result = 31 * result + (networkInformation?.hashCode() ?: 0)
        result = 31 * result + (paywallDisplayTimeInMs?.hashCode() ?: 0)
        result = 31 * result + (paywallRenderingTimeInMs?.hashCode() ?: 0)
        result = 31 * result + (methodToDisplay?.hashCode() ?: 0)
        result = 31 * result + (selectedOptionId?.hashCode() ?: 0)
        result = 31 * result + (selectedOptions?.hashCode() ?: 0)
        result = 31 * result + (displayedOptions?.hashCode() ?: 0)
        // isSdkStarted is non-null and is hashed directly. On the JVM a Boolean hashes to 1231 for
        // true and 1237 for false.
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
        // The final value depends on the order of the lines above. Reordering them changes every
        // hash but still keeps the equals contract.
        return result
    }

    // Compares every constructor property with == in declaration order and returns false at the
    // first mismatch; it must stay in step with hashCode. The default for eventCreatedAtMsOriginal
    // reads the clock, so two instances built with identical arguments a millisecond apart are
    // unequal unless the timestamp is passed explicitly.
    override fun equals(other: Any?): Boolean {
        // The same reference is equal without comparing any field.
        if (this === other) return true
        // The is check also smart-casts other, which lets the comparisons below read its
        // properties. Anything that is not a PLYEventProperties, null included, is unequal.
        if (other !is PLYEventProperties) return false

        // On nullable properties, != treats two nulls as equal and a null against a value as
        // unequal. This matches the 0 that hashCode gives a null field.
        if (sdkVersion != other.sdkVersion) return false
        if (eventName != other.eventName) return false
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
        // A userId present on one instance and null on the other makes them unequal even when
        // every other field matches. That happens if the privacy setting changes between the two
        // constructions.
        if (userId != other.userId) return false
        if (anonymousUserId != other.anonymousUserId) return false
        // Lists compare element by element in order, using each element's equals. Two events with
        // the same plans in a different order are therefore unequal.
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
        // Map equality ignores entry order and compares keys and values, which matches the
        // order-independent hash above.
        if (networkInformation != other.networkInformation) return false
        if (paywallDisplayTimeInMs != other.paywallDisplayTimeInMs) return false
        if (paywallRenderingTimeInMs != other.paywallRenderingTimeInMs) return false
        if (methodToDisplay != other.methodToDisplay) return false
        if (selectedOptionId != other.selectedOptionId) return false
        if (selectedOptions != other.selectedOptions) return false
        if (displayedOptions != other.displayedOptions) return false
        // An event built without passing isSdkStarted carries false. It is unequal to an otherwise
        // identical event that passed true.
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

        // Reached only when every property matched.
        return true
    }

    // The kotlinx.serialization plugin generates the $serializer, its child serializers and
    // Companion.serializer() for this class.
    companion object
}
