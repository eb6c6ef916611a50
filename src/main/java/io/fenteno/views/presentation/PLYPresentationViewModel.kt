package io.fenteno.views.presentation

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import io.fenteno.common.ExecutableAction
import io.fenteno.common.coroutinesExceptionHandler
import io.fenteno.common.executeActions
import io.fenteno.common.start
import io.fenteno.ext.PLYAlertMessage
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.State
import io.fenteno.ext.presentation.PLYPresentationAction
import io.fenteno.ext.presentation.PLYPresentationDisplayMode
import io.fenteno.ext.presentation.PLYPresentationOutcome
import io.fenteno.ext.presentation.PLYPurchaseResult
import io.fenteno.internal.presentation.models.Action
import io.fenteno.internal.presentation.models.CloseSource
import io.fenteno.managers.PLYManager
import io.fenteno.managers.PLYPresentationManager
import io.fenteno.managers.PLYStoreManager
import io.fenteno.models.PLYError
import io.fenteno.models.PLYPlan
import io.fenteno.models.PLYPromoOffer
import io.fenteno.models.Presentation
import io.fenteno.models.presentation.PLYPresentationRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * The logic behind one PLYPresentationView: it loads the presentation, is the view's listener in
 * PLYPresentationViewController's stack, and tells the view what to do through [stateFlow].
 */
internal class PLYPresentationViewModel(
    @Suppress("UNUSED_PARAMETER") context: Context,
) : PLYPresentationViewController.Listener {

    override var activity: Activity? = null
    var viewRequest: PLYPresentationRequest? = null
    var presentation: Presentation? = null
    var properties: PresentationProperties? = null

    /** An alert that arrived while the activity was stopped, shown once it starts again. */
    var waitingAlertMessage: PLYAlertMessage? = null

    /** A shared flow rather than a state flow, so that repeated states (e.g. Loaded) all arrive. */
    private val mutableStateFlow = MutableSharedFlow<PresentationViewState>(extraBufferCapacity = 64)
    val stateFlow: Flow<PresentationViewState> = mutableStateFlow

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main + coroutinesExceptionHandler)

    /** The purchase, restore or web checkout in progress, completed once the store answers. */
    @Volatile
    private var pendingAction: ExecutableAction? = null
    private val mainHandler = Handler(Looper.getMainLooper())
    private var webCheckoutJob: Job? = null
    private var selfClosed = false

    /** While a web checkout runs, coming back to the app means the purchase is being transmitted. */
    private var leftForCheckout = false
    private val foregroundObserver = object : DefaultLifecycleObserver {
        override fun onStop(owner: LifecycleOwner) {
            leftForCheckout = true
        }

        // Also called when the observer is added while the app is in the foreground: only a return counts.
        override fun onStart(owner: LifecycleOwner) {
            if (leftForCheckout) emit(PresentationViewState.UpdateWebCheckoutDialog)
        }
    }

    init {
        PLYPresentationViewController.addListener(this)
    }

    private fun emit(state: PresentationViewState) {
        mutableStateFlow.tryEmit(state)
    }

    override fun presentation(): Presentation? = presentation

    override fun properties(): PresentationProperties? = properties

    /**
     * Fetches the presentation of [viewRequest] (or the bundled template [template]). Returns null,
     * after a LoadFailure, when it cannot be loaded.
     */
    suspend fun getPresentation(template: String?, displayMode: PLYPresentationDisplayMode): Presentation? =
        try {
            PLYPresentationManager.getPresentation(request = viewRequest, displayMode = displayMode, template = template)
        } catch (e: Throwable) {
            PLYLogger.e("Unable to load the presentation", e)
            emit(PresentationViewState.LoadFailure(e.message))
            null
        }

    /** Runs the actions of a header button; true when they closed the screen. */
    suspend fun onButtonInteraction(actions: List<Action>): Boolean {
        selfClosed = false
        executeActions(actions) { it.start(properties = properties) }
        return selfClosed
    }

    /** Starts the purchase of [plan] and completes the pending action with the store's answer. */
    fun preparePurchase(activity: Activity?, plan: PLYPlan, offer: PLYPromoOffer?) {
        if (activity == null) {
            finishPending(PLYError.Unknown(IllegalStateException("No activity to purchase from")))
            return
        }
        listenToStore(PLYPurchaseResult.PURCHASED)
        PLYManager.purchase(activity, plan, offer)
    }

    /** The user gave up the web checkout: polling stops and the dialog goes away. */
    fun cancelWebCheckoutFlow() {
        PLYManager.getWebCheckoutManager().cancelProcess()
        PLYStoreManager.updateState(State.Empty)
        emit(PresentationViewState.DismissWebCheckoutDialog)
        finishPending(null, failure = "Web checkout cancelled")
    }

    /**
     * The view goes away. On a configuration change its request is kept for the next view.
     */
    fun destroy(isConfigChange: Boolean) {
        PLYPresentationViewController.removeListener(this)
        PLYPresentationViewController.isChangingOrientation = isConfigChange
        if (isConfigChange) {
            PLYPresentationViewController.savedViewRequest = viewRequest
        }
        finishPending(null, failure = "Presentation closed")
        scope.cancel()
    }

    override fun onRefresh() = emit(PresentationViewState.RefreshPresentation)

    override fun onPurchase(plan: PLYPlan, offer: PLYPromoOffer?, action: ExecutableAction) {
        pendingAction = action
        emit(PresentationViewState.Purchase(plan, offer))
    }

    override fun onRestore(action: ExecutableAction) {
        pendingAction = action
        listenToStore(PLYPurchaseResult.RESTORED)
        PLYManager.restorePurchases(false)
    }

    /** Opens the checkout page with the receipt's reference and waits for the polled receipt. */
    override fun onWebCheckout(action: ExecutableAction) {
        val checkout = action.action as? PLYPresentationAction.WebCheckout ?: run {
            action.fail("Not a web checkout action")
            return
        }
        pendingAction = action
        val url = checkout.url.buildUpon()
            .appendQueryParameter(checkout.queryParameterKey, checkout.clientReferenceId)
            .build()
            .toString()
        webCheckoutJob?.cancel()
        webCheckoutJob = scope.launch {
            leftForCheckout = false
            ProcessLifecycleOwner.get().lifecycle.addObserver(foregroundObserver)
            val state = PLYStoreManager.purchaseState.drop(1).first { it is State.PurchaseComplete || it.error != null }
            emit(PresentationViewState.DismissWebCheckoutDialog)
            if (state is State.PurchaseComplete) {
                PLYPresentationViewController.updateOutcome(PLYPresentationOutcome(purchaseResult = PLYPurchaseResult.PURCHASED))
            }
            finishPending(state.error)
        }
        // A failure is heard through the error handler too: the state does not change when it already
        // holds that failure (e.g. a second try failing), so the flow above would not see it.
        PLYStoreManager.purchaseErrorHandler = { error ->
            emit(PresentationViewState.DismissWebCheckoutDialog)
            finishPending(error)
        }
        emit(PresentationViewState.ShowWebCheckoutDialog(url))
        PLYManager.getWebCheckoutManager().startPolling()
    }

    override fun selfClose(all: Boolean) {
        selfClosed = true
        PLYPresentationViewController.closeSource = CloseSource.SDK(all)
        emit(PresentationViewState.SelfClose)
    }

    /** This screen shows no progress of its own while actions run: the spinner only covers loading. */
    override fun hideProgress() = Unit

    override fun onOpenPresentation() = emit(PresentationViewState.OpenPresentation)

    override fun onOpenFlowStep() = emit(PresentationViewState.OpenFlowStep)

    override fun onOpenPlacement() = emit(PresentationViewState.OpenPlacement)

    override fun onOpenExternalDeepLink(url: String) = emit(PresentationViewState.OpenExternalDeepLink(url))

    override fun onDisplayError(alertMessage: PLYAlertMessage) = emit(PresentationViewState.DisplayAlert(alertMessage))

    override fun onContainersLoaded() = emit(PresentationViewState.Loaded)

    override fun onDefaultPlanLabelDisplayed() = emit(PresentationViewState.DefaultPlanLoaded)

    /** The screen is on top again: its view regains focus and its selections are shown again. */
    override fun restoreState() {
        emit(PresentationViewState.RestoreState)
        scope.launch { PLYPresentationViewController.restoreState(properties) }
    }

    /** Takes the store's purchase or restore answer, as Fenteno.purchase does. */
    private fun listenToStore(result: PLYPurchaseResult) {
        PLYStoreManager.purchaseResultHandler = { plan ->
            PLYPresentationViewController.updateOutcome(PLYPresentationOutcome(purchaseResult = result, plan = plan))
            finishPending(null)
        }
        PLYStoreManager.purchaseErrorHandler = { error -> finishPending(error) }
    }

    /**
     * Ends the pending action: completed, or failed with [error] (shown to the user) or with the
     * silent reason [failure].
     */
    private fun finishPending(error: PLYError?, failure: String? = null) {
        val action = pendingAction ?: return
        pendingAction = null
        PLYStoreManager.purchaseResultHandler = null
        PLYStoreManager.purchaseErrorHandler = null
        webCheckoutJob?.cancel()
        webCheckoutJob = null
        // Lifecycle observers are added and removed on the main thread.
        mainHandler.post { ProcessLifecycleOwner.get().lifecycle.removeObserver(foregroundObserver) }
        when {
            error != null -> {
                action.fail(error.message ?: "Store error")
                emit(PresentationViewState.DisplayAlert(PLYAlertMessage.InAppError(error)))
            }
            failure != null -> action.fail(failure)
            else -> action.complete()
        }
    }
}
