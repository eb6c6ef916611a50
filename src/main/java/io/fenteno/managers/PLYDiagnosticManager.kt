/*
 * Collects SDK log lines on emulators into a cache file and periodically uploads them through the
 * network layer. addLog pushes lines into an unbounded channel. While the process is started, one
 * coroutine appends those lines to a buffered file writer, and a second rotates the file every
 * minute; both hold one mutex that guards the writer and the file. Rotation renames the file to a
 * timestamped temporary file and uploads its lines in a separate coroutine. Process lifecycle
 * events drive the work: onStart starts both coroutines, and onStop cancels them and runs a final
 * rotation.
 */
package io.fenteno.managers

import android.os.Build
import android.os.Debug
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import io.fenteno.common.FontHelper
import java.io.BufferedWriter
import java.io.File
import java.io.IOException
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.coroutines.CoroutineContext

internal object PLYDiagnosticManager : CoroutineScope, DefaultLifecycleObserver {
    private val job = SupervisorJob()
    /**
     * Every launch in this object runs on the IO dispatcher under a SupervisorJob, so one failing
     * coroutine does not cancel the others or the scope.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.IO + job

    init {
        // Registration is posted to the main looper because lifecycle observers must be added on
        // the main thread, and the object can first be touched from any thread.
        Handler(Looper.getMainLooper()).post {
            ProcessLifecycleOwner.get().lifecycle.addObserver(this)
        }

        // On emulators, this waits 60000 ms and then logs which configured fonts can be found.
        launch {
            if (isRunningOnEmulator()) {
                delay(60000)
                isConfiguredFontsAvailable()
            }
        }
    }

    private val folder by lazy { File(PLYManager.requireContext().cacheDir, "fenteno") }
    private const val FILE_NAME = "sdk_logs.txt"
    private val logFile by lazy { File(folder, FILE_NAME) }
    private val mutex = Mutex()
    /**
     * It is a var because each start replaces the closed channel with a fresh one. UNLIMITED
     * capacity means trySend never fails for lack of room.
     */
    private var logChannel = Channel<String>(Channel.UNLIMITED)
    /**
     * Opened lazily by the consumer and closed by each rotation, so null means the next line opens
     * a new log file.
     */
    private var writer: BufferedWriter? = null
    private var periodicTaskJob: Job? = null
    private var channelConsumerJob: Job? = null

    fun addLog(log: String) {
        // Lines sent after stopTasks has closed the channel are dropped, because trySend fails on
        // a closed channel.
        if (!isRunningOnEmulator()) return
        logChannel.trySend(log)
    }

    private fun startPeriodicTask() {
        // Stopping first also closes the current channel, and a closed channel cannot be reopened,
        // so a new one is created.
        stopTasks()
        logChannel = Channel(Channel.UNLIMITED)
        channelConsumerJob = launch(Dispatchers.IO) {
            while (true) {
                // receiveCatching yields null once the channel is closed, which ends the loop
                // instead of throwing.
                val log = logChannel.receiveCatching().getOrNull() ?: break
                try {
                    mutex.withLock {
                        if (writer == null) {
                            folder.mkdirs()
                            writer = logFile.bufferedWriter(bufferSize = 8192)
                        }
                        writer?.let {
                            it.write(log + "\n")
                            // length() counts only bytes already on disk, so with the 8192-byte
                            // buffer a line is seen here only after the buffer is flushed. Past
                            // MAX_LOG_SIZE the file is rotated and the writer reset to null, so
                            // the next line reopens it.
                            if (logFile.length() > MAX_LOG_SIZE) {
                                rotateAndUpload()
                            }
                        }
                    }
                } catch (e: Exception) {
                }
            }
            // After the channel closes, whatever remains in the file is rotated and uploaded.
            mutex.withLock { rotateAndUpload() }
        }

        periodicTaskJob = launch(Dispatchers.IO) {
            // The catch also swallows the cancellation thrown by delay, so the loop ends through
            // this isActive check.
            while (isActive) {
                try {
                    delay(60000)
                    mutex.withLock {
                        rotateAndUpload()
                    }
                } catch (e: Exception) {
                }
            }
        }
    }

    private fun stopTasks() {
        channelConsumerJob?.cancel()
        periodicTaskJob?.cancel()
        logChannel.close()
        // The final rotation and writer close run in their own coroutine under the mutex, so they
        // wait for any write in progress.
        launch(Dispatchers.IO) {
            mutex.withLock {
                rotateAndUpload()
                writer?.let {
                    try {
                        it.close()
                    } catch (_: Exception) {
                    } finally {
                        writer = null
                    }
                }
            }
        }
    }

    private fun rotateAndUpload() {
        try {
            // Closing flushes buffered lines to disk before the rename, so the renamed file holds
            // everything written so far.
            writer?.close()
            writer = null

            val fileToUpload = File(folder, "logs_upload_${System.currentTimeMillis()}.tmp")
            // If the rename fails, the live file is deleted instead, so it never carries over past
            // one rotation.
            if (logFile.exists() && logFile.renameTo(fileToUpload)) {
                retrieveAndSendLogs(fileToUpload)
            } else if (logFile.exists()) {
                logFile.delete()
            }
        } catch (e: Exception) {
        }
    }

    /**
     * The upload runs in its own coroutine outside the mutex, so rotation does not wait on the
     * network.
     */
    private fun retrieveAndSendLogs(fileToUpload: File) = launch(Dispatchers.IO) {
        val logs = consumeLogs(fileToUpload)
        if (logs.isNotEmpty()) {
            sendLogs(logs)
        } else {
            // An empty file has nothing to send and is removed.
            fileToUpload.delete()
        }
    }

    private fun consumeLogs(file: File): List<String> {
        return try {
            // A missing or unreadable file gives an empty list, which the caller treats as nothing
            // to send.
            if (!file.exists()) return emptyList()
            file.readLines()
        } catch (_: IOException) {
            emptyList()
        }
    }

    private suspend fun sendLogs(logs: List<String>) {
        val logString = logs.joinToString("\n")

        val response = PLYManager.network {
            sendLogsResponse(logString)
        }
        if (response.isSuccessful) {
        }
    }

    private fun isConfiguredFontsAvailable() {
        runCatching {
            // This return leaves the whole function, because runCatching is inline.
            if (!PLYManager.isInitialized) {
                addLog("SDK is not initialized, skipping fonts check")
                return
            }
            val fontsInAssets = FontHelper.allFontsInAssets(
                "",
                PLYManager.requireContext()
            )
            addLog("Fonts in assets folder: $fontsInAssets")
            PLYManager
                .storage
                .configuration
                .fonts
                .forEach { font ->
                    font.name?.let { fontName ->
                        val inFonts =
                            FontHelper.findFontInAssets(
                                "",
                                fontName,
                                PLYManager.requireContext()
                            )
                        val inResource =
                            FontHelper.findFontInResources(
                                fontName,
                                PLYManager.requireContext()
                            )
                        // Order matters: a path from findFontInAssets wins, then a plain name
                        // match in the asset list, then a resource. For example, a font present in
                        // both assets and resources is reported only as found in assets.
                        when {
                            inFonts != null -> addLog("$fontName found in $inFonts")
                            fontName in fontsInAssets -> addLog("$fontName found in assets")
                            inResource != null -> addLog(
                                "$fontName found in resources as $inResource")
                            else -> addLog("$fontName not found")
                        }
                    }
                }
        }.onFailure { e ->
            addLog("isConfiguredFontsAvailable: exception occurred: ${e.message}")
        }
    }

    /**
     * Besides the test-class case, this returns false when Build.FINGERPRINT is null. With no
     * debugger attached, the result comes from the build-property checks; with a debugger
     * attached, it falls through and returns true.
     */
    fun isRunningOnEmulator(): Boolean {
        try {
            Class.forName("org.robolectric.Robolectric")
            Class.forName("io.mockk.MockK")
            // when running unit tests, the result is false
            return false
        } catch (c: ClassNotFoundException) {
            if (Build.FINGERPRINT == null) return false
            // when running on the device, we don't want to send the logs
            if (!Debug.isDebuggerConnected()) {
                return (Build.FINGERPRINT.startsWith("generic")
                        || Build.MODEL.contains("google_sdk", ignoreCase = true)
                        || Build.MODEL.contains("droid4x", ignoreCase = true)
                        || Build.MODEL.contains("emulator", ignoreCase = true)
                        || Build.MODEL.contains("android sdk built for x86", ignoreCase = true)
                        || Build.MANUFACTURER.contains("genymotion", ignoreCase = true)
                        || Build.HARDWARE in setOf("goldfish", "vbox86", "ranchu")
                        || Build.PRODUCT.lowercase(Locale.ROOT) in setOf("sdk", "google_sdk", "sdk_x86", "vbox86p")
                        || Build.BOARD.lowercase(Locale.ROOT).contains("nox")
                        || Build.BOOTLOADER.lowercase(Locale.ROOT).contains("nox")
                        || Build.HARDWARE.lowercase(Locale.ROOT).contains("nox")
                        || Build.PRODUCT.lowercase(Locale.ROOT).contains("nox") || ((Build.PRODUCT.startsWith(
                    "sdk")
                        || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic")))))
            }
        }

        return true
    }


    /**
     * Rotation threshold in bytes (20 KiB), compared against the log file's length.
     */
    private const val MAX_LOG_SIZE = 20480

    override fun onCreate(owner: LifecycleOwner) {
        super.onCreate(owner)
    }

    override fun onStart(owner: LifecycleOwner) {
        super.onStart(owner)
        // Tasks start only when the emulator check passes, while onStop stops them
        // unconditionally.
        if (isRunningOnEmulator()) startPeriodicTask()
    }

    override fun onStop(owner: LifecycleOwner) {
        super.onStop(owner)
        stopTasks()
    }

    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
    }

    override fun onPause(owner: LifecycleOwner) {
        super.onPause(owner)
    }

    override fun onDestroy(owner: LifecycleOwner) {
        super.onDestroy(owner)
    }
}
