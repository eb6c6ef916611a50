package io.fenteno

import android.os.Looper
import io.fenteno.stubs.backend.BackendStub
import org.robolectric.Shadows.shadowOf

/** One backend replacement for the whole run: the SDK builds its network layer once per process. */
val backend: BackendStub by lazy { BackendStub().start() }

/** Runs the paused main looper until [done] holds: the SDK's callbacks arrive on Dispatchers.Main. */
fun awaitMain(timeoutMs: Long = 10_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}
