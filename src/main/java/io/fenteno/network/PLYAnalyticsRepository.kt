package io.fenteno.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import retrofit2.Response

/**
 * Sends event batches through [AnalyticsService].
 */
internal class PLYAnalyticsRepository(private val service: AnalyticsService) {

    /**
     * Posts [events] with how this send came about: [retryCount], the size of the [backlog] still
     * queued and the [currentInterval] (s) of the sending loop.
     */
    suspend fun sendEvents(
        events: List<EventDto>,
        retryCount: Int,
        backlog: Collection<EventDto>,
        currentInterval: Long,
    ): Response<EventResponse> =
        service.api().sendEvents(EventBatch(events, retryCount, backlog.size, currentInterval))
}

@Serializable
internal class EventBatch(
    @SerialName("events") val events: List<EventDto>,
    @SerialName("retry_count") val retryCount: Int,
    @SerialName("backlog_size") val backlogSize: Int,
    @SerialName("batch_interval") val batchInterval: Long,
)
