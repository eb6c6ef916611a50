package io.fenteno.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The SDK configuration, as the backend's configuration endpoint answers it. The defaults apply
 * until a configuration is fetched.
 */
@Serializable
data class PLYConfiguration(
    val products: List<PLYProduct> = emptyList(),
    /** Most events sent in one batch. */
    @SerialName("events_batch_max_size") val eventsBatchMaxSize: Int = 20,
    /** Shortest wait between two event batches, in seconds. */
    @SerialName("events_batch_min_interval") val eventsBatchMinInterval: Long = 10,
    /** Longest wait between two event batches (after failures), in seconds. */
    @SerialName("events_batch_max_interval") val eventsBatchMaxInterval: Long = 120,
    @SerialName("user_subscription_auto_fetch_activated") val userSubscriptionAutoFetchActivated: Boolean = false,
    /** Fonts the presentations use; the app must ship them in its assets. */
    val fonts: List<Font> = emptyList(),
    /** Seconds between two status checks of a web-checkout receipt. */
    @SerialName("web_checkout_receipt_status_polling_frequency") val webCheckoutReceiptStatusPollingFrequency: Int = 5,
    /** Most status checks of a web-checkout receipt before it is given up. */
    @SerialName("web_checkout_receipt_validation_timeout") val webCheckoutReceiptValidationTimeout: Long = 60,
    /** Locales (e.g. "fr-ca") the backend localizes by region; others are sent as the bare language. */
    @SerialName("regional_languages") val regionalLanguages: List<String> = emptyList(),
    @SerialName("presentation_debug_feature_enabled") val presentationDebugFeatureEnabled: Boolean = false,
    /** Most dynamic offerings a user can hold. */
    @SerialName("offering_max_number") val offeringMaxNumber: Int = 10,
) {
    @Serializable
    data class Font(val name: String? = null)
}
