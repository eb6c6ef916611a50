package io.fenteno.models

import io.fenteno.ext.PLYReceiptStatus
import io.fenteno.managers.PLYManager
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A receipt as the backend holds it; [validationStatus] becomes COMPLETED once it is validated.
 */
@Serializable
class PLYReceipt(
    val id: String? = null,
    @SerialName("validation_status") val validationStatus: PLYReceiptStatus? = null,
)

/**
 * The backend's answer to a receipt sent for validation: the receipt and the user's purchases.
 */
@Serializable
class PLYReceiptResponse(
    val receipt: PLYReceipt? = null,
    val purchases: PLYPurchaseResponse? = null,
)

/**
 * The user's purchases as the backend answers them.
 */
@Serializable
class PLYPurchaseResponse(
    val subscriptions: List<PLYSubscription> = emptyList(),
    @SerialName("non_consumables") val nonConsumables: List<PLYSubscription> = emptyList(),
    @SerialName("expired_subscriptions") val expiredSubscriptions: List<PLYSubscription> = emptyList(),
    val receipt: PLYReceipt? = null,
)

/**
 * The active subscriptions and the non-consumables, each with its configured plan. A purchase
 * whose plan is not in the configuration is left out.
 */
internal fun PLYPurchaseResponse.toSubscriptionData(): List<PLYSubscriptionData> =
    (subscriptions + nonConsumables).withPlans()

/**
 * The expired subscriptions, each with its configured plan.
 */
internal fun PLYPurchaseResponse.toExpiredSubscriptionData(): List<PLYSubscriptionData> =
    expiredSubscriptions.withPlans()

private fun List<PLYSubscription>.withPlans(): List<PLYSubscriptionData> {
    val plans = PLYManager.storage.products.flatMap { it.plans }
    return mapNotNull { subscription ->
        plans.firstOrNull { it.publicId != null && it.publicId == subscription.planId }
            ?.let { PLYSubscriptionData(it, subscription) }
    }
}
