package io.fenteno.ext.presentation

/**
 * A store subscription offer of a plan: its base plan, the store offer id (null for the base
 * plan itself) and the token the store needs to buy it.
 */
data class PLYSubscriptionOffer(
    val basePlanId: String?,
    val offerId: String?,
    val offerToken: String?,
)
