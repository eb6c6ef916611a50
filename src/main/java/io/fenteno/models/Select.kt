package io.fenteno.models

import io.fenteno.storage.userData.PLYUserAttributeType
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A choice offered by a presentation. Its initial [default] options can be replaced by the ones
 * whose value matches the user attribute [userAttribute]; the options validated are stored in it.
 */
@Serializable
class Select(
    val id: String? = null,
    /** Ids of the options selected by default. */
    val default: List<String>? = null,
    val options: List<Option>? = null,
    @SerialName("user_attribute") val userAttribute: UserAttribute? = null,
) {
    @Serializable
    class Option(
        val id: String? = null,
        val value: String? = null,
    )

    @Serializable
    class UserAttribute(
        val key: String? = null,
        val type: PLYUserAttributeType? = null,
    )
}
