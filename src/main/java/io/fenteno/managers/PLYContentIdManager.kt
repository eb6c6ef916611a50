/*
 * Keeps an in-memory list of content ids, keyed by store product id or by purchase token, and
 * mirrors it to a JSON file in the app's files folder. Lookups and edits lock on the object, and
 * each edit that changes the list calls save, which rewrites the whole list in a background
 * coroutine. retrieve reads the file back and adds its entries to the list, so it is how persisted
 * ids reach memory. The init block only prepares the folder and the file, and only if the SDK was
 * initialized when the object was first touched.
 */
package io.fenteno.managers

import io.fenteno.common.PLYCoroutineScope
import io.fenteno.ext.LogLevel
import io.fenteno.ext.PLYLogger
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
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.encodeToStream

object PLYContentIdManager: PLYCoroutineScope {

    /**
     * As a SupervisorJob, a failing child coroutine does not cancel it or its other children.
     */
    override val job: CompletableJob = SupervisorJob()

    /**
     * Handle of the latest write, kept so save can cancel it before starting another.
     */
    private var saveJob: Job? = null
    private const val FILE_NAME = "content_ids.json"
    /**
     * Guarded by the object's monitor in the methods below, and the same product id may appear
     * with several content ids.
     */
    internal val list: MutableList<ContentIdStorage> = mutableListOf()
    /**
     * With no context the parent is null, so the path is the relative "fenteno".
     */
    private val folder: File by lazy { File(PLYManager.safeContext?.filesDir, "fenteno") }

    @Serializable
    data class ContentIdStorage(
        @SerialName("product_id")
        val storeProductId: String? = null,
        @SerialName("content_id")
        val contentId: String,
        @SerialName("purchase_token")
        val purchaseToken: String? = null,
    )

    // Makes sure the storage folder and file exist once the SDK is initialized
    init {
        /**
         * Runs once, on first access of the object, and if PLYManager is not yet initialized
         * nothing is created and this is not retried.
         */
        launch(Dispatchers.IO) {
            if (!PLYManager.isInitialized) return@launch

            try {
                if (!folder.exists()) {
                    folder.mkdirs()
                }

                if(!hasFile()) {
                    val file = File(folder, FILE_NAME)
                    file.createNewFile()
                }
            } catch (e: Exception) {
                val message = e.message ?: "Creating $FILE_NAME in $folder failed"
                PLYLogger.log(message, e, level = LogLevel.INFO)
            }
        }
    }

    @Synchronized
    fun getForStoreProductId(productId: String): String? {
        // Returns the content id of the first matching entry, so when one product has several ids
        // the earliest in the list wins.
        return list.find { it.storeProductId == productId }?.contentId
    }

    @Synchronized
    fun getForPurchaseToken(purchaseToken: String): String? {
        return list.find { it.purchaseToken == purchaseToken }?.contentId
    }

    @Synchronized
    internal fun all(): List<ContentIdStorage> {
        return list.toList()
    }

    @Synchronized
    internal fun removeForProduct(productId: String) {
        val index = list.indexOfFirst { it.storeProductId == productId }
        if (index >= 0) {
            list.removeAt(index)
            save()
        }
    }

    @Synchronized
    internal fun removeForPurchaseToken(purchaseToken: String) {
        val index = list.indexOfFirst { it.purchaseToken == purchaseToken }
        if (index >= 0) {
            list.removeAt(index)
            save()
        }
    }

    @Synchronized
    internal fun saveForStoreProductId(productId: String, contentId: String) {
        // Skips only an exact product and content pair, so a new content id for the same product
        // adds a second entry instead of replacing the first.
        if (list.any { it.storeProductId == productId && contentId == it.contentId }) return
        list.add(
            ContentIdStorage(
                storeProductId = productId,
                contentId = contentId,
            )
        )
        save()
    }

    @Synchronized
    internal fun saveForPurchaseToken(purchaseToken: String, contentId: String) {
        // A token keeps at most one entry because older ones are removed first, for example saving
        // t1 to a and then t1 to b leaves only b.
        list.removeAll { it.purchaseToken == purchaseToken }
        list.add(
            ContentIdStorage(
                contentId = contentId,
                purchaseToken = purchaseToken,
            )
        )
        save()
    }

    internal suspend fun retrieve() {
        withContext(Dispatchers.IO) {
            val file = File(folder, FILE_NAME)
            // A missing file leaves the list unchanged.
            if (!file.exists()) return@withContext
            FileInputStream(file).use {
                readFromFile(it)
            }
        }
    }

    private fun readFromFile(input: FileInputStream?) {
        if (input == null) return

        val retrieved: List<ContentIdStorage> = try {
            val fileContents = input.readBytes().toString(Charsets.UTF_8)
            // An empty file, as init creates, is not valid JSON, so the method returns before
            // decoding and keeps the list as it is.
            if (fileContents.isEmpty()) return
            PLYJsonProvider.json.decodeFromString(ListSerializer(ContentIdStorage.serializer()), fileContents)
        } catch (t: Throwable) {
            val message = t.message ?: "Read content id failed"
            PLYLogger.internalLog(message, t, LogLevel.ERROR)
            // Unreadable content is logged and treated as no entries, so memory keeps its entries
            // and the next save overwrites the file.
            emptyList()
        }

        // Appends to whatever is already in memory instead of replacing it, and the lock covers
        // only the add, not the file read.
        synchronized(this) { list.addAll(retrieved) }
    }

    /**
     * Each call cancels the pending write so only the latest snapshot of the list is written;
     * append=false truncates, leaving only the current entries in the file. The write holds the
     * list's lock, so the list does not change while it is encoded and writes do not overlap.
     */
    internal fun save() {
        saveJob?.cancel()
        saveJob = launch(Dispatchers.IO) {
            val file = File(folder, FILE_NAME)
            synchronized(this@PLYContentIdManager) {
                FileOutputStream(file, false).use {
                    saveInFile(it)
                }
            }
        }
    }

    @OptIn(ExperimentalSerializationApi::class)
    private fun saveInFile(output: FileOutputStream) {
        try {
            PLYJsonProvider.json.encodeToStream(list, output)
        } catch (t: Throwable) {
            val message = t.message ?: "Saving content ids failed"
            PLYLogger.log(message, t, level = LogLevel.INFO)
        }
    }

    private fun hasFile(): Boolean {
        // folder.list() is null when the folder is missing or cannot be read, which counts as no
        // file.
        return folder.list()?.filterNotNull()?.contains(FILE_NAME) ?: false
    }

    internal fun close() {
        // Cancelling the scope's job also cancels any pending write started by save.
        job.cancel()
    }
}
