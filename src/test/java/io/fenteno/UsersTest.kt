/*
 * Checks user identity, attributes, consent and dynamic offerings by what reaches the local
 * backend, read from the headers and bodies it records. setUp builds and starts the SDK, fails the
 * test if the start reports an error, then clears the recorded requests. Attribute calls return a
 * Deferred that result() waits for on the main looper, and settle() waits until the user data
 * storage has no running child jobs. tearDown undoes listener, consent, login, attributes and
 * offerings between two settles, so the next test does not load this test's data.
 */
package io.fenteno

import io.fenteno.ext.Attribute
import io.fenteno.ext.Fenteno
import io.fenteno.ext.PLYDataProcessingLegalBasis
import io.fenteno.ext.PLYDataProcessingPurpose
import io.fenteno.ext.UserAttributeListener
import io.fenteno.ext.presentation.PLYPresentationOutcome
import io.fenteno.models.PLYError
import io.fenteno.storage.userData.PLYDynamicOffering
import io.fenteno.storage.userData.PLYUserAttributeSource
import io.fenteno.storage.userData.PLYUserAttributeType
import io.fenteno.storage.userData.PLYUserData
import io.fenteno.storage.userData.PLYUserDataStorage
import java.time.Instant
import java.util.Date
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class UsersTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        backend.requests.clear() // starts the backend before the SDK builds its network layer
        Fenteno.Builder(app).apiKey("test-key").build()
        var answered = false
        var error: PLYError? = null
        Fenteno.start { error = it; answered = true }
        awaitMain { answered }
        assertNull(error)
        backend.requests.clear()
    }

    @After
    fun tearDown() {
        settle()
        Fenteno.userAttributeListener = null
        Fenteno.revokeDataProcessingConsent(emptySet())
        Fenteno.userLogout()
        Fenteno.clearDynamicOfferings()
        settle() // close() drops a pending save: the next start would load this test's file
        Fenteno.close()
    }

    /**
     * Pumps the main looper until the Deferred completes; getCompleted() then returns its value or
     * rethrows the exception it failed with.
     */
    private fun <T> Deferred<T>.result(): T {
        awaitMain { isCompleted }
        return getCompleted()
    }

    /** Waits for the user data storage's own tasks (fire-and-forget sets, file saves). */
    private fun settle() = awaitMain { PLYUserDataStorage.job.children.none() }

    /** Asks for the subscriptions; the headers of the request that reached the backend, if one did. */
    private fun subscriptionsRequest(invalidateCache: Boolean = true): Map<String, String>? {
        // Cleared first so the lookup below can only find a request this call caused.
        backend.requests.clear()
        var done = false
        // Success and failure both end the wait. When the SDK answers from its cache and sends
        // nothing, the function returns null, which the tests rely on.
        Fenteno.userSubscriptions(invalidateCache, { done = true }, { done = true })
        awaitMain { done }
        // Only its own request: an event batch still being sent may reach the backend meanwhile.
        return backend.requests.lastOrNull { it.path == "/subscriptions" }?.headers
    }

    @Test
    fun loginIdentifiesTheUserAndLogoutMakesItAnonymousAgain() {
        val anonymousBefore = subscriptionsRequest()!!["x-user-anonymous-id"]
        var refresh: Boolean? = null
        // refresh is read with no wait, so the callback has run before userLogin returns. A new id
        // gives true, and the subscriptions asked for next still reach the backend without
        // invalidating the cache; the same id again gives false, and the next ask sends no
        // request.
        Fenteno.userLogin("user-1") { refresh = it }
        assertEquals(true, refresh)
        assertFalse(Fenteno.isAnonymous())
        assertEquals("user-1", subscriptionsRequest(invalidateCache = false)!!["x-user-vendor-id"])
        Fenteno.userLogin("user-1") { refresh = it }
        assertEquals(false, refresh)
        assertNull(subscriptionsRequest(invalidateCache = false))

        assertTrue(Fenteno.setUserAttribute("city", "Paris").result())
        // clearUserAttributes = false keeps city across the logout, while the plain logout below
        // clears every attribute.
        Fenteno.userLogout(clearUserAttributes = false)
        assertTrue(Fenteno.isAnonymous())
        val headers = subscriptionsRequest(invalidateCache = false)!!
        assertNull(headers["x-user-vendor-id"])
        assertEquals(Fenteno.anonymousUserId, headers["x-user-anonymous-id"])
        assertNotEquals(anonymousBefore, Fenteno.anonymousUserId)
        assertEquals("Paris", Fenteno.userAttribute("city"))

        Fenteno.userLogin("user-2")
        Fenteno.userLogout()
        assertEquals(emptyMap<String, Any>(), Fenteno.userAttributes())
    }

    @Test
    fun attributesOfEachTypeRoundTripAndSurviveAReload() {
        val date = Date(1_700_000_000_123)
        assertTrue(Fenteno.setUserAttribute("signup", date).result())
        assertEquals(date, Fenteno.userAttribute("signup"))
        // One call, one save per attribute: the saves overlap, and the file must still hold the last state.
        repeat(3) { round ->
            val map = mapOf(
                "seen" to Instant.ofEpochSecond(1_700_000_000, 5), "tags" to arrayOf("a", "b"), "flags" to arrayOf(true, false),
                "scores" to arrayOf(1, 2), "ratios" to arrayOf(0.5f), "ratio" to 0.5f, "pro" to true, "age" to 30, "name" to "Ann$round",
            )
            assertTrue(Fenteno.setUserAttributes(map).result())
            // Arrays come back as lists, so the expected values convert them; signup stays because
            // setUserAttributes adds keys rather than replacing the whole set.
            val expected = map.mapValues { (_, value) -> if (value is Array<*>) value.toList() else value } + ("signup" to date)
            assertEquals(expected, Fenteno.userAttributes())

            // Once the saves finish, blanking the in-memory data and loading again proves the file
            // alone holds every value, including the Instant's nanoseconds, the Float and each
            // array. name changes each round, so a stale file from an earlier round fails.
            settle()
            PLYUserDataStorage.userData = PLYUserData()
            runBlocking { PLYUserDataStorage.loadUserData() }
            assertEquals(expected, Fenteno.userAttributes())
        }
    }

    @Test
    fun incrementCountsFromZeroAndRefusesWhatIsNoInteger() {
        // A missing key counts from 0: incrementing by 3 gives 3, and the default decrement of one
        // leaves 2.
        assertTrue(Fenteno.incrementUserAttribute("launches", 3).result())
        assertTrue(Fenteno.decrementUserAttribute("launches").result())
        assertEquals(2, Fenteno.userAttribute("launches"))
        assertTrue(Fenteno.setUserAttribute("name", "Ann").result())
        assertFalse(Fenteno.incrementUserAttribute("name").result())
        assertEquals("Ann", Fenteno.userAttribute("name"))
        // A Long is refused, so the call returns false, yet ok is still stored: the map is applied
        // key by key rather than all or nothing.
        assertFalse(Fenteno.setUserAttributes(mapOf("big" to 1L, "ok" to "yes")).result())
        assertEquals(mapOf("launches" to 2, "name" to "Ann", "ok" to "yes"), Fenteno.userAttributes())
    }

    @Test
    fun listenerHearsSetsAndRemovals() {
        val heard = mutableListOf<String>()
        Fenteno.userAttributeListener = object : UserAttributeListener {
            override fun onUserAttributeSet(key: String, type: PLYUserAttributeType, value: Any, source: PLYUserAttributeSource) {
                heard += "set $key $type $value $source"
            }
            override fun onUserAttributeRemoved(key: String, source: PLYUserAttributeSource) {
                heard += "removed $key $source"
            }
        }
        assertTrue(Fenteno.setUserAttribute("age", 30).result())
        assertTrue(Fenteno.incrementUserAttribute("age").result())
        assertTrue(Fenteno.clearUserAttribute("age").result())
        assertTrue(Fenteno.setUserAttribute("level", 2).result())
        assertTrue(Fenteno.clearUserAttributes().result())
        assertEquals(
            listOf("set age INT 30 CLIENT", "set age INT 31 CLIENT", "removed age CLIENT", "set level INT 2 CLIENT", "removed level CLIENT"),
            heard,
        )
    }

    @Test
    fun revokedPurposesGateAttributesIntegrationsAndIdentification() {
        Fenteno.userLogin("user-1")
        // With these three purposes revoked, a plain set and an increment are refused, and only
        // the attribute given the ESSENTIAL legal basis is stored.
        Fenteno.revokeDataProcessingConsent(setOf(PLYDataProcessingPurpose.PERSONALIZATION, PLYDataProcessingPurpose.THIRD_PARTY_INTEGRATIONS, PLYDataProcessingPurpose.IDENTIFICATION))
        assertFalse(Fenteno.setUserAttribute("color", "red").result())
        assertFalse(Fenteno.incrementUserAttribute("launches").result())
        assertTrue(Fenteno.setUserAttribute("country", "FR", PLYDataProcessingLegalBasis.ESSENTIAL).result())
        Fenteno.setAttribute(Attribute.ADJUST_ID, "adj-1")
        settle()
        assertEquals(mapOf("country" to "FR"), Fenteno.userAttributes())

        // The vendor id is still sent with identification revoked, marked by the do-not-track
        // header, and the revoked purposes travel as a JSON array in the order given.
        val headers = subscriptionsRequest()!!
        assertEquals("user-1", headers["x-user-vendor-id"])
        assertEquals("1", headers["x-privacy-do-not-track-user-vendor-id"])
        assertEquals("""["PERSONALIZATION","THIRD_PARTY_INTEGRATIONS","IDENTIFICATION"]""", headers["x-privacy-consent-revoked-features"])
        // After a restart the configuration request no longer carries the vendor id.
        Fenteno.close()
        var started = false
        Fenteno.start { started = true }
        awaitMain { started }
        assertNull(backend.requests.last { it.path.endsWith("configuration") }.headers["x-user-vendor-id"])
    }

    @Test
    fun dynamicOfferingsNeedAKnownPlanAndTravelInTheOfferingHeader() {
        // Turns the callback into a Boolean; null means no answer yet.
        fun set(reference: String, plan: String, offer: String? = null): Boolean? {
            var stored: Boolean? = null
            Fenteno.setDynamicOffering(reference, plan, offer) { stored = it }
            awaitMain { stored != null }
            return stored
        }
        // A plan id the configured products lack, and an offer the plan lacks, are each refused
        // with false.
        assertEquals(false, set("onboarding", "lifetime"))
        assertEquals(false, set("onboarding", "yearly", "no-such-offer"))
        assertEquals(true, set("onboarding", "yearly"))
        assertEquals(true, set("settings", "monthly"))
        Fenteno.removeDynamicOffering("settings")

        var offerings: List<PLYDynamicOffering>? = null
        Fenteno.getDynamicOfferings { offerings = it }
        awaitMain { offerings != null }
        assertEquals(listOf(PLYDynamicOffering(null, "yearly", "onboarding")), offerings)
        // The header names the plan by its public id rather than the vendor id passed in.
        assertEquals("""[{"offer_id":null,"plan_id":"pln_premium_yearly","reference":"onboarding"}]""", subscriptionsRequest()!!["x-offering"])

        Fenteno.clearDynamicOfferings()
        // With no offerings the header is still sent, as an empty JSON array.
        assertEquals("[]", subscriptionsRequest()!!["x-offering"])
    }

    @Test
    fun integrationAndBuiltInAttributesReachTheBackend() {
        // Only the Adjust id is set, and settle() lets it be stored before the display builds its
        // request.
        Fenteno.setAttributes(hashMapOf())
        Fenteno.setAttribute(Attribute.ADJUST_ID, "adj-1")
        settle()
        var outcome: PLYPresentationOutcome? = null
        // The display serves only to send the placement request; any outcome ends the wait.
        Fenteno.display(app, "nowhere") { outcome = it }
        awaitMain { outcome != null }
        val body = Json.parseToJsonElement(backend.requests.single { it.path.endsWith("/placements/nowhere") }.body).jsonObject
        assertEquals(JsonPrimitive("adj-1"), body.getValue("user_attributes").jsonObject["adjust_id"])
        // The built-in install time goes out as the same string the SDK reports for it.
        assertEquals(JsonPrimitive(Fenteno.getBuiltInAttribute("ply_app_installed_at") as String), body.getValue("built_in_attributes").jsonObject["ply_app_installed_at"])
    }
}
