package io.fenteno.common

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlin.coroutines.CoroutineContext

/**
 * A scope owned by a manager or a storage: its coroutines run on the IO dispatcher under [job],
 * so cancelling [job] stops them all. The context is read anew on each launch, so an owner that
 * swaps its job after close() gets the new one.
 */
interface PLYCoroutineScope : CoroutineScope {
    val job: Job

    override val coroutineContext: CoroutineContext
        get() = Dispatchers.IO + job + coroutinesExceptionHandler
}
