/*
 * Keeps the user's purchased plans in memory and persists them as a JSON list of vendor ids in a
 * file under the app's files directory. set replaces the in-memory list and calls save, which
 * writes a snapshot on an IO coroutine in this object's own scope. load reads the file back and
 * resolves each id to a plan. The init block creates the folder and file once, but only if the
 * manager is already initialized. close cancels this object's job.
 */
package io.fenteno.storage

import io.fenteno.common.PLYCoroutineScope
import io.fenteno.common.fentenoScope
import io.fenteno.ext.LogLevel
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.Fenteno
import io.fenteno.managers.PLYManager
import io.fenteno.models.PLYPlan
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
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.encodeToStream

object PLYPurchasesStorage : PLYCoroutineScope {

    override val job: CompletableJob = SupervisorJob()

    private var saveJob: Job? = null

    private const val FILE_NAME = "user_purchases.json"

    /**
     * Shared state guarded by this object's monitor in set and in the save path. readFromFile
     * appends to it without clearing, so repeated loads add the same plans again.
     */
    internal val purchases = mutableListOf<PLYPlan>()

    private val folder: File by lazy {
        // Resolved lazily on first use. With a null context the parent is null, and java.io.File
        // then treats "fenteno" as a relative path.
        File(PLYManager.safeContext?.filesDir, "fenteno")
    }

    private var fileRead = false

    init {
        // Make sure the storage folder and file exist once the SDK is initialized
        fentenoScope.launch(Dispatchers.IO) {
            if (!PLYManager.isInitialized) return@launch
            try {
                if (!folder.exists()) {
                    folder.mkdirs()
                }
                if (!hasFile()) {
                    File(folder, FILE_NAME).createNewFile()
                }
            } catch (t: Throwable) {
                PLYLogger.log(t.message ?: "Creating $FILE_NAME in $folder failed", e = t, level = LogLevel.INFO)
            }
        }
    }

    /**
     * Returns a copy, so callers see a snapshot and cannot mutate the stored list.
     */
    internal fun purchases() = purchases.toList()

    @Synchronized
    fun set(new: List<PLYPlan>) {
        purchases.clear()
        purchases.addAll(new)
        save()
    }

    internal suspend fun load() {
        withContext(Dispatchers.IO) {
            if (!hasFile()) return@withContext
            FileInputStream(File(folder, FILE_NAME)).use { readFromFile(it) }
        }
    }

    @Suppress("BlockingMethodInNonBlockingContext")
    private suspend fun readFromFile(inputStream: FileInputStream?) {
        if (inputStream == null) return

        val purchaseKeys: List<String> = try {
            val content = String(inputStream.readBytes(), Charsets.UTF_8)
            PLYJsonProvider.json.decodeFromString(ListSerializer(String.serializer()), content)
        } catch (t: Throwable) {
            PLYLogger.internalLog(t.message ?: "Read purchases from storage failed", e = t, level = LogLevel.ERROR)
            // Any read or decode failure falls back to an empty list, so nothing is added.
            emptyList()
        }

        // Stored entries are vendor ids, resolved back to plans
        purchases.addAll(purchaseKeys.mapNotNull { Fenteno.plan(it) })
    }

    internal fun save() {
        // Cancels any pending write so only the latest snapshot reaches disk; opening the
        // FileOutputStream truncates the file before writing, under the lock, so writes do not overlap.
        saveJob?.cancel()
        saveJob = launch(Dispatchers.IO) {
            // Locks the same monitor as set, so a write never runs while set is replacing the
            // list.
            synchronized(this@PLYPurchasesStorage) { FileOutputStream(File(folder, FILE_NAME)).use { saveInFile(it) } }
        }
    }

    @Synchronized
    @OptIn(ExperimentalSerializationApi::class)
    @Suppress("BlockingMethodInNonBlockingContext")
    private fun saveInFile(outputStream: FileOutputStream) {

        try {
            // Plans without a vendorId are skipped. On load, ids that Fenteno.plan cannot resolve
            // are dropped, so such entries do not survive a round trip.
            PLYJsonProvider.json.encodeToStream(
                ListSerializer(String.serializer()),
                purchases.mapNotNull { it.vendorId },
                outputStream
            )
        } catch (t: Throwable) {
            PLYLogger.internalLog(t.message ?: "Saving user purchases failed", e = t, level = LogLevel.ERROR)
        }
    }

    /**
     * list() returns null when the folder is missing or is not a directory, which yields false.
     */
    private fun hasFile(): Boolean = folder.list()?.filterNotNull()?.contains(FILE_NAME) ?: false

    internal fun close() {
        job.cancel()
    }
}
