/*
 * Provides shared coroutine plumbing: a scope on the main dispatcher that logs failures instead of
 * crashing, plus helpers that suspend until callback code resumes a continuation or a timeout
 * expires. Callback code receives the continuation and should resume it once.
 */
package io.fenteno.common

import io.fenteno.ext.PLYLogger
import io.fenteno.managers.PLYManager
import kotlin.coroutines.resume
import kotlin.time.Duration
import kotlin.time.ExperimentalTime
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout

/**
 * Exceptions escaping coroutines launched in fentenoScope arrive here, and a throw from logging is
 * swallowed.
 */
internal val coroutinesExceptionHandler = CoroutineExceptionHandler { _, throwable ->
    try {
        PLYLogger.e("Coroutine exception handled: ${throwable.message}", throwable)
    } catch (e: Throwable) {
        // failures while logging are ignored
    }
}

/**
 * Cancelling PLYManager.job cancels every coroutine started in this scope.
 */
internal val fentenoScope = CoroutineScope(
    Dispatchers.Main + PLYManager.job + coroutinesExceptionHandler
)

/**
 * If block never resumes within timeout milliseconds, withTimeout cancels the wait and throws
 * TimeoutCancellationException.
 */
internal inline suspend fun <T> suspendCoroutineWithTimeout(
    timeout: Long,
    crossinline block: (CancellableContinuation<T>) -> Unit
) = withTimeout(timeMillis = timeout) {
    suspendCancellableCoroutine { continuation ->
        block(continuation)
    }
}

@ExperimentalTime
internal suspend inline fun <T> suspendCoroutineWithTimeout(
    timeout: Duration,
    crossinline block: (CancellableContinuation<T>) -> Unit
) = withTimeout(timeout) {
    suspendCancellableCoroutine { continuation ->
        block(continuation)
    }
}

internal fun CancellableContinuation<Unit>.resumeContinuation() {
    // Skips a second resume, or one after cancellation, since resuming a continuation twice
    // throws.
    if (!isCompleted) {
        resume(Unit)
    }
}
