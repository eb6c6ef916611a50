/*
 * Checks the SDK's start against the local backend: setUp builds Fenteno with an API key, and
 * tearDown closes it and lifts any forced error status so later tests talk to a working server.
 * start() turns the completion callback into a return value by pumping the main looper through
 * awaitMain. The tests cover a configured start and its product list, a start the backend fails,
 * how a presentation view follows readiness while attached, and the store connection's timeout
 * when the builder was given no stores.
 */
package io.fenteno

import android.app.Activity
import android.os.Looper
import android.view.ViewGroup
import io.fenteno.ext.Fenteno
import io.fenteno.managers.PLYStoreManager
import io.fenteno.models.PLYError
import io.fenteno.models.PLYProduct
import io.fenteno.views.presentation.PLYPresentationView
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Before
    fun setUp() {
        // Reading backend starts the shared server before build(), and clearing its log keeps
        // earlier tests' requests out of the lookups below.
        backend.requests.clear()
        Fenteno.Builder(RuntimeEnvironment.getApplication()).apiKey("test-key").build()
    }

    @After
    fun tearDown() {
        Fenteno.close()
        backend.errorStatus = null
    }

    private fun start(): PLYError? {
        // A separate flag is needed because a null error means success, so result alone cannot
        // tell a finished start from one still pending.
        var answered = false
        var result: PLYError? = null
        Fenteno.start { error -> result = error; answered = true }
        awaitMain { answered }
        return result
    }

    @Test
    fun startConfiguresFromTheBackendAndListsItsProducts() {
        assertNull(start())
        assertTrue(Fenteno.isStarted())
        assertTrue(Fenteno.isReady.value)
        val request = backend.requests.first { it.path.contains("configuration") }
        assertEquals("test-key", request.headers["x-api-key"])
        assertEquals(Fenteno.anonymousUserId, request.headers["x-user-anonymous-id"])

        var products: List<PLYProduct>? = null
        // The error callback throws instead of setting products, so a failure never satisfies the
        // wait below.
        Fenteno.allProducts({ products = it }, { throw it })
        awaitMain { products != null }
        assertEquals(listOf("premium"), products!!.map { it.vendorId })
        assertEquals(listOf("monthly", "yearly"), products!!.single().plans.map { it.vendorId })
    }

    @Test
    fun startReportsABackendErrorAndStaysStopped() {
        backend.errorStatus = 500
        val error = start()
        assertTrue(error is PLYError)
        assertFalse(Fenteno.isStarted())
        assertFalse(Fenteno.isReady.value)
    }

    @Test
    fun aScreenWaitingForTheStartStopsWaitingEachTimeItIsDetached() {
        backend.errorStatus = 500 // the start that the screen asks for fails: the SDK stays not ready
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val content = activity.findViewById<ViewGroup>(android.R.id.content)!!
        val view = PLYPresentationView(activity)
        // Two rounds show the subscription count goes back to 0 on every detach, so reattaching
        // never leaves a second collector behind. Idling lets the attach and detach work run
        // before each count.
        repeat(2) {
            content.addView(view)
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(1, Fenteno.mutableIsReady.subscriptionCount.value)
            content.removeView(view)
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(0, Fenteno.mutableIsReady.subscriptionCount.value)
        }
        assertTrue(start() is PLYError) // answered after the screen's own starts
    }

    @Test
    fun connectingWithNoStoreSelectedFailsAfterTenSeconds() {
        // connect() runs on its own thread so the test can cap the wait at 15 seconds, and get()
        // wraps the coroutine timeout as the cause of an ExecutionException.
        val connecting = Executors.newSingleThreadExecutor().submit(Callable { runBlocking { PLYStoreManager.connect() } })
        val error = assertThrows(ExecutionException::class.java) { connecting.get(15, TimeUnit.SECONDS) }
        assertTrue(error.cause is TimeoutCancellationException)
    }
}
