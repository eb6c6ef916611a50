package io.fenteno

import io.fenteno.ext.Fenteno
import io.fenteno.models.PLYError
import io.fenteno.models.PLYProduct
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Before
    fun setUp() {
        backend.requests.clear()
        Fenteno.Builder(RuntimeEnvironment.getApplication()).apiKey("test-key").build()
    }

    @After
    fun tearDown() {
        Fenteno.close()
        backend.errorStatus = null
    }

    private fun start(): PLYError? {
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
}
