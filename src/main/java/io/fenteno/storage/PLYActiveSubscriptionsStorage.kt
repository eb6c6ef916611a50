/*
 * Keeps the user's active subscriptions in memory and mirrors them to a JSON file in a "fenteno"
 * folder under the app's files directory. set() replaces the list, passes it to the session
 * manager, schedules a background save and records when subscriptions were last fetched, unless an
 * entry is sandbox. load() reads the file on the IO dispatcher and replaces the list only when the
 * JSON decodes. The init block creates the folder and an empty file once the manager is
 * initialised. Saves and set() share this object's monitor, so encoding never runs while set()
 * swaps the list.
 */
package io.fenteno.storage

import io.fenteno.common.PLYCoroutineScope
import io.fenteno.common.fentenoScope
import io.fenteno.ext.LogLevel
import io.fenteno.ext.PLYEnvironment
import io.fenteno.ext.PLYLogger
import io.fenteno.internal.util.DateUtils
import io.fenteno.managers.PLYManager
import io.fenteno.managers.PLYSessionManager
import io.fenteno.models.PLYSubscriptionData
import io.fenteno.network.PLYJsonProvider
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.encodeToStream

object PLYActiveSubscriptionsStorage : PLYCoroutineScope {
    /**
     * A SupervisorJob keeps one failed save from cancelling the scope's other children; close()
     * cancels it and with it any pending save.
     */
    override val job: CompletableJob = SupervisorJob()

    private const val FILE_NAME = "user_active_subscriptions.json"

    private var activeSubscriptions: MutableList<PLYSubscriptionData> = mutableListOf()

    private var saveJob: Job? = null

    /**
     * Resolved once on first access. With no context at that moment, the parent is null and the
     * path stays the relative "fenteno".
     */
    private val folder by lazy {
        File(PLYManager.safeContext?.filesDir, "fenteno")
    }

    /**
     * Returns a copy, so callers never iterate the live list while set() or load() replaces it.
     */
    internal fun subscriptions(): List<PLYSubscriptionData> {
        return activeSubscriptions.toList()
    }

    @Synchronized
    fun set(new: List<PLYSubscriptionData>) {
        this.activeSubscriptions.clear()
        // Stores a fresh copy of new, so later changes to the caller's list do not reach the
        // stored state or the file.
        this.activeSubscriptions = mutableListOf<PLYSubscriptionData>().also { it.addAll(new) }
        PLYSessionManager.updateActiveSubscriptionsStorage(new)
        save()

        // Example: three entries with one SANDBOX clear lastCallSubscription to null; an empty
        // list or all non-sandbox entries store the current date.
        if(new.any { it.data.environment == PLYEnvironment.SANDBOX }) {
            PLYManager.storage.lastCallSubscription = null
        } else {
            PLYManager.storage.lastCallSubscription = DateUtils.getCurrentDate()
        }
    }

    internal suspend fun load() {
        withContext(Dispatchers.IO) {
            // A missing file is treated as nothing cached, and the in-memory list is left as it
            // is.
            if ((!hasFile())) {
                return@withContext
            }

            if(!fileRead) {
                try {
                    FileInputStream(
                        File(
                            folder,
                            FILE_NAME
                        )
                    ).use {
                        readFromFile(it)
                        fileRead = true
                    }
                    fileRead = false
                } catch(ex: Throwable) {
                    ex.message?.let { message ->
                        PLYLogger.e(message, ex)
                    }
                }
            }
        }
    }

    private var fileRead = false

    /**
     * A blank file, as created by init, returns early; undecodable JSON is logged and yields null.
     * In both cases the list is kept, and only a successful decode replaces it.
     */
    private suspend fun readFromFile(stream: FileInputStream?) {
        if (stream == null) return

        val fileSubscriptions = try {
            val json = stream.readBytes().toString(Charsets.UTF_8)
            if (json.isBlank()) return

            PLYJsonProvider.json.decodeFromString(
                ListSerializer(PLYSubscriptionData.serializer()),
                json
            )
        } catch (t: Throwable) {
            PLYLogger.e("Error retrieving user active subscriptions from cache", t)
            null
        }

        fileSubscriptions?.let { subs ->
            activeSubscriptions = mutableListOf()
            activeSubscriptions.addAll(subs.map { it })
        }
    }

    internal fun save() {
        // Cancelling drops an earlier save that has not started yet. A write already running is
        // not interrupted; the lock serialises the writes and keeps set() out while encoding.
        saveJob?.cancel()
        saveJob = launch(Dispatchers.IO) {
            try {
                synchronized(this@PLYActiveSubscriptionsStorage) {
                    FileOutputStream(File(folder, FILE_NAME)).use {
                        saveInFile(it)
                    }
                }
            } catch (t: Throwable) {
                PLYLogger.internalLog(t.message ?: "Saving user active subscriptions failed", t, LogLevel.ERROR)
            }
        }
    }

    /**
     * The monitor is reentrant, so this works when called from inside save's synchronized block.
     * Encoding errors are logged here, so save's own catch only sees failures opening or closing
     * the file.
     */
    @Synchronized
    private fun saveInFile(stream: FileOutputStream) {
        try {
            PLYJsonProvider.json.encodeToStream(activeSubscriptions, stream)
        } catch (t: Throwable) {
            val message = t.message ?: "Saving user active subscriptions failed"
            PLYLogger.internalLog(message, t, LogLevel.ERROR)
        }
    }

    /**
     * list() returns null when the folder does not exist or is not a directory, which counts as no
     * file.
     */
    private fun hasFile() = folder.list()?.filterNotNull()?.contains(FILE_NAME) ?: false

    internal fun close() {
        job.cancel()
    }

    /**
     * Runs on first access to the object; if the manager is not initialised yet, nothing is
     * created and a later load() finds no file.
     */
    init {
        fentenoScope.launch(Dispatchers.IO) {
            if(!PLYManager.isInitialized) {
                return@launch
            }
            try {
                // Failures here are only logged at INFO, leaving load() to treat the cache as
                // absent.
                if (!folder.exists()) folder.mkdirs()
                if (!hasFile()) File(folder, FILE_NAME).createNewFile()
            } catch (t: Throwable) {
                val baseMessage = "Creating $FILE_NAME in $folder failed"
                t.message?.let { message ->
                    PLYLogger.log(message, t, LogLevel.INFO)
                } ?: run {
                    PLYLogger.log(baseMessage, t, LogLevel.INFO)
                }
            }
        }
    }
}
