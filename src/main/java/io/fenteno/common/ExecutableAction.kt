package io.fenteno.common

import io.fenteno.ext.presentation.PLYPresentationAction
import kotlinx.coroutines.CompletableDeferred

/**
 * An action handed to the presentation listener (purchase, restore, web checkout). The listener
 * reports its end with [complete] or [fail]; ActionsOrchestrator waits for that report before the
 * next action of the chain runs. Only the first report counts.
 */
class ExecutableAction(val action: PLYPresentationAction) {

    private val result = CompletableDeferred<Unit>()

    fun complete() {
        result.complete(Unit)
    }

    /** The action failed; the actions after it in the chain are cancelled. */
    fun fail(message: String) {
        result.completeExceptionally(ActionFailedException(message))
    }

    internal suspend fun await() = result.await()
}

/**
 * An action of a chain failed; executeActions then cancels the actions after it.
 */
class ActionFailedException(message: String) : Exception(message)
