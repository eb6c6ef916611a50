package io.fenteno.network

import io.fenteno.models.PLYEventProperties
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One queued event as sent to the backend. [id] (a new UUID per event) is what the backend names
 * when it does not acknowledge the event.
 */
@Serializable
data class EventDto(
    @SerialName("id") val id: String,
    @SerialName("name") val name: String,
    @SerialName("properties") val properties: PLYEventProperties,
)
