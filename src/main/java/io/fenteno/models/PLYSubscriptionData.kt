package io.fenteno.models

import io.fenteno.ext.PLYEnvironment
import io.fenteno.ext.PLYOfferType
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A purchase of the user, as the backend reports it, with the plan it was bought for.
 */
@Serializable
class PLYSubscriptionData(
    val plan: PLYPlan,
    val data: PLYSubscription,
)

/**
 * One purchase (subscription or one-time product) of the user, as the backend answers it.
 */
@Serializable
class PLYSubscription(
    /** Public id of the plan bought. */
    @SerialName("plan_id") val planId: String? = null,
    val environment: PLYEnvironment = PLYEnvironment.PRODUCTION,
    /** Store offer id of the offer the purchase was made with, if any. */
    @SerialName("offer_identifier") val offerIdentifier: String? = null,
    @SerialName("offer_type") val offerType: PLYOfferType? = null,
    @SerialName("subscription_status") val subscriptionStatus: PLYSubscriptionStatus? = null,
    @SerialName("original_purchased_at") val originalPurchasedAt: String? = null,
    @SerialName("next_renewal_at") val nextRenewalAt: String? = null,
    @SerialName("cancelled_at") val cancelledAt: String? = null,
    @SerialName("subscription_duration_in_days") val subscriptionDurationInDays: Int = 0,
    @SerialName("subscription_duration_in_weeks") val subscriptionDurationInWeeks: Int = 0,
    @SerialName("subscription_duration_in_months") val subscriptionDurationInMonths: Int = 0,
    @SerialName("cumulated_revenues_in_usd") val cumulatedRevenuesInUSD: Double = 0.0,
)

/**
 * Status of a subscription on the store.
 */
enum class PLYSubscriptionStatus {
    AUTO_RENEWABLE,
    AUTO_RENEW_DISABLED,
    IN_GRACE_PERIOD,
    ON_HOLD,
    PAUSED,
    EXPIRED,
}
