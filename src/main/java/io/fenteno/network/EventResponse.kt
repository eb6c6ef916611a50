package io.fenteno.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The backend's answer to a batch of events: the events it did NOT acknowledge stay queued, every
 * other event of the batch is removed.
 */
@Serializable
internal class EventResponse(
    @SerialName("unacknowledged_events") val unacknowledgedEvents: List<UnacknowledgedEvent> = emptyList(),
    @SerialName("unacknowledged_events_count") val unacknowledgedEventsCount: Int = unacknowledgedEvents.size,
) {
    @Serializable
    internal class UnacknowledgedEvent(@SerialName("event_id") val eventId: String)
}
