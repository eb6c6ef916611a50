package io.fenteno.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A plan offered by the displayed presentation, in an event's purchasable_plans.
 */
@Serializable
data class PLYEventPropertyPlan(
    @SerialName("plan_vendor_id") val planVendorId: String? = null,
    @SerialName("store_offer_id") val storeOfferId: String? = null,
    val default: Boolean? = null,
)

/**
 * State of a carousel of the displayed presentation, in an event's carousels.
 */
@Serializable
data class PLYEventPropertyCarousel(
    @SerialName("carousel_id") val carouselId: String? = null,
    @SerialName("selected_slide") val selectedSlide: Int? = null,
    @SerialName("default_slide") val defaultSlide: Int? = null,
    @SerialName("slide_count") val slideCount: Int? = null,
)

/**
 * A running subscription of the user, in an event's running_subscriptions.
 */
@Serializable
data class PLYEventPropertySubscription(
    val plan: String? = null,
    val product: String? = null,
)
