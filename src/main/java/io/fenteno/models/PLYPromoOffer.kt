package io.fenteno.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A promotional offer of a plan, bought through the store offer [storeOfferId].
 */
@Serializable
class PLYPromoOffer(
    @SerialName("vendor_id") val vendorId: String? = null,
    /** The backend's public id of the offer. */
    @SerialName("public_id") val publicId: String? = null,
    @SerialName("store_offer_id") val storeOfferId: String? = null,
)
