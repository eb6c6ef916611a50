/*
 * Keeps a singleton back-stack of loaded flow presentations. update pushes a step and marks the
 * flow running, popLastStep and popSteps unwind it, and stop reports the close outcome and clears
 * everything. Load results reach a one-shot callback and a deferred, each taken and cleared under
 * the object's lock so only one notifier gets a given waiter. saveState and restoreState move the
 * queue, session id and flow markers through a Bundle, keeping at most the newest 20 steps and
 * counting the dropped ones so back navigation can still use them up.
 */
package io.fenteno.views.flows

import android.os.Bundle
import androidx.annotation.MainThread
import io.fenteno.ext.LogLevel
import io.fenteno.ext.PLYCustomScreenProvider
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.presentation.PLYPresentationBase
import io.fenteno.ext.presentation.PLYPresentationOutcome
import io.fenteno.internal.presentation.models.CloseSource
import io.fenteno.managers.PLYEventManager
import io.fenteno.managers.PLYPresentationManager
import io.fenteno.managers.PLYSessionManager
import io.fenteno.models.Flow
import io.fenteno.models.PLYError
import io.fenteno.storage.PresentationRegistry
import io.fenteno.views.presentation.PLYPresentationViewController
import kotlinx.coroutines.CompletableDeferred
import java.util.Collections
import java.util.UUID

internal object PLYFlowManager {

    private const val KEY_QUEUE = "ply_flow_queue"
    private const val KEY_SESSION_ID = "ply_flow_session_id"
    private const val KEY_IS_RUNNING = "ply_flow_is_running"
    private const val KEY_CURRENT_FLOW = "ply_flow_current_flow"
    private const val KEY_CURRENT_DISPLAYED_FLOW = "ply_flow_current_displayed_flow"
    private const val KEY_TRUNCATED_STEPS = "ply_flow_truncated_steps"
    private const val KEY_TRANSITION_TYPE = "ply_flow_transition_type"
    private const val KEY_FROM_ACTION_ID = "ply_flow_from_action_id"

    private const val MAX_PERSISTED_STEPS = 20
    /**
     * Cap on how many queue steps saveState writes; older steps are only counted in the truncated
     * step count.
     */
    private const val MAX_CACHED_FLOW_STEPS = 20

    /**
     * Back-stack of flow steps; the last element is the current step, and the queue property
     * exposes it read-only.
     */
    private val _queue = mutableListOf<PLYPresentationBase.Loaded>()
    private var currentFlow: Flow? = null
    var sessionId: UUID? = null
    /**
     * Steps that were cut from the front of the queue on save; popLastStep spends these one at a
     * time once the queue is empty.
     */
    private var truncatedStepCount = 0

    val queue: List<PLYPresentationBase.Loaded>
        get() = Collections.unmodifiableList(_queue)

    internal var currentDisplayedFlow: Flow? = null
    internal var closeCallback: ((PLYPresentationOutcome) -> Unit)? = null
    internal var presentedCallback: ((PLYPresentationBase.Loaded?, PLYError?) -> Unit)? =
        null
    var transitionType: String? = null
    var fromActionId: String? = null

    /**
     * Null while paused or stopped, even though currentFlow keeps its last value.
     */
    val runningFlow: Flow?
        get() = if (isRunning) currentFlow else null

    var isRunning: Boolean = false
    private var isPaused: Boolean = false

    /**
     * The getter is synchronized and the setter is private, so replacement goes through
     * setPresentationDeferred or the notify methods, which hold the same lock.
     */
    @get:Synchronized
    var presentationLoadedDeferred: CompletableDeferred<PLYPresentationBase.Loaded>? = null
        private set

    internal var customScreenProvider: PLYCustomScreenProvider? = null

    /**
     * A presentation without a flow only pauses the manager, leaving the queue and currentFlow as
     * they were. A flow step becomes current and starts or resumes the running state.
     */
    @MainThread
    fun update(presentation: PLYPresentationBase.Loaded, addToQueue: Boolean = true) {
        PLYLogger.internalLog("Updating flowManager with presentation: ${presentation.screenId}, flow: ${presentation.flow}")

        if (presentation.flow == null) {
            // Not a flow, just pause it
            pause()
            return
        }

        currentFlow = presentation.flow
        // Pop methods pass false to re-activate the step already at the end of the queue without
        // adding it twice.
        if (addToQueue)
            _queue.add(presentation)

        if (!isRunning) {
            PLYLogger.internalLog("Flow was not running, starting flow...")
            isRunning = true
            isPaused = false
            // The session id survives pause and resume and is cleared only by stop, so a flow
            // resumed after a non-flow screen keeps the same id.
            if (sessionId == null) {
                sessionId = UUID.randomUUID()
            }
        }

        // This is called on every update, including resumes and pops, not only when the flow first
        // starts.
        PLYPresentationManager.sessionStarted(presentation)

        PLYLogger.internalLog("Flow presentations queue (${queue.size}): ${queue.joinToString { it.screenId.toString() } }")
    }

    @Synchronized
    fun setPresentationDeferred(deferred: CompletableDeferred<PLYPresentationBase.Loaded>) {
        presentationLoadedDeferred?.cancel()
        presentationLoadedDeferred = deferred
    }

    @Synchronized
    fun cancelPresentationDeferred() {
        presentationLoadedDeferred?.cancel()
        presentationLoadedDeferred = null
    }

    /**
     * Both waiters are snapshotted and cleared under the lock, then invoked outside it, so a
     * callback that re-registers cannot deadlock or be consumed twice.
     */
    fun notifyPresentationLoaded(presentation: PLYPresentationBase.Loaded?) {
        PLYLogger.internalLog("Presentation loaded: ${presentation?.screenId}")
        val cb: ((PLYPresentationBase.Loaded?, PLYError?) -> Unit)?
        val deferred: CompletableDeferred<PLYPresentationBase.Loaded>?
        synchronized(this) {
            cb = presentedCallback
            presentedCallback = null
            deferred = presentationLoadedDeferred
            presentationLoadedDeferred = null
        }
        cb?.invoke(presentation, null)
        // Without a presentation the deferred is cancelled, so no waiter hangs on it.
        presentation?.let { deferred?.complete(it) } ?: deferred?.cancel()
    }

    fun notifyPresentationLoadFailed(error: Throwable) {
        PLYLogger.internalLog("Presentation load failed: ${error.message}")
        // Only the callback receives the wrapped PLYError; the deferred is completed with the
        // original throwable.
        val plyError = error as? PLYError ?: PLYError.Unknown(IllegalStateException(error.message, error))
        val cb: ((PLYPresentationBase.Loaded?, PLYError?) -> Unit)?
        val deferred: CompletableDeferred<PLYPresentationBase.Loaded>?
        synchronized(this) {
            cb = presentedCallback
            presentedCallback = null
            deferred = presentationLoadedDeferred
            presentationLoadedDeferred = null
        }
        cb?.invoke(null, plyError)
        deferred?.completeExceptionally(error)
    }

    @MainThread
    fun stop() {
        // This is resolved before the running check and falls back to the session manager's last
        // displayed presentation when the queue is empty.
        val lastPresentation = queue.lastOrNull() ?: PLYSessionManager.lastDisplayedPresentation
        if (!isRunning) {
            PLYLogger.internalLog("Not a running flow, nothing to stop.")
            return
        }

        // The close outcome is sent before the callbacks are cleared and the queue is emptied, so
        // it still sees the last step.
        PLYPresentationManager.sendResultCallback(closeCallback, lastPresentation)
        closeCallback = null
        presentedCallback = null

        PLYLogger.internalLog("Flow hard stop, clearing flow cache and queue...")
        PLYEventManager.newEvent(PLYEvent.PresentationClosed(lastPresentation))
        pause()
        PresentationRegistry.clearStepIndex()
        _queue.clear()
        truncatedStepCount = 0
        sessionId = null
        fromActionId = null
        transitionType = null

        // Any pending load waiter is cancelled so it does not outlive the flow.
        cancelPresentationDeferred()

        PLYPresentationManager.sessionClosed()
    }

    @MainThread
    fun pause() {
        PLYLogger.internalLog("Flow paused")

        isPaused = true
        isRunning = false
    }

    /**
     * Returns true when there is still somewhere to go back to. For queue [A, B], B is removed, A
     * becomes current, and the result is true. For queue [A] with 2 truncated steps, A is removed,
     * the count drops to 1, and the result is true.
     */
    @MainThread
    fun popLastStep(): Boolean {
        // Remove the last presentation if the queue is not empty
        if (queue.isNotEmpty())
            _queue.removeAt(queue.lastIndex)

        val last = queue.lastOrNull()
        if (last != null) {
            update(last, addToQueue = false)
            return true
        }

        // Queue empty — consume truncated steps
        if (truncatedStepCount > 0) {
            truncatedStepCount--
            return true
        }

        return false
    }

    /**
     * A count larger than the queue empties it, and zero or a negative count removes nothing.
     * Truncated steps are not consumed here, and if the queue ends up empty, no update runs and
     * the running state is left unchanged.
     */
    @MainThread
    fun popSteps(count: Int) {
        // Remove up to count presentations from the end of the queue
        repeat(minOf(count, _queue.size)) {
            _queue.removeAt(_queue.lastIndex)
        }

        // Update with the previous presentation
        val previous = _queue.lastOrNull()
        if (previous != null)
            update(previous, addToQueue = false)
    }

    @MainThread
    fun flowDisplayed(flow: Flow?) {
        currentDisplayedFlow = flow
    }

    @MainThread
    fun flowRemoved(flow: Flow?) {
        if (flow == null) return
        // The displayed flow is cleared only when the ids match, and the resulting close is
        // attributed to the system.
        if (currentDisplayedFlow?.id == flow.id) {
            currentDisplayedFlow = null
            PLYPresentationViewController.closeSource = CloseSource.SYSTEM
        }
    }

    /**
     * The listener is still notified when the provider returns null or no provider is set, so it
     * receives a null screen.
     */
    fun requestCustomScreen(containerViewId: Int, presentation: PLYPresentationBase.Loaded, flowListener: PLYFlowListener?) {
        val customScreen = customScreenProvider?.onCustomScreenRequested(presentation)
        if (customScreen == null) {
            PLYLogger.log("No custom screen provided for presentation: ${presentation.screenId}", null, LogLevel.WARN)
        }
        flowListener?.onCustomScreenLoaded(containerViewId, customScreen, presentation)
    }

    fun saveState(outState: Bundle) {
        // A paused flow that still has steps is saved; only a stopped, empty manager writes
        // nothing.
        if (!isRunning && queue.isEmpty()) return
        // For example, 25 steps give truncated = 5, so the last 20 are written and 5 is added to
        // the saved truncated count.
        val truncated = if (_queue.size > MAX_CACHED_FLOW_STEPS) _queue.size - MAX_CACHED_FLOW_STEPS else 0
        val recentSteps = if (truncated > 0) _queue.takeLast(MAX_CACHED_FLOW_STEPS) else _queue
        // Save only the most recent steps, each with its request's cached products bundle dropped.
        val trimmedSteps = ArrayList(recentSteps.map { step ->
            step.copy(
                request = step.request?.copy(
                    cachedProductsPresentationBundle = null,
                ),
            )
        })
        outState.putParcelableArrayList(KEY_QUEUE, trimmedSteps)
        sessionId?.let { outState.putSerializable(KEY_SESSION_ID, it) }
        outState.putBoolean(KEY_IS_RUNNING, isRunning)
        // The saved count includes steps already truncated earlier in this session as well as
        // those dropped by this save.
        outState.putInt(KEY_TRUNCATED_STEPS, truncatedStepCount + truncated)
        currentFlow?.let { outState.putParcelable(KEY_CURRENT_FLOW, it) }
        currentDisplayedFlow?.let { outState.putParcelable(KEY_CURRENT_DISPLAYED_FLOW, it) }
        transitionType?.let { outState.putString(KEY_TRANSITION_TYPE, it) }
        fromActionId?.let { outState.putString(KEY_FROM_ACTION_ID, it) }
    }

    /**
     * Saved state is applied only when the in-memory queue is empty, as after process death. A
     * live singleton always wins over the bundle.
     */
    fun restoreState(savedState: Bundle) {
        val savedSessionId = savedState.getSerializable(KEY_SESSION_ID) as? UUID

        // If the singleton already has steps, the saved state is never restored.
        if (_queue.isNotEmpty()) {
            if (savedSessionId != null && sessionId == savedSessionId) {
                // Same session: keep the in-memory state
                return
            }
            // Different or missing session: log why and skip
            val reason = if (savedSessionId == null) "bundle has no session ID" else "different session (saved=$savedSessionId, current=$sessionId)"
            PLYLogger.w("Skipping restore: singleton has state — $reason")
            return
        }

        val steps = savedState.getParcelableArrayList<PLYPresentationBase.Loaded>(KEY_QUEUE)
        if (steps.isNullOrEmpty()) return
        // Steps missing a flow or screen id are discarded. If none remain, nothing is restored.
        val validSteps = steps.filter { it.flow != null && it.screenId != null }
        if (validSteps.isEmpty()) return

        PLYLogger.internalLog("Restoring flow state: ${validSteps.size} steps in queue")
        _queue.clear()
        _queue.addAll(validSteps)
        sessionId = savedSessionId
        // The running flag is restored as saved, so a flow that was paused stays not running.
        // isPaused itself is not part of the bundle.
        isRunning = savedState.getBoolean(KEY_IS_RUNNING, false)
        truncatedStepCount = savedState.getInt(KEY_TRUNCATED_STEPS, 0)
        @Suppress("DEPRECATION")
        currentFlow = savedState.getParcelable(KEY_CURRENT_FLOW)
        @Suppress("DEPRECATION")
        currentDisplayedFlow = savedState.getParcelable(KEY_CURRENT_DISPLAYED_FLOW)
        transitionType = savedState.getString(KEY_TRANSITION_TYPE)
        fromActionId = savedState.getString(KEY_FROM_ACTION_ID)
    }
}
