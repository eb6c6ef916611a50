package io.fenteno.storage.userSubscriptions

import io.fenteno.models.PLYSubscriptionData
import kotlinx.serialization.Serializable

/**
 * The user's subscriptions as last received from the backend, saved to user_subscriptions_storage.json.
 */
@Serializable
internal class PLYUserSubscriptions(
    val activeSubscriptions: MutableList<PLYSubscriptionData> = mutableListOf(),
    val expiredSubscriptions: MutableList<PLYSubscriptionData> = mutableListOf(),
)
