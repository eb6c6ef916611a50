package io.fenteno.models

import io.fenteno.ext.presentation.PLYPresentationType
import io.fenteno.network.PLYJsonProvider
import io.fenteno.views.toMap
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import org.json.JSONObject

// Event property fields, each with its serial name, and the helpers that turn the event
// into a map or a JSON string.
@Serializable
data class PLYEventProperties(
    // Common properties
    @SerialName("sdk_version") val sdkVersion: String,
    @SerialName("event_name") val eventName: String,
    @SerialName("event_created_at_ms_original") val eventCreatedAtMsOriginal: Long,
    @SerialName("event_created_at_original") val eventCreatedAtOriginal: String? = null,
    @SerialName("event_created_at_ms") val eventCreatedAtMs: Long? = null,
    @SerialName("event_created_at") val eventCreatedAt: String? = null,
    @SerialName("displayed_presentation") val displayedPresentation: String? = null,
    @SerialName("internal_presentation_id") internal val internalPresentationId: String? = null,
    @SerialName("is_fallback_presentation") val isFallbackPresentation: Boolean? = null,
    @SerialName("presentation_type") val presentationType: PLYPresentationType? = null,
    @SerialName("placement_id") val placementId: String? = null,
    @SerialName("internal_placement_id") internal val internalPlacementId: String? = null,
    @SerialName("audience_id") val audienceId: String? = null,
    @SerialName("internal_audience_id") internal val internalAudienceId: String? = null,
    @SerialName("user_id") val userId: String? = null,
    @SerialName("anonymous_user_id") val anonymousUserId: String,
    @SerialName("purchasable_plans") val purchasablePlans: List<PLYEventPropertyPlan>? = null,
    @SerialName("deeplink_identifier") val deeplinkIdentifier: String? = null,
    @SerialName("source_identifier") val sourceIdentifier: String? = null,
    @SerialName("selected_plan") val selectedPlan: String? = null,
    @SerialName("orientation") val orientation: String? = null,
    @SerialName("previous_selected_plan") val previousSelectedPlan: String? = null,
    @SerialName("selected_presentation") val selectedPresentation: String? = null,
    @SerialName("previous_selected_presentation") val previousSelectedPresentation: String? = null,
    @SerialName("link_identifier") val linkIdentifier: String? = null,
    @SerialName("carousels") val carousels: List<PLYEventPropertyCarousel>? = null,
    @SerialName("language") val language: String? = null,
    @SerialName("device") val device: String? = null,
    @SerialName("os_version") val osVersion: String,
    @SerialName("type") val type: String? = null,
    @SerialName("error_message") val errorMessage: String? = null,
    // Cancellation reason related
    @SerialName("cancellation_reason_id") val cancellationReasonId: String? = null,
    @SerialName("cancellation_reason") val cancellationReason: String? = null,
    @SerialName("plan") val plan: String? = null,
    @SerialName("promo_offer") val promoOffer: String? = null,
    @SerialName("selected_product") val selectedProduct: String? = null,
    @SerialName("plan_change_type") val planChangeType: String? = null,
    @SerialName("running_subscriptions") val runningSubscriptions: List<PLYEventPropertySubscription>? = null,
    @SerialName("content_id") val contentId: String? = null,
    // Session related
    @SerialName("session_id") val sessionId: String? = null,
    @SerialName("session_duration") val sessionDuration: Long? = null,
    @SerialName("session_count") val sessionCount: Int? = null,
    @SerialName("app_installed_at") val appInstalledAt: String? = null,
    @SerialName("app_installed_at_ms") val appInstalledAtMs: Long? = null,
    // Screen related
    @SerialName("screen_duration") val screenDuration: Long? = null,
    @SerialName("screen_displayed_at") val screenDisplayedAt: String? = null,
    @SerialName("screen_displayed_at_ms") val screenDisplayedAtMs: Long? = null,
    // AB testing related
    @SerialName("ab_test_id") val abTestId: String? = null,
    @SerialName("internal_ab_test_id") internal val internalAbTestId: String? = null,
    @SerialName("ab_test_variant_id") val abTestVariantId: String? = null,
    @SerialName("internal_ab_test_variant_id") internal val internalAbTestVariantId: String? = null,
    @SerialName("paywall_request_duration_in_ms") val paywallRequestDurationInMs: Long? = null,
    @SerialName("network_information") val networkInformation: Map<String, Long>? = null,
    @SerialName("paywall_display_time_in_ms") val paywallDisplayTimeInMs: Long? = null,
    @SerialName("paywall_rendering_time_in_ms") val paywallRenderingTimeInMs: Long? = null,
    @SerialName("method_to_display") val methodToDisplay: String? = null,
    @SerialName("selected_option_id") val selectedOptionId: String? = null,
    @SerialName("selected_options") val selectedOptions: List<String>? = null,
    @SerialName("displayed_options") val displayedOptions: List<String>? = null,
    @SerialName("is_sdk_started") val isSdkStarted: Boolean,
    @SerialName("sdk_start_error") val sdkStartError: String? = null,
    @SerialName("sdk_start_duration_in_ms") val sdkStartDurationInMs: Long? = null,
    // Campaign related
    @SerialName("campaign_id") val campaignId: String? = null,
    @SerialName("internal_campaign_id") internal val internalCampaignId: String? = null,
    // Flow related
    @SerialName("flow_id") val flowId: String? = null,
    @SerialName("step_id") val flowStepId: String? = null,
    @SerialName("display_mode") val displayMode: String? = null,
    @SerialName("flow_version") val flowVersion: String? = null,
    @SerialName("from_action_id") val fromActionId: String? = null,
    @SerialName("from_step_id") val fromStepId: String? = null,
    @SerialName("flow_session_id") val flowSessionId: String? = null,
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
    // Keys are the @SerialName strings (e.g. "event_name", "step_id"), not the Kotlin property
    // names. Properties marked internal are still serialized, so internal_* ids appear in the
    // result too.
    fun toMap(): Map<String, Any>? {
        return try {
            // Going through the JSON string keeps the map's keys and values identical to what
            // toJson() emits under the same PLYJsonProvider.json settings, including whether null
            // or default fields are present.
            val jsonString = PLYJsonProvider.json.encodeToString(serializer(), this)
            // org.json parses the string so the toMap extension can walk it; nested lists such as
            // purchasable_plans or carousels arrive as JSON arrays rather than as the Kotlin model
            // objects.
            val jsonObject = JSONObject(jsonString)
            return jsonObject.toMap()
        } catch (_: Throwable) {
            // Any failure, whether in encoding, JSON parsing or the map conversion, and including
            // Errors, yields null rather than propagating, so callers must treat null as "no
            // properties available".
            null
        }
    }

    // Returns the same encoding that toMap() parses, so both views of an event stay consistent.
    fun toJson(): String? {
        return try {
            PLYJsonProvider.json.encodeToString(serializer(), this)
        } catch (_: Throwable) {
            // Encoding failures of any kind are swallowed into null; callers cannot tell which
            // field caused the problem.
            null
        }
    }
}
