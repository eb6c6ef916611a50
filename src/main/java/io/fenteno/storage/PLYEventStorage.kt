/*
 * Holds a bounded queue of pending events in memory and persists the whole queue as a JSON list in
 * private SharedPreferences. addEvent and removeEvents change the queue under its lock and then
 * launch an IO save; loadEvents replaces the queue from the stored JSON and sets eventsLoaded.
 * With a null context the preferences are null, so nothing is stored or read, but the in-memory
 * queue still works.
 */
package io.fenteno.storage

import android.content.Context
import android.content.SharedPreferences
import io.fenteno.common.fentenoScope
import io.fenteno.ext.PLYLogger
import io.fenteno.managers.PLYManager
import io.fenteno.network.EventDto
import java.util.LinkedList
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class PLYEventStorage(private val context: Context?) {

    val eventsQueue = ConcurrentLinkedQueue<EventDto>()
    var eventsLoaded = false

    val preferences: SharedPreferences?
        get() = context?.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    fun addEvent(
        event: EventDto,
        asFirst: Boolean = false
    ) {
        synchronized(eventsQueue) {
            if (asFirst) {
                // ConcurrentLinkedQueue cannot insert at the head, so the queue is rebuilt through
                // a LinkedList. With a limit of 50 and 50 queued, the head is dropped and the new
                // event goes in front, keeping 50.
                val tempQueue =
                    LinkedList(eventsQueue)  // Create a new LinkedList from the current queue
                if (tempQueue.size >= MAX_QUEUE_SIZE) {
                    tempQueue.poll()  // Remove the oldest element if at capacity
                }
                tempQueue.addFirst(event)  // Add the new event at the beginning
                eventsQueue.clear()
                eventsQueue.addAll(tempQueue)
            } else {
                if (eventsQueue.size >= MAX_QUEUE_SIZE) {
                    eventsQueue.poll()  // Remove the oldest element if at capacity
                }
                eventsQueue.add(event)  // Add the new event at the end
            }
            // The save is launched, not awaited, and takes its snapshot later on the IO
            // dispatcher, so it may already include changes made after this call.
            saveEvents()
        }
    }

    fun removeEvents(events: Set<EventDto>) {
        synchronized(eventsQueue) {
            // Matching uses EventDto equality; events not in the queue are ignored.
            eventsQueue.removeAll(events)
            saveEvents()
        }
    }

    private fun saveEvents() = fentenoScope.launch(Dispatchers.IO) {
        synchronized(this@PLYEventStorage) {
            val jsonString = Json.encodeToString<List<EventDto?>>(eventsQueue.toList())
            val editor = preferences?.edit()
            editor?.putString(KEY_EVENTS, jsonString)
            editor?.apply()
        }
    }

    suspend fun loadEvents() {
        withContext(Dispatchers.IO) {
            synchronized(this@PLYEventStorage) {
                preferences?.getString(KEY_EVENTS, null)?.let { json ->
                    try {
                        val events = Json.decodeFromString<List<EventDto>>(json)
                        eventsQueue.apply {
                            clear()
                            addAll(events)
                        }
                    } catch (e: Exception) {
                        PLYLogger.e("Error decoding JSON: ${e.message}", e)
                    }
                }

                // Set even when nothing is stored or decoding fails, so it marks that loading
                // finished, not that events were restored.
                eventsLoaded = true
            }
        }
    }

    companion object {
        const val PREFERENCES_NAME = "io.fenteno.preferences.events"
        const val KEY_EVENTS = "events"
        /**
         * Computed once when the companion is first initialised, for example a batch size of 20
         * gives 200; later configuration changes do not alter it.
         */
        val MAX_QUEUE_SIZE: Int = PLYManager.storage.configuration.eventsBatchMaxSize * 10
    }
}
