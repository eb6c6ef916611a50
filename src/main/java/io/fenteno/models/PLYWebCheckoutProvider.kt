package io.fenteno.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A web checkout provider; [value] is its id in the presentation JSON and the backend's paths.
 */
enum class PLYWebCheckoutProvider(val value: String) {
    STRIPE("stripe"),
    /** A checkout the backend does not validate: no receipt status is polled for it. */
    OTHER("other");

    /** True when the backend validates this provider's receipts, so their status is polled. */
    fun isSupported(): Boolean = this != OTHER

    companion object {
        /** The provider whose [value] is [value] (case-insensitive), or null. */
        fun fromString(value: String?): PLYWebCheckoutProvider? =
            entries.firstOrNull { it.value.equals(value, ignoreCase = true) }
    }
}

/**
 * Body of the request creating a web-checkout receipt: the backend ids of the presentation the
 * checkout started from.
 */
@Serializable
class PLYWebCheckoutReceiptBody(
    @SerialName("ab_test_id") val abTestId: String? = null,
    @SerialName("ab_test_variant_id") val abTestVariantId: String? = null,
    @SerialName("presentation_id") val presentationId: String? = null,
    @SerialName("placement_id") val placementId: String? = null,
    @SerialName("campaign_id") val campaignId: String? = null,
    @SerialName("flow_id") val flowId: String? = null,
    @SerialName("step_id") val flowStepId: String? = null,
    @SerialName("content_id") val contentId: String? = null,
    @SerialName("audience_id") val audienceId: String? = null,
)
