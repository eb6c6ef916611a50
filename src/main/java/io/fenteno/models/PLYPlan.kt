package io.fenteno.models

import io.fenteno.ext.DistributionType
import io.fenteno.ext.PLYOfferType
import io.fenteno.ext.StoreOffer
import io.fenteno.ext.StorePricingPhase
import io.fenteno.ext.StoreProduct
import io.fenteno.ext.presentation.PLYSubscriptionOffer
import io.fenteno.managers.PLYStoreManager
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * A plan of a product, as configured on the backend. [storeProduct] is attached once the store
 * answered for [store_product_id] (and [basePlanId]); every price member reads it and answers
 * null (or 0) while it is missing.
 */
@Serializable
class PLYPlan(
    @SerialName("vendor_id") val vendorId: String? = null,
    /** The backend's public id of the plan, used in built-in attributes and dynamic offerings. */
    @SerialName("public_id") val publicId: String? = null,
    val store_product_id: String? = null,
    @SerialName("base_plan_id") val basePlanId: String? = null,
    val type: DistributionType,
    @SerialName("promo_offers") val promoOffers: List<PLYPromoOffer> = emptyList(),
) {
    @Transient
    var storeProduct: StoreProduct? = null

    /**
     * True when [basePlanId] names this plan's base plan. A null on either side matches, e.g. a
     * one-time product, which has no base plan.
     */
    fun sameBasePlan(basePlanId: String?): Boolean =
        basePlanId == null || this.basePlanId == null || this.basePlanId == basePlanId

    fun getPromoOffer(vendorId: String): PLYPromoOffer? = promoOffers.firstOrNull { it.vendorId == vendorId }

    fun getSubscriptionOffer(storeOfferId: String?): PLYSubscriptionOffer? =
        PLYStoreManager.getSubscriptionOffer(this, storeOfferId)

    /**
     * PROMOTIONAL_OFFER when [storeOfferId] names a store offer of this plan, else INTRO_OFFER when
     * the store gives this user an offer that is none of the plan's promo offers (a free trial or
     * an intro price), else null.
     */
    fun offerType(storeOfferId: String? = null): PLYOfferType? {
        val offers = storeProduct?.offers() ?: return null
        if (storeOfferId != null && offers.any { it.offerId == storeOfferId }) return PLYOfferType.PROMOTIONAL_OFFER
        val promoOfferIds = promoOffers.mapNotNull { it.storeOfferId }
        return if (offers.any { it.offerId != null && it.offerId !in promoOfferIds }) PLYOfferType.INTRO_OFFER else null
    }

    /** Recurring price of the offer [offerId] (the base plan's when null or unknown). */
    fun amount(offerId: String?): Double? = offer(offerId)?.phases?.lastOrNull()?.price

    fun currencyCode(): String? = storeProduct?.currencyCode()

    /** Billing period of the base plan, e.g. 3 months for "P3M". */
    fun period(): PLYPeriod? = basePhase()?.let { PLYPeriod.parse(it.billingPeriod) }

    /** Number of period units of the base plan, e.g. 3 for "P3M". */
    fun duration(): Int? = period()?.count

    fun freeTrialPeriod(offerId: String?): PLYPeriod? = freeTrialPhase(offerId)?.let { PLYPeriod.parse(it.billingPeriod) }

    /** Length of the free trial in its period's units, e.g. 7 for "P7D" once, 2 for "P1W" twice. */
    fun freeTrialDuration(offerId: String?): Int? = freeTrialPhase(offerId)?.let { phase ->
        PLYPeriod.parse(phase.billingPeriod)?.let { it.count * phase.billingCycleCount.coerceAtLeast(1) }
    }

    /** Price of the intro phase of the offer [offerId], 0 when it has none. */
    fun offerAmount(offerId: String?): Double = introPhase(offerId)?.price ?: 0.0

    fun offerPeriod(offerId: String?): PLYPeriod? = introPhase(offerId)?.let { PLYPeriod.parse(it.billingPeriod) }

    /** Units of one intro billing period, 0 when there is no intro phase. */
    fun offerDuration(offerId: String?): Int = offerPeriod(offerId)?.count ?: 0

    /** Number of intro billing periods, 0 when there is no intro phase. */
    fun offerCycles(offerId: String?): Int = introPhase(offerId)?.billingCycleCount ?: 0

    private fun offer(offerId: String?): StoreOffer? {
        val offers = storeProduct?.offers() ?: return null
        return offers.firstOrNull { it.offerId == offerId } ?: offers.firstOrNull { it.offerId == null }
    }

    private fun basePhase(): StorePricingPhase? = offer(null)?.phases?.lastOrNull()

    /** The phases before the recurring one, where free trials and intro prices sit. */
    private fun introductoryPhases(offerId: String?): List<StorePricingPhase> =
        offerId?.let { offer(it)?.phases?.dropLast(1) } ?: emptyList()

    private fun freeTrialPhase(offerId: String?): StorePricingPhase? =
        introductoryPhases(offerId).firstOrNull { it.price == 0.0 }

    private fun introPhase(offerId: String?): StorePricingPhase? =
        introductoryPhases(offerId).firstOrNull { it.price > 0.0 }
}

/**
 * A store billing period: [count] times [unit], e.g. "P3M" is 3 MONTH.
 */
class PLYPeriod(val unit: PeriodUnit, val count: Int) {

    enum class PeriodUnit(val value: String) {
        DAY("day"),
        WEEK("week"),
        MONTH("month"),
        YEAR("year"),
    }

    companion object {
        private val SINGLE_UNIT = Regex("^P(\\d+)([DWMY])$")

        /** Parses an ISO-8601 period with one unit ("P1W", "P1M", "P1Y", "P7D"); null otherwise. */
        fun parse(iso: String?): PLYPeriod? {
            val match = iso?.let { SINGLE_UNIT.matchEntire(it.uppercase()) } ?: return null
            val unit = when (match.groupValues[2]) {
                "D" -> PeriodUnit.DAY
                "W" -> PeriodUnit.WEEK
                "M" -> PeriodUnit.MONTH
                else -> PeriodUnit.YEAR
            }
            return PLYPeriod(unit, match.groupValues[1].toInt())
        }
    }
}
