package io.fenteno.ext

import android.util.Log
import io.fenteno.managers.PLYDiagnosticManager
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Severity of a log message, from the least to the most severe.
 */
enum class LogLevel {
    DEBUG,
    INFO,
    WARN,
    ERROR,
}

/**
 * The SDK's logger. A message reaches logcat (when [Fenteno.logcatEnabled]) and the app's
 * [loggers] when its level is at least [Fenteno.logLevel]. With [Fenteno.recordLogs], every
 * message is also kept in [logs] for [Fenteno.retrieveLogs], and every message goes to the
 * diagnostic log (PLYDiagnosticManager), which keeps it only on an emulator.
 */
object PLYLogger {

    private const val TAG = "Fenteno"

    /** Outgoing loggers added with [Fenteno.addLogger]. */
    val loggers: MutableList<PLYLogging> = CopyOnWriteArrayList()

    /** Messages recorded while [Fenteno.recordLogs] is on. */
    val logs: ConcurrentLinkedQueue<String> = ConcurrentLinkedQueue()

    fun d(message: String, e: Throwable? = null) = log(message, e, LogLevel.DEBUG)

    fun i(message: String, e: Throwable? = null) = log(message, e, LogLevel.INFO)

    fun w(message: String, e: Throwable? = null) = log(message, e, LogLevel.WARN)

    fun e(message: String, e: Throwable? = null) = log(message, e, LogLevel.ERROR)

    /**
     * Traces of the SDK's inner workings, at DEBUG unless told otherwise.
     */
    fun internalLog(message: String, e: Throwable? = null, level: LogLevel = LogLevel.DEBUG) =
        log(message, e, level)

    fun log(message: String, e: Throwable? = null, level: LogLevel = LogLevel.ERROR) {
        PLYDiagnosticManager.addLog("${level.name}: $message")
        if (Fenteno.recordLogs) {
            logs.add("${level.name}: $message" + (e?.let { " (${it.message})" } ?: ""))
        }
        if (level < Fenteno.logLevel) return
        if (Fenteno.logcatEnabled) {
            when (level) {
                LogLevel.DEBUG -> Log.d(TAG, message, e)
                LogLevel.INFO -> Log.i(TAG, message, e)
                LogLevel.WARN -> Log.w(TAG, message, e)
                LogLevel.ERROR -> Log.e(TAG, message, e)
            }
        }
        loggers.forEach { it.log(message, e, level) }
    }
}

/**
 * Logs this message at [logLevel] with a pointer to the documentation at [url].
 */
fun String.toLog(url: String, logLevel: LogLevel) = toLog(this, url, logLevel)

@JvmName("toLogMessage")
fun toLog(message: String, url: String, logLevel: LogLevel) {
    PLYLogger.log("$message See $url", level = logLevel)
}
