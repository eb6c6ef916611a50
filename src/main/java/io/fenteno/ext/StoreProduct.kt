package io.fenteno.ext

/**
 * A product as the store sells it, matched to a plan by [productId] and [basePlanId].
 */
interface StoreProduct {
    fun productId(): String?
    fun basePlanId(): String?
    fun currencyCode(): String?

    /** The base plan itself (offerId null) and the store offers the user can take. */
    fun offers(): List<StoreOffer>
}

/**
 * A store offer: [phases] in order, the last one is the recurring base price.
 */
data class StoreOffer(val offerId: String?, val phases: List<StorePricingPhase>)

/**
 * One pricing phase. [billingPeriod] is ISO-8601 ("P1W", "P1M", "P1Y"); a price of 0.0 is a free trial.
 */
data class StorePricingPhase(val price: Double, val billingPeriod: String, val billingCycleCount: Int)
