package io.fenteno.managers

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import io.fenteno.ext.Fenteno
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.PLYPresentationAction
import io.fenteno.ext.presentation.PLYPresentationBase
import io.fenteno.internal.util.DateUtils
import io.fenteno.models.PLYSubscriptionData
import io.fenteno.models.privacy.BuiltInAttribute
import io.fenteno.storage.PLYSessionStorage
import java.util.Calendar
import java.util.Date
import java.util.UUID

/**
 * Tracks the app sessions (a session starts each time the app comes to the foreground), the
 * presentations of the current session, and the built-in attributes kept in PLYSessionStorage.
 */
internal object PLYSessionManager : DefaultLifecycleObserver {

    private val sessionStorage: PLYSessionStorage by lazy {
        PLYSessionStorage(PLYManager.safeContext, PLYManager.privacyManager)
    }

    /** When the presentation on screen was displayed; null when none is. */
    var displayedStartedAt: Date? = null

    var lastDisplayedPresentation: PLYPresentationBase.Loaded? = null

    /** The presentation on which the user last started a purchase. */
    var lastPurchasedActionPresentation: PLYPresentationBase.Loaded? = null
        private set

    /** Id of the current app session; null while the app is in the background. */
    @Volatile
    var sessionId: String? = null
        private set

    @Volatile
    private var applicationVisible = false

    @Volatile
    private var registered = false

    var debugModeEnabled: Boolean
        get() = sessionStorage.debugModeEnabled
        set(value) {
            sessionStorage.debugModeEnabled = value
        }

    val numberOfAppSessions: Int
        get() = sessionStorage.numberOfAppSessions

    /** Creates the session storage. */
    fun wire() {
        sessionStorage
    }

    /** Follows the app's foreground and background; registering twice has no effect. */
    fun register() {
        if (registered) return
        registered = true
        // Lifecycle observers must be added on the main thread.
        Handler(Looper.getMainLooper()).post {
            ProcessLifecycleOwner.get().lifecycle.addObserver(this)
        }
    }

    /** Starts the SDK when a presentation view shows up in an app that built but did not start it. */
    fun startSDK() {
        if (PLYManager.isInitialized && !PLYManager.isConfigured) Fenteno.start()
    }

    /** An action on a presentation needs a session, even before the lifecycle callback came. */
    fun willExecuteAction(action: PLYPresentationAction) {
        PLYLogger.internalLog("Will execute action ${action.name}")
        if (sessionId == null) startSession()
    }

    fun isApplicationVisible(): Boolean = applicationVisible

    fun updateLastPurchasedActionPresentation() {
        lastPurchasedActionPresentation = lastDisplayedPresentation
    }

    fun setHasExpiredSubscription(value: Boolean) {
        sessionStorage.hasExpiredSubscription = value
    }

    fun setHasNonConsumable(value: Boolean) {
        sessionStorage.hasNonConsumable = value
    }

    fun sessionStorageToMap(): Map<String, Any> = sessionStorage.toMap()

    fun updateActiveSubscriptionsStorage(subscriptions: List<PLYSubscriptionData>) {
        sessionStorage.updateActiveSubscriptions(subscriptions)
    }

    fun updateExpiredSubscriptionsStorage(subscriptions: List<PLYSubscriptionData>) {
        sessionStorage.updateExpiredSubscriptions(subscriptions)
    }

    /** Clears the stored subscription attributes. */
    fun clearStorage() {
        sessionStorage.clearSubscriptionsStorage()
    }

    fun clearAll() {
        sessionStorage.clearAll()
    }

    fun clearForPrivacy(attributes: List<BuiltInAttribute>) {
        sessionStorage.clearForPrivacy(attributes)
    }

    override fun onStart(owner: LifecycleOwner) {
        super.onStart(owner)
        applicationVisible = true
        startSession()
    }

    override fun onStop(owner: LifecycleOwner) {
        super.onStop(owner)
        applicationVisible = false
        sessionId = null
    }

    /**
     * Counts a new session. Consecutive days grow when the previous session was on the day before,
     * stay on the same day, and restart at 1 after a gap.
     */
    @Synchronized
    private fun startSession() {
        sessionId = UUID.randomUUID().toString()
        val now = Date()
        val previous = sessionStorage.currentSessionAt?.let { DateUtils.toDate(it) }
        sessionStorage.lastAppSessionAt = sessionStorage.currentSessionAt
        sessionStorage.currentSessionAt = DateUtils.toISO8601(now)
        sessionStorage.numberOfAppSessions += 1
        if (previous != null) {
            sessionStorage.consecutiveDaysOpened = when (daysBetween(previous, now)) {
                0 -> sessionStorage.consecutiveDaysOpened
                1 -> sessionStorage.consecutiveDaysOpened + 1
                else -> 1
            }
        }
    }

    private fun daysBetween(from: Date, to: Date): Int {
        fun dayStart(date: Date) = Calendar.getInstance().apply {
            time = date
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }.timeInMillis
        return Math.round((dayStart(to) - dayStart(from)) / 86_400_000.0).toInt()
    }
}
