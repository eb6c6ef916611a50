/*
 * Keeps the user's active and expired subscription lists in one in-memory holder and mirrors that
 * holder to a JSON file in the app's files folder. Every read and write of the lists synchronizes
 * on the holder itself. loadUserSubscriptions fills the holder from disk on the IO dispatcher.
 * Each setter replaces one list, passes it to PLYSessionManager, schedules a background save, and
 * then sets or clears PLYManager.storage.lastCallSubscription. The getters hand out copies.
 */
package io.fenteno.storage.userSubscriptions

import io.fenteno.common.PLYCoroutineScope
import io.fenteno.ext.PLYEnvironment
import io.fenteno.ext.PLYLogger
import io.fenteno.internal.util.DateUtils
import io.fenteno.managers.PLYManager
import io.fenteno.managers.PLYSessionManager
import io.fenteno.models.PLYSubscriptionData
import io.fenteno.network.PLYJsonProvider

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object PLYUserSubscriptionsStorage: PLYCoroutineScope {

    /**
     * A SupervisorJob keeps one failed child coroutine from cancelling the scope's other children.
     */
    override val job = SupervisorJob()
    /**
     * Each new save cancels this one. A save that has not started yet is dropped, but a blocking
     * write already in progress runs to its end.
     */
    private var saveJob: Job? = null

    private const val FILE_NAME = "user_subscriptions_storage.json"

    /**
     * Lazy caches the first result: if no context exists then, the path stays relative as
     * "fenteno".
     */
    private val folder by lazy {
        File(PLYManager.safeContext?.filesDir, "fenteno")
    }


    /**
     * This holder is never reassigned in this code, and the getters, setters, load and save all
     * rely on locking this same instance.
     */
    private var userSubscriptions: PLYUserSubscriptions = PLYUserSubscriptions()


    suspend fun loadUserSubscriptions() {
        withContext(Dispatchers.IO) {
            loadUserSubscriptionsWork()
        }
    }

    private fun save() {
        saveJob?.cancel()
        saveJob = launch(Dispatchers.IO) {
            saveWork()
        }
    }

    /**
     * Fills the current holder in place (it is the lock object). A missing or undecodable file
     * leaves the lists unchanged.
     */
    private fun loadUserSubscriptionsWork() {
        val file = File(folder, FILE_NAME)
        if (!file.exists()) return
        try {
            val stored = PLYJsonProvider.json.decodeFromString(PLYUserSubscriptions.serializer(), file.readText())
            synchronized(userSubscriptions) {
                userSubscriptions.activeSubscriptions.apply { clear(); addAll(stored.activeSubscriptions) }
                userSubscriptions.expiredSubscriptions.apply { clear(); addAll(stored.expiredSubscriptions) }
            }
        } catch (t: Throwable) {
            PLYLogger.e("Failed to load user subscriptions", t)
        }
    }

    private fun saveWork() {
        try {
            // One write at a time, each of the state it finds: two writes running together would
            // interleave in the file.
            synchronized(folder) {
                val content = synchronized(userSubscriptions) {
                    PLYJsonProvider.json.encodeToString(PLYUserSubscriptions.serializer(), userSubscriptions)
                }
                folder.mkdirs()
                File(folder, FILE_NAME).writeText(content)
            }
        } catch (t: Throwable) {
            PLYLogger.e("Failed to save user subscriptions", t)
        }
    }

    fun close() {
        job.cancel()
    }

    /**
     * The list is copied under the lock, so callers can iterate it while setters keep changing the
     * holder.
     */
    fun getActiveSubscriptions(): List<PLYSubscriptionData> {
        return synchronized(userSubscriptions) {
            userSubscriptions.activeSubscriptions.toList()
        }
    }

    fun getExpiredSubscriptions(): List<PLYSubscriptionData> {
        return synchronized(userSubscriptions) {
            userSubscriptions.expiredSubscriptions.toList()
        }
    }

    fun setActiveSubscriptions(subscriptions: List<PLYSubscriptionData>) {
        synchronized(userSubscriptions) {
            userSubscriptions.activeSubscriptions.clear()
            userSubscriptions.activeSubscriptions.addAll(subscriptions)

            // This runs while the lock is still held, so no other setter can slip in between the
            // local change and the session update.
            PLYSessionManager.updateActiveSubscriptionsStorage(subscriptions)

            // The save runs later on IO and takes the same lock, so it writes whatever state
            // exists at that moment, which may include later changes.
            save()


            // For a list with one SANDBOX entry and two others, the timestamp is cleared. An empty
            // list makes any() false, so the current date is stored.
            if (subscriptions.any { it.data.environment == PLYEnvironment.SANDBOX }) {
                PLYManager.storage.lastCallSubscription = null
            } else {
                DateUtils.getCurrentDate().let {
                    PLYManager.storage.lastCallSubscription = it
                }
            }
        }
    }

    fun setExpiredSubscriptions(subscriptions: List<PLYSubscriptionData>) {
        synchronized(userSubscriptions) {
            userSubscriptions.expiredSubscriptions.clear()
            userSubscriptions.expiredSubscriptions.addAll(subscriptions)

            PLYSessionManager.updateExpiredSubscriptionsStorage(subscriptions)

            save()

            // This follows the same rule as the active setter, so whichever setter runs last
            // decides the stored value.
            if (subscriptions.any { it.data.environment == PLYEnvironment.SANDBOX }) {
                PLYManager.storage.lastCallSubscription = null
            } else {
                DateUtils.getCurrentDate().let {
                    PLYManager.storage.lastCallSubscription = it
                }
            }
        }
    }
}
