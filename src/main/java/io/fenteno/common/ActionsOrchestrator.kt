package io.fenteno.common

import io.fenteno.ext.PLYInterceptResult
import io.fenteno.ext.PLYInterceptorInfo
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.presentation.PLYPresentationAction
import io.fenteno.ext.presentation.PLYPresentationOutcome
import io.fenteno.managers.PLYManager
import io.fenteno.managers.presentation.displayAsyncPresentation
import io.fenteno.views.flows.PLYFlowManager
import io.fenteno.views.presentation.PLYPresentationViewController
import io.fenteno.views.presentation.PresentationProperties
import io.fenteno.views.presentation.models.PLYTransition
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs the actions of presentations: the interceptor the app registered for the action's type
 * sees it first, then, unless the interceptor handled it, the SDK's default behaviour runs
 * through PLYPresentationViewController's forwarders to the presentation on top.
 */
object ActionsOrchestrator {

    /**
     * Runs [action] coming from the presentation [source] and returns once it is done. Actions
     * asked for by the app itself ([fromController], e.g. Fenteno.closeAllScreens()) skip the
     * interceptors. Throws ActionFailedException when the action fails, so the rest of its chain
     * is cancelled.
     */
    suspend fun enqueue(
        action: PLYPresentationAction,
        source: PresentationProperties?,
        fromController: Boolean = false,
    ) = withContext(Dispatchers.Main.immediate) {
        val interceptor = if (fromController) null else PLYPresentationViewController.getInterceptor(action)
        val result = interceptor?.let {
            it(PLYInterceptorInfo(presentation = source?.let { properties -> properties.presentation.toPublic() }), action)
        } ?: PLYInterceptResult.CONTINUE
        when (result) {
            PLYInterceptResult.CONTINUE -> runDefault(action)
            PLYInterceptResult.HANDLED -> {}
            PLYInterceptResult.FAILED -> throw ActionFailedException("interceptor reported a failure")
        }
    }

    private suspend fun runDefault(action: PLYPresentationAction) {
        when (action) {
            is PLYPresentationAction.Navigate -> topListener().onOpenExternalDeepLink(action.url.toString())
            is PLYPresentationAction.Close -> close(PLYPresentationOutcome(closeReason = action.reason), all = false)
            is PLYPresentationAction.CloseAll -> close(PLYPresentationOutcome(closeReason = action.reason), all = true)
            // Signing in and redeeming a code belong to the app: without an interceptor there is
            // nothing to do.
            PLYPresentationAction.Login, PLYPresentationAction.PromoCode ->
                PLYLogger.w("No interceptor handles ${action::class.simpleName}; nothing done")
            is PLYPresentationAction.OpenPresentation -> {
                PLYPresentationViewController.notifyOpenPresentation()
                display(action.transition, presentationId = action.presentationVendorId)
            }
            is PLYPresentationAction.OpenPlacement -> {
                PLYPresentationViewController.notifyOpenPlacement()
                display(action.transition, placementId = action.placementVendorId)
            }
            is PLYPresentationAction.OpenFlowStep ->
                PLYPresentationViewController.onNextFlowStepRequested(action.actionId, action.conditional, action.transition)
            is PLYPresentationAction.Purchase -> execute(action) {
                PLYPresentationViewController.purchase(action.plan, action.promoOffer, it)
            }
            PLYPresentationAction.Restore -> execute(action) { PLYPresentationViewController.restore(it) }
            is PLYPresentationAction.WebCheckout -> execute(action) { PLYPresentationViewController.onWebCheckout(it) }
        }
    }

    private fun topListener(): PLYPresentationViewController.Listener =
        PLYPresentationViewController.listeners.lastOrNull()
            ?: throw ActionFailedException("no presentation is displayed")

    private fun close(outcome: PLYPresentationOutcome, all: Boolean) {
        PLYPresentationViewController.updateOutcome(outcome)
        PLYPresentationViewController.selfClose(all)
    }

    /**
     * Hands the action to the presentation on top and waits until it reports the end.
     */
    private suspend fun execute(action: PLYPresentationAction, forward: (ExecutableAction) -> Unit) {
        topListener()
        val executable = ExecutableAction(action)
        forward(executable)
        executable.await()
    }

    /**
     * Displays another presentation over the current one, which is restored once it closes.
     */
    private suspend fun display(transition: PLYTransition?, placementId: String? = null, presentationId: String? = null) {
        val context = PLYPresentationViewController.getCurrentActivity() ?: PLYManager.safeContext
            ?: throw ActionFailedException("no context to display the presentation")
        // A display already running keeps its dismiss callback: it still ends when its own screen closes.
        val running = PLYFlowManager.closeCallback
        try {
            displayAsyncPresentation(context, placementId, transition, presentationId = presentationId) {
                PLYPresentationViewController.listeners.lastOrNull()?.restoreState()
            }
            running?.let { PLYFlowManager.closeCallback = it }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Nothing was shown: the current presentation comes back.
            PLYPresentationViewController.listeners.lastOrNull()?.restoreState()
            throw ActionFailedException(e.message ?: "the presentation could not be displayed")
        }
    }
}
