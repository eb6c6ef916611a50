package io.fenteno.models

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A plan a presentation sells, with the store product and offer it is bought through. [default]
 * marks the plan selected when the presentation opens.
 */
@Parcelize
@Serializable
data class PLYPresentationPlan(
    @SerialName("plan_vendor_id") val planVendorId: String? = null,
    @SerialName("store_product_id") val storeProductId: String? = null,
    @SerialName("store_offer_id") val storeOfferId: String? = null,
    val default: Boolean = false,
) : Parcelable
