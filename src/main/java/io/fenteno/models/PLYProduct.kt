package io.fenteno.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A product configured on the backend and the plans it is sold with.
 */
@Serializable
data class PLYProduct(
    @SerialName("vendor_id") val vendorId: String? = null,
    val plans: List<PLYPlan> = emptyList(),
)
