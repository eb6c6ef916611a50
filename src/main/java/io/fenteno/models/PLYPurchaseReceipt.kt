package io.fenteno.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * A store purchase sent to the backend for validation, with the price paid and the presentation
 * it came from.
 */
@Serializable
data class PLYPurchaseReceipt(
    @SerialName("product_id") val productId: String,
    @SerialName("purchase_token") val purchaseToken: String,
    @SerialName("base_plan_id") val basePlanId: String? = null,
    @SerialName("store_offer_id") val storeOfferId: String? = null,
    /** Consumables are consumed on the store once validated; not sent. */
    @Transient val shouldConsume: Boolean = false,
    @SerialName("is_restore") val isRestore: Boolean = false,
    @SerialName("pricing_info") val pricingInfo: PricingInfo? = null,
    @SerialName("content_id") val contentId: String? = null,
    @SerialName("presentation_id") val internalPresentationId: String? = null,
    @SerialName("placement_id") val internalPlacementId: String? = null,
    @SerialName("audience_id") val internalAudienceId: String? = null,
    @SerialName("ab_test_id") val internalAbTestId: String? = null,
    @SerialName("ab_test_variant_id") val internalAbTestVariantId: String? = null,
    @SerialName("campaign_id") val internalCampaignId: String? = null,
    @SerialName("flow_id") val flowId: String? = null,
    @SerialName("step_id") val flowStepId: String? = null,
)

/**
 * Price of a purchase: the recurring price and period, the free trial and the intro price, if
 * any. Duration types are period units ("day", "week", "month", "year").
 */
@Serializable
data class PricingInfo(
    val price: Double? = null,
    @SerialName("currency_code") val currencyCode: String? = null,
    @SerialName("subscription_duration_type") val subscriptionDurationType: String? = null,
    @SerialName("subscription_duration_count") val subscriptionDurationCount: Int? = null,
    @SerialName("plan_duration_type") val planDurationType: String? = null,
    @SerialName("plan_duration_count") val planDurationCount: Int? = null,
    val quantity: Int? = null,
    @SerialName("intro_price") val introPrice: Double? = null,
    @SerialName("intro_duration_type") val introDurationType: String? = null,
    @SerialName("intro_duration_count") val introDurationCount: Int? = null,
    @SerialName("intro_cycles_count") val introCyclesCount: Int? = null,
)
