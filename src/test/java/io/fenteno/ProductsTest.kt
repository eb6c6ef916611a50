/*
 * Checks how plans and products are built from the configuration and the store under Robolectric.
 * start() builds Fenteno with the given stores and returns start's error. await() turns the SDK's
 * success and failure callbacks into a value or a thrown error. Each test then reads prices,
 * periods and offers through PLYPlan. The tests cover lookup by vendor id or by product and plan,
 * offer phases, running without a store, a new fetch when the store first returned nothing, and
 * which store start connects. tearDown closes the SDK so each test starts afresh.
 */
package io.fenteno

import io.fenteno.billing.Store
import io.fenteno.ext.DistributionType
import io.fenteno.ext.Fenteno
import io.fenteno.ext.PLYOfferType
import io.fenteno.ext.ProductsListener
import io.fenteno.models.PLYError
import io.fenteno.models.PLYPeriod.PeriodUnit
import io.fenteno.models.PLYPlan
import io.fenteno.models.PLYProduct
import io.fenteno.stubs.store.GooglePlayStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ProductsTest {

    @After
    fun tearDown() {
        Fenteno.close()
    }

    private fun start(vararg stores: Store): PLYError? {
        // Evaluated for its effect only, before build(); the value is not used.
        backend
        Fenteno.Builder(RuntimeEnvironment.getApplication()).apiKey("test-key").stores(stores.toList()).build()
        // answered is tracked apart from result because a null result means success.
        var answered = false
        var result: PLYError? = null
        Fenteno.start { error -> result = error; answered = true }
        awaitMain { answered }
        return result
    }

    /** Runs one of the SDK's callback forms and waits for its answer on the main looper. */
    private fun <T> await(call: ((T) -> Unit, (Throwable) -> Unit) -> Unit): T {
        var result: Result<T>? = null
        call({ result = Result.success(it) }, { result = Result.failure(it) })
        awaitMain { result != null }
        return result!!.getOrThrow()
    }

    @Test
    fun plansCarryTheStorePricesAndAreFoundByVendorIdOrSku() {
        assertNull(start(GooglePlayStandIn()))

        val products = await<List<PLYProduct>> { ok, ko ->
            Fenteno.allProducts(object : ProductsListener {
                override fun onSuccess(products: List<PLYProduct>) = ok(products)
                override fun onFailure(error: Throwable) = ko(error)
            })
        }
        // Every plan carries its store product once the store is connected.
        assertTrue(products.single().plans.all { it.storeProduct != null })

        // The one-argument plan() looks up by vendor id. Null means not found, so the !! also
        // asserts the plan exists.
        val monthly = await<PLYPlan?> { ok, ko -> Fenteno.plan("monthly", ok, ko) }!!
        // amount(null) is the base price without an offer. A delta of 0.0 demands exact equality.
        assertEquals(9.99, monthly.amount(null)!!, 0.0)
        assertEquals("EUR", monthly.currencyCode())
        assertEquals(PeriodUnit.MONTH, monthly.period()!!.unit)
        assertEquals(1, monthly.duration())

        // Two-argument form: product id, then plan vendor id.
        val yearly = await<PLYPlan?> { ok, ko -> Fenteno.plan("fenteno_premium", "yearly", ok, ko) }!!
        assertEquals("yearly", yearly.vendorId)
        assertEquals(79.99, yearly.amount(null)!!, 0.0)
        assertEquals(PeriodUnit.YEAR, yearly.period()!!.unit)

        // The product found by "premium" equals the single one listed by allProducts.
        assertEquals(products.single(), await<PLYProduct?> { ok, ko -> Fenteno.product("premium", ok, ko) })
        // Unknown ids answer null through the success callback; a failure would make await throw
        // instead.
        assertNull(await<PLYPlan?> { ok, ko -> Fenteno.plan("unknown", ok, ko) })
        assertNull(await<PLYProduct?> { ok, ko -> Fenteno.product("unknown", ok, ko) })
        assertNull(await<PLYPlan?> { ok, ko -> Fenteno.plan("fenteno_premium", "weekly", ok, ko) })
    }

    @Test
    fun anOfferGivesItsFreeTrialAndIntroPhases() {
        assertNull(start(GooglePlayStandIn()))
        val monthly = await<PLYPlan?> { ok, ko -> Fenteno.plan("monthly", ok, ko) }!!

        // With offer "welcome" the phases are a 1-week free trial, then 4.99 per month for 2
        // cycles, then the base 9.99.
        assertEquals(PeriodUnit.WEEK, monthly.freeTrialPeriod("welcome")!!.unit)
        assertEquals(1, monthly.freeTrialDuration("welcome"))
        assertEquals(4.99, monthly.offerAmount("welcome"), 0.0)
        assertEquals(PeriodUnit.MONTH, monthly.offerPeriod("welcome")!!.unit)
        assertEquals(1, monthly.offerDuration("welcome"))
        assertEquals(2, monthly.offerCycles("welcome"))
        assertEquals(9.99, monthly.amount("welcome")!!, 0.0)
        // Without an offer id there is no trial nor intro price, whatever offers the store has.
        assertNull(monthly.freeTrialPeriod(null))
        assertEquals(0.0, monthly.offerAmount(null), 0.0)
        // An offer id gives a promotional offer, and no id gives an intro offer.
        assertEquals(PLYOfferType.PROMOTIONAL_OFFER, monthly.offerType("welcome"))
        assertEquals(PLYOfferType.INTRO_OFFER, monthly.offerType(null))
        assertEquals("welcome", monthly.getSubscriptionOffer("welcome")!!.offerId)
    }

    @Test
    fun withoutAStoreTheConfiguredPlansAreListedWithoutStoreDetails() {
        // With no store given, start still succeeds.
        assertNull(start())
        // Uses the lambda form of allProducts, unlike the listener form in the first test.
        val plans = await<List<PLYProduct>> { ok, ko -> Fenteno.allProducts(ok, ko) }.flatMap { it.plans }
        assertEquals(listOf("monthly", "yearly"), plans.map { it.vendorId })
        // Configured plans come back in configured order, with no price, currency or store
        // product.
        assertTrue(plans.all { it.storeProduct == null && it.amount(null) == null && it.currencyCode() == null })
        assertEquals("yearly", await<PLYPlan?> { ok, ko -> Fenteno.plan("fenteno_premium", "yearly", ok, ko) }!!.vendorId)
    }

    @Test
    fun allProductsFetchesAgainWhenTheStoreGaveNoProductAtStart() {
        val late = object : GooglePlayStandIn() {
            // Volatile, so the test's change is seen by getProducts whichever thread runs it.
            @Volatile var selling = false
            override suspend fun getProducts(product: DistributionType, plans: List<PLYPlan>) =
                if (selling) super.getProducts(product, plans) else emptyList()
        }
        assertNull(start(late))
        // The empty store answer at start leaves storeProduct null.
        assertNull(await<PLYPlan?> { ok, ko -> Fenteno.plan("monthly", ok, ko) }!!.storeProduct)
        late.selling = true
        // Prices appear once selling is on, so the lookup fetched from the store again instead of
        // reusing the empty result from start.
        assertEquals(9.99, await<PLYPlan?> { ok, ko -> Fenteno.plan("monthly", ok, ko) }!!.amount(null)!!, 0.0)
    }

    @Test
    fun theFirstAvailableStoreIsConnectedAndOneTooOldFailsStart() {
        val absent = object : GooglePlayStandIn() {
            // Reporting unavailable makes start pass over this store.
            override suspend fun checkAvailability() = false
        }
        val present = GooglePlayStandIn()
        // The first available store, present, is connected, and the unavailable one is never made
        // ready.
        assertNull(start(absent, present))
        assertTrue(present.isReady())
        assertFalse(absent.isReady())
        // Closed before the second case, since start() builds a new instance.
        Fenteno.close()

        val tooOld = object : GooglePlayStandIn() {
            // This version code makes start fail with InvalidStoreVersion, as the assertion below
            // expects.
            override val versionCode = "500000"
        }
        val later = GooglePlayStandIn()
        val error = start(tooOld, later)
        assertTrue(error is PLYError.InvalidStoreVersion)
        assertFalse(Fenteno.isStarted())
        // Throwing ends the search: the store after it is never tried.
        assertFalse(later.isReady())
    }
}
