package io.fenteno.managers

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import io.fenteno.common.PLYCoroutineScope
import io.fenteno.ext.Fenteno
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.PLYLogger
import io.fenteno.internal.util.DateUtils
import io.fenteno.network.AnalyticsService
import io.fenteno.network.EventDto
import io.fenteno.network.EventResponse
import io.fenteno.network.PLYAnalyticsRepository
import io.fenteno.network.PLYJsonProvider
import io.fenteno.storage.PLYEventStorage
import io.fenteno.storage.userData.PLYUserDataStorage
import java.util.HashMap
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import retrofit2.Response

/**
 * Queues events, sends them in batches from one periodic loop, and pauses that loop while the app
 * is in the background.
 */
internal object PLYEventManager : PLYCoroutineScope, DefaultLifecycleObserver {

    private val analyticsService: AnalyticsService by lazy {
        AnalyticsService(
            PLYManager.networkInterceptor,
            PLYManager.analyticsInterceptor,
            PLYManager.debugInterceptor.floconInterceptor(),
            PLYManager.debugInterceptor.chuckerInterceptor(PLYManager.requireContext()),
            PLYJsonProvider.json
        )
    }
    private val analyticsRepository : PLYAnalyticsRepository by lazy {
        PLYAnalyticsRepository(
            analyticsService
        )
    }

    /**
     * A SupervisorJob keeps one failed child coroutine from cancelling the scope, so later
     * newEvent calls and loops can still launch.
     */
    override val job: CompletableJob = SupervisorJob()

    // Get the value at initialization
    internal val eventsBatchSize: Int by lazy {
        PLYManager.storage.configuration.eventsBatchMaxSize
    }

    internal val eventStorage: PLYEventStorage by lazy {
        PLYEventStorage(PLYManager.safeContext)
    }

    internal val eventsTriggered : HashMap<String, Int> = hashMapOf()

    internal var periodicTaskJob: Job? = null

    private var consecutiveEmptyQueueCount = 0
    private const val MAX_CONSECUTIVE_EMPTY_QUEUE_COUNT = 2 // Stop tasks after 2 consecutive empty checks

    // Get the value at initialization
    internal val eventsBatchMaxInterval : Long by lazy {
        PLYManager.storage.configuration.eventsBatchMaxInterval
    }

    // Get the value at initialization
    internal val eventsBatchMinInterval : Long by lazy {
        PLYManager.storage.configuration.eventsBatchMinInterval
    }

    private const val JITTER_MIN_MS = 0L
    private const val JITTER_MAX_MS = 5000L  // 5 seconds

    init {
        // Add the observer in the main thread
        Handler(Looper.getMainLooper()).post {
            // Lifecycle observers must be added on the main thread, so this is posted to the main
            // looper.
            ProcessLifecycleOwner.get().lifecycle.addObserver(this)
        }
    }

    fun newEvent(event: PLYEvent) = launch(Dispatchers.Default) {
        if (canTriggerEvent(event)) {
            PLYLogger.internalLog("Event ${event.name} can be sent")
            Fenteno.eventListener?.onEvent(event)
            // The displays and dismissals of screens, placements and A/B tests behind the built-in attributes.
            when (event) {
                is PLYEvent.PresentationLoaded -> PLYUserDataStorage.onPresentationDisplayed(event, DateUtils.getCurrentDate())
                is PLYEvent.PresentationClosed -> PLYUserDataStorage.onPresentationClosed(event, DateUtils.getCurrentDate())
                else -> {}
            }

            // Add new event to the queue
            eventStorage.addEvent(event.toEventDto())

            // Start the periodic task if it's not already running
            startPeriodicTaskIfNeeded()
        } else {
            PLYLogger.internalLog("Event ${event.name} already sent, we should not send event")
        }
    }

    // The check and the start are one step, so two events emitted together start one loop.
    @Synchronized
    internal fun startPeriodicTaskIfNeeded() {
        // Guards against two loops draining the same queue at once.
        if (periodicTaskJob?.isActive == true) {
            return
        }

        if (eventStorage.eventsQueue.isNotEmpty()) {
            startPeriodicTasks()
        }
    }

    /**
     * Loads the stored events into the queue
     * @return true if the queue contains events after loading
     */
    internal suspend fun loadEventsInStorage(): Boolean {
        PLYLogger.d("Loading stored events")
        eventStorage.loadEvents()
        delay(3000)
        return eventStorage.eventsQueue.isNotEmpty()
    }

    /**
     * Main coroutine that periodically sends event batches with exponential backoff
     */
    internal fun startPeriodicTasks() {
        PLYLogger.internalLog("Starting periodic task to send events with exponential backoff ($eventsBatchMinInterval s, to $eventsBatchMaxInterval s)")

        periodicTaskJob = launch {
            // Reset counters on restart
            consecutiveEmptyQueueCount = 0
            var currentInterval = eventsBatchMinInterval

            while (isActive) {
                var wasSuccessful = false

                // Check if there are events to send
                if (eventStorage.eventsQueue.isNotEmpty()) {
                    consecutiveEmptyQueueCount = 0 // Reset empty queue counter
                    // A failed send does not touch the empty counter, so the loop keeps retrying
                    // with backoff while events remain.
                    wasSuccessful = sendEventsBatch(currentInterval)
                } else {
                    // An empty pass counts as unsuccessful, so the interval also grows before the
                    // second empty pass stops the loop.
                    consecutiveEmptyQueueCount++
                    PLYLogger.internalLog("No events to send, empty queue count: $consecutiveEmptyQueueCount")
                }

                // Check if we should stop attempts after multiple failed/empty attempts
                if (shouldStopTasks()) {
                    PLYLogger.internalLog("No events to send after multiple attempts, stopping periodic task")
                    // Cancels this loop from inside and clears the reference so newEvent or
                    // onStart can launch a fresh one.
                    periodicTaskJob?.cancel()
                    periodicTaskJob = null
                    return@launch
                }

                // Calculate next interval based on batch success/failure
                currentInterval = nextBackoffInterval(wasSuccessful, currentInterval, eventsBatchMinInterval, eventsBatchMaxInterval)

                // Wait for next batch interval
                delay(currentInterval * 1000)
            }
        }
    }

    /**
     * Calculates the next interval based on exponential backoff algorithm
     * - If batch was successful: reset to min interval (eventsBatchMinInterval)
     * - If batch failed: increase by factor 1.5 up to max interval (eventsBatchMaxInterval)
     */
    internal fun nextBackoffInterval(
        wasSuccessful: Boolean,
        currentInterval: Long,
        minInterval: Long,
        maxInterval: Long
    ): Long {
        return if (wasSuccessful) {
            minInterval
        } else {
            (currentInterval * 1.5).toLong().coerceAtMost(maxInterval)
        }
    }

    private fun shouldStopTasks(): Boolean {
        return consecutiveEmptyQueueCount >= MAX_CONSECUTIVE_EMPTY_QUEUE_COUNT
    }

    /**
     * Sends a batch of events from the queue
     * @return true if send was successful, false otherwise
     */
    internal suspend fun sendEventsBatch(
        currentInterval: Long = eventsBatchMinInterval,
        retryCount: Int = 0
    ) : Boolean {
        // Get the events to send
        val (backlog, eventsToSend) = synchronized(eventStorage.eventsQueue) {
            // Nothing to send
            if (eventStorage.eventsQueue.isEmpty()) return false

            val currentQueue = eventStorage.eventsQueue
            // take builds a separate list of at most eventsBatchSize events under the lock, so the
            // sent batch is fixed while the request runs.
            currentQueue to currentQueue.take(eventsBatchSize)
        }

        // Generate a random delay between MIN and MAX (expressed in milliseconds)
        val jitterDelay = (JITTER_MIN_MS..JITTER_MAX_MS).random()

        delay(jitterDelay)

        PLYLogger.internalLog("Sending batch of ${eventsToSend.size} events after ${jitterDelay} ms jitter")

        // Send data to server
        val response = PLYManager.network {
            analyticsRepository.sendEvents(eventsToSend, retryCount, backlog, currentInterval)
        }

        return handleNetworkResponse(eventsToSend, response)
    }

    internal fun handleNetworkResponse(batch: List<EventDto>, response: Response<EventResponse>): Boolean {
        return if (response.isSuccessful) {
            val body = response.body()
            PLYLogger.internalLog("Successfully sent ${batch.size} events with ${body?.unacknowledgedEventsCount} unacknowledged events.")
            // A null body yields no unacknowledged ids, so every event in the batch is removed.
            val unacknowledgedIds = body?.let { extractUnacknowledgedIds(it) } ?: emptySet()
            removeAcknowledgedEvents(batch, unacknowledgedIds)
            true
        } else {
            PLYLogger.e("Failed to send ${batch.size} events: ${response.message()}")
            // Events stay in the queue and are sent again on a later pass.
            false
        }
    }

    internal fun extractUnacknowledgedIds(body : EventResponse) : Set<String> {
        return body.unacknowledgedEvents.map { it.eventId }.toSet()
    }

    // Function to remove events from the queue
    internal fun removeAcknowledgedEvents(batch: List<EventDto>, unacknowledgedIds: Set<String>) {
        if (batch.isEmpty()) return

        // Determine which events need to be removed
        val eventsToRemove = batch.filter { it.id !in unacknowledgedIds }.toSet()

        eventStorage.removeEvents(eventsToRemove)
    }

    fun reset() {
        analyticsService.reset()
    }

    /**
     * Lifecycle management
     * - handle foreground: resume periodic task if queue is not empty
     * - handle background: stop periodic task
     */
    override fun onStart(owner: LifecycleOwner) {
        super.onStart(owner)
        PLYLogger.d("Event batch is resumed as app is in foreground")
        startPeriodicTaskIfNeeded()
    }

    override fun onStop(owner: LifecycleOwner) {
        super.onStop(owner)
        PLYLogger.d("Event batch is stopped as app is in background")
        // Queued events stay in storage, and onStart resumes sending if the queue is not empty.
        periodicTaskJob?.cancel()
        periodicTaskJob = null
    }

    // ==========================
    // == Trigger conditions
    internal fun canTriggerEvent(event: PLYEvent): Boolean {
        val maxCount = event.maxSendCount
        // A limit of zero or less blocks the event entirely. Int.MAX_VALUE means unlimited and is
        // never counted.
        if (maxCount <= 0) return false
        if (maxCount == Int.MAX_VALUE) return true

        // newEvent runs on Dispatchers.Default, so concurrent calls must not read and write the
        // count together. With maxCount 1, the first call stores 1 and passes, and later calls
        // fail.
        synchronized(eventsTriggered) {
            val sendCount = eventsTriggered[event.name] ?: 0
            if (sendCount >= maxCount) return false
            eventsTriggered[event.name] = sendCount + 1
            return true
        }
    }
}
