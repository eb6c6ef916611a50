package io.fenteno.models

import io.fenteno.network.PLYJsonProvider
import kotlinx.serialization.Serializable

/**
 * The JSON body of a backend error answer: a message and/or a list of errors.
 */
@Serializable
internal class PLYApiErrorResponse(
    val message: String? = null,
    val errors: List<String> = emptyList(),
) {
    /** The message and the errors, one per line; null when there is neither. */
    fun format(): String? = (listOfNotNull(message) + errors).joinToString("\n").ifBlank { null }

    companion object {
        /** Decodes an error body; null when there is none or it is not such JSON. */
        fun parseError(body: String?): PLYApiErrorResponse? {
            if (body.isNullOrBlank()) return null
            return try {
                PLYJsonProvider.json.decodeFromString(serializer(), body)
            } catch (e: Exception) {
                null
            }
        }
    }
}
