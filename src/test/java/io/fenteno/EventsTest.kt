/*
 * Exercises the SDK's event pipeline under Robolectric. Events emitted by
 * userDidConsumeSubscriptionContent reach an EventListener and are posted in batches to the
 * backend's /events path. Queued events are sent again after a restart, and logging follows its
 * level, recording and logcat switches. Each test builds a fresh Fenteno in setUp. tearDown closes
 * it, removes this class's queued events from the shared PLYEventManager storage and restores the
 * global log settings, since all of these outlive a single test. start() must run before any step
 * that expects a started SDK.
 */
package io.fenteno

import android.os.Looper
import android.util.Log
import androidx.lifecycle.ProcessLifecycleOwner
import io.fenteno.ext.EventListener
import io.fenteno.ext.Fenteno
import io.fenteno.ext.LogLevel
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.PLYLogging
import io.fenteno.managers.PLYDiagnosticManager
import io.fenteno.managers.PLYEventManager
import io.fenteno.network.EventDto
import io.fenteno.network.PLYJsonProvider
import io.fenteno.storage.PLYEventStorage
import java.io.File
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class EventsTest {
    /**
     * A getter, so each access reads whatever eventStorage PLYEventManager holds at that moment
     * rather than the one present when the test class was created.
     */
    private val storage get() = PLYEventManager.eventStorage
    /**
     * Every event this class queued. tearDown removes exactly these from storage, so a later test
     * never sends them.
     */
    private val added = mutableListOf<EventDto>()
    /**
     * Messages and levels heard by logger, in order of arrival. The list stays empty until the
     * logger is added with Fenteno.addLogger.
     */
    private val heard = mutableListOf<Pair<String, LogLevel>>()
    private val logger = object : PLYLogging {
        override fun log(message: String, e: Throwable?, level: LogLevel) { heard += message to level }
    }

    @Before
    fun setUp() {
        // Requests recorded by earlier tests would otherwise count in sentBatches and in every
        // request assertion.
        backend.requests.clear()
        Fenteno.Builder(RuntimeEnvironment.getApplication()).apiKey("test-key").build()
    }

    @After
    fun tearDown() {
        // close() runs first. Then queued events are removed and the logger and the global
        // settings are reset to recording off, logcat on and ERROR level, so one test's settings
        // do not reach the next.
        Fenteno.close()
        storage.removeEvents(added.toSet())
        PLYLogger.loggers.remove(logger)
        Fenteno.recordLogs = false
        Fenteno.logcatEnabled = true
        Fenteno.logLevel = LogLevel.ERROR
    }

    private fun start() {
        // A sentinel string tells "no answer yet" apart from a null answer, which means start
        // succeeded.
        var error: Any? = "none"
        Fenteno.start { error = it }
        awaitMain { error != "none" }
        assertNull(error)
    }

    /** Queues [event] as the SDK stores it, without sending it yet. */
    private fun queue(event: EventDto) = event.also { added += it; storage.addEvent(it) }

    /**
     * Each POST to /events becomes the list of its event ids, in the order of the body's events
     * array. Flattening gives every id sent, duplicates included.
     */
    private fun sentBatches(): List<List<String>> = backend.requests.filter { it.path == "/events" }
        .map { Json.parseToJsonElement(it.body).jsonObject.getValue("events").jsonArray.map { e -> e.jsonObject.getValue("id").jsonPrimitive.content } }

    /** userDidConsumeSubscriptionContent(), once its event has reached the listener. */
    private fun consume(): PLYEvent {
        // Replaces any listener set earlier and stays set afterwards. The last event delivered
        // before the wait ends is the one returned.
        var heard: PLYEvent? = null
        Fenteno.eventListener = object : EventListener {
            override fun onEvent(event: PLYEvent) { heard = event }
        }
        Fenteno.userDidConsumeSubscriptionContent()
        awaitMain { heard != null }
        return heard!!
    }

    @Test
    fun consumedContentReachesTheListenerAndTheBackendWithItsProperties() {
        start()
        // Two events emitted together while no loop runs: each event id is posted once.
        awaitMain(30_000) { PLYEventManager.periodicTaskJob == null }
        // The latch holds each listener call until both have arrived, so the two emissions
        // overlap. The 5 s timeout keeps the test from hanging if they are delivered one after the
        // other.
        val together = CountDownLatch(2)
        Fenteno.eventListener = object : EventListener {
            override fun onEvent(event: PLYEvent) { together.countDown(); together.await(5, TimeUnit.SECONDS) }
        }
        repeat(2) { Fenteno.userDidConsumeSubscriptionContent() }
        // Waits for both listener calls before consume() installs its own listener.
        together.await(5, TimeUnit.SECONDS)
        // A third event, which is why at least three ids are awaited in the sent batches below.
        val event = consume()
        assertEquals("SUBSCRIPTION_CONTENT_USED", event.name)
        assertTrue(event.properties.isSdkStarted)
        assertEquals(Fenteno.anonymousUserId, event.properties.anonymousUserId)
        // Encoded with the SDK's own Json configuration, so the comparison with what the backend
        // received is element by element.
        val properties = PLYJsonProvider.json.encodeToJsonElement(event.properties)
        awaitMain(15_000) { backend.events.any { it["name"]?.jsonPrimitive?.content == event.name && it["properties"] == properties } }
        // Waits for all three ids and for the periodic loop to stop, so the duplicate check runs
        // when no sending loop is active.
        awaitMain(30_000) { sentBatches().flatten().size >= 3 && PLYEventManager.periodicTaskJob == null }
        // distinct() equals the full list only when no id was posted twice.
        assertEquals(sentBatches().flatten().distinct(), sentBatches().flatten())
    }

    @Test
    fun anUnacknowledgedEventIsSentAgainAndAnAcknowledgedOneIsNot() {
        start()
        // Queued directly, bypassing the listener, so it goes out with whichever batch follows.
        val acknowledged = queue(PLYEvent.RestoreTapped().toEventDto())
        // The backend acknowledges only events whose properties name the same event.
        val refused = queue(acknowledged.copy(id = "refused-${acknowledged.id}", name = "OTHER"))
        consume()
        // Posted at least twice proves the refused event stayed queued after its first attempt.
        awaitMain(30_000) { sentBatches().count { refused.id in it } >= 2 }
        assertEquals(1, sentBatches().count { acknowledged.id in it })
        // Of this class's events, only the refused one is still queued.
        assertEquals(listOf(refused), storage.eventsQueue.filter { it in added })
    }

    @Test
    fun aStoredQueueIsSentOnceAfterARestart() {
        // What a previous run of the app left queued: stored by the SDK, then the process ended.
        val stored = queue(PLYEvent.RestoreTapped().toEventDto())
        // Waits until the event id is in the persisted preferences value. Clearing the in-memory
        // queue then leaves the event only in storage.
        awaitMain { storage.preferences?.getString(PLYEventStorage.KEY_EVENTS, null).orEmpty().contains(stored.id) }
        // Plays the part of a new process: the in-memory queue is emptied while the stored copy
        // stays.
        storage.eventsQueue.clear()
        start()
        // Stored events are loaded 3 s after start, on the main looper: the app's time passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        awaitMain(30_000) { backend.events.any { it["id"]?.jsonPrimitive?.content == stored.id } }
        // Once acknowledged, the event leaves the queue, and it must have been posted in exactly
        // one batch.
        awaitMain { stored !in storage.eventsQueue }
        assertEquals(1, sentBatches().count { stored.id in it })
    }

    @Test
    fun logsAreRecordedOnlyWhenAskedAndLoggersHearTheirLevelAndAbove() {
        start()
        Fenteno.addLogger(logger)
        // At WARN, the DEBUG message of consume() must reach neither the logger nor logcat.
        Fenteno.logLevel = LogLevel.WARN
        Fenteno.logcatEnabled = false
        // Taken before anything is logged. With recording off, retrieveLogs must still return the
        // same value after consume() and close().
        val recorded = Fenteno.retrieveLogs()
        consume() // logs at DEBUG
        Fenteno.close() // logs at WARN
        assertEquals(recorded, Fenteno.retrieveLogs())
        assertTrue(heard.any { it.first.startsWith("Closing Fenteno SDK") && it.second == LogLevel.WARN })
        assertTrue(heard.all { it.second >= LogLevel.WARN })

        // Second half: recording and logcat are turned on, while the level stays WARN.
        Fenteno.recordLogs = true
        Fenteno.logcatEnabled = true
        consume()
        Fenteno.close()
        val logs = Fenteno.retrieveLogs()
        // The DEBUG line is recorded although it is below logLevel. Recording keeps every level,
        // while logcat and loggers stay filtered, as the checks below show.
        assertTrue(logs.contains("DEBUG: Event SUBSCRIPTION_CONTENT_USED can be sent"))
        assertTrue(logs.any { it.startsWith("WARN: Closing Fenteno SDK") })
        // ShadowLog captures android.util.Log calls under the Fenteno tag. The closing message
        // appears exactly once, from the second close, because logcat was off during the first.
        val logcat = ShadowLog.getLogsForTag("Fenteno")
        assertEquals(listOf(Log.WARN), logcat.filter { it.msg.startsWith("Closing Fenteno SDK") }.map { it.type })
        assertTrue(logcat.all { it.type >= Log.WARN })
        assertTrue(heard.all { it.second >= LogLevel.WARN })
    }

    @Test
    fun diagnosticLogsReachTheBackendWhenAnEmulatorAppGoesToTheBackground() {
        start()
        // Set before onStart, so the diagnostic manager's checks see this fingerprint.
        ShadowBuild.setFingerprint("generic/sdk_gphone_x86_64/emu64x:15")
        val app = ProcessLifecycleOwner.get()
        // onStart and onStop are called directly with the process lifecycle owner instead of
        // driving the real lifecycle.
        PLYDiagnosticManager.onStart(app)
        Fenteno.close() // logs "Closing Fenteno SDK"
        // The log file must exist in the cache directory before onStop. After onStop, its content
        // is expected in backend.logs.
        awaitMain { File(RuntimeEnvironment.getApplication().cacheDir, "fenteno/sdk_logs.txt").exists() }
        PLYDiagnosticManager.onStop(app)
        awaitMain { backend.logs.any { it.contains("WARN: Closing Fenteno SDK") } }
    }
}
