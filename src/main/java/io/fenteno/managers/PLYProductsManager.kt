/*
 * Keeps the cached product catalog in sync with the store. Stored plans are split by distribution
 * type, the store is asked for their details in parallel, and each plan is matched back to its
 * store product. A full fetch runs as one job on fentenoScope, tracked in fetchProductsJob.
 * Besides store details, the job loads purchase history, pending purchases, a one-time
 * non-consumable import and user subscriptions. State lives in PLYManager.storage,
 * PLYPurchasesStorage and the synchronize handlers of PLYStoreManager, which the import sets and
 * clears. allProducts fetches only when plans still lack store details.
 */
package io.fenteno.managers

import io.fenteno.common.PLYCoroutineScope
import io.fenteno.common.fentenoScope
import io.fenteno.ext.DistributionType
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.Fenteno
import io.fenteno.ext.StoreProduct
import io.fenteno.ext.StoreType
import io.fenteno.internal.util.DateUtils
import io.fenteno.models.PLYError
import io.fenteno.models.PLYPlan
import io.fenteno.models.PLYProduct
import io.fenteno.storage.PLYPurchasesStorage
import io.fenteno.storage.userSubscriptions.PLYUserSubscriptionsStorage
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import androidx.annotation.VisibleForTesting

internal object PLYProductsManager : PLYCoroutineScope {

    /**
     * A SupervisorJob does not cancel its other children when one of them fails.
     */
    override val job: CompletableJob = SupervisorJob()

    /**
     * Last fetch launched on fentenoScope; checked so that a running fetch is awaited rather than
     * started twice.
     */
    private var fetchProductsJob: Job? = null

    suspend fun refreshProducts() {
        PLYLogger.d("Refreshing products...")
        // Plans of every product are flattened and grouped, and plans without a store_product_id
        // are left out of every group. A plan whose type is none of the four listed is never
        // queried, so updateProducts finds no store product for it.
        PLYManager.storage.products
            .flatMap { it.plans }
            .also { plans ->
                val subscriptions = plans.filter { it.type == DistributionType.RENEWING_SUBSCRIPTION || it.type == DistributionType.NON_RENEWING_SUBSCRIPTION }
                    .filter { it.store_product_id != null }
                val nonConsumables = plans.filter { it.type == DistributionType.NON_CONSUMABLE }
                    .filter { it.store_product_id != null }
                val consumables = plans.filter { it.type == DistributionType.CONSUMABLE }
                    .filter { it.store_product_id != null }

                getProductsFromStore(subscriptions, nonConsumables, consumables)
            }
    }

    suspend fun fetchProducts() {
        // Timeout prevents hanging if the previous fetchProductsJob is stuck
        val previousFetchProductsJob = fetchProductsJob
        // While an earlier fetch is active, this call only waits for it and launches nothing, so
        // the caller reads that run's results. On timeout the job is cancelled and still nothing
        // is launched, so the next call starts a fresh fetch.
        if (previousFetchProductsJob?.isActive == true) {
            try {
                withTimeout(10.toDuration(DurationUnit.SECONDS)) {
                    previousFetchProductsJob.join()
                }
            } catch (e: TimeoutCancellationException) {
                PLYLogger.e("Timeout while waiting for previous fetchProductsJob to complete", e)
                fetchProductsJob?.cancel(e)
            }
        } else {
            // No fetch is active here, so cancel only matters for a job that is not active. join
            // suspends until the block ends but does not rethrow a failure of the launched job.
            fetchProductsJob?.cancel()
            fetchProductsJob = fentenoScope.launch(Dispatchers.Default) { fetchProductsJobBlock() }
            fetchProductsJob?.join()
        }
    }

    /**
     * One fetch, step after step: store details of the plans, purchase history, pending purchases,
     * the one-time import of owned non-consumables, then the user subscriptions (which need the
     * store details). Without a store only the plans are reset.
     */
    private suspend fun fetchProductsJobBlock() {
        val startTime = System.currentTimeMillis()
        refreshProducts()
        if (PLYStoreManager.hasStore()) {
            fetchHistory()
            handlePendingPurchases().join()
            // Tokens are read only after history and pending purchases are done, because each
            // launched job is joined before the next step starts.
            autoImportIfNeeded(PLYStoreManager.getNonConsumablesPurchasesToken().toList()).join()
        }
        // Runs with or without a store; inside, it still needs configuration consent and store
        // products.
        fetchUserSubscriptionsIfNeeded()
        PLYLogger.internalLog("fetchProducts duration: ${System.currentTimeMillis() - startTime}ms")
    }

    @VisibleForTesting
    internal fun updateExpiredSubscription() {
        val hasExpiredSubscriptions =
            PLYUserSubscriptionsStorage.getExpiredSubscriptions().isNotEmpty()
        PLYSessionManager.setHasExpiredSubscription(hasExpiredSubscriptions)
    }

    @VisibleForTesting
    internal suspend fun fetchUserSubscriptionsIfNeeded() {
        val startTime = System.currentTimeMillis()

        // When auto fetch is off, nothing runs, not even the duration log.
        if (PLYManager.storage.configuration.userSubscriptionAutoFetchActivated) {

            PLYLogger.d("Check if should fetch user subscriptions")

            // Old tokens must be read before the new ones are saved, or both lists would always be
            // equal and the cache would never be invalidated.
            val pastActiveTokens = PLYManager.storage.getActiveTokens()

            val newActiveTokens = PLYStoreManager.getSubscriptionsPurchasesToken().toList()
            PLYManager.storage.saveActivePurchasesToken(newActiveTokens)

            if (hasStoreProducts()) {
                // Example: past [a, b] and new [a, c] have equal sizes, but b is missing, so the
                // cache is invalidated. Past [a, b] and new [b, a] keep it.
                val invalidateCache = pastActiveTokens.size != newActiveTokens.size || pastActiveTokens.any { !newActiveTokens.contains(it) }
                PLYLogger.d("Calling user subscriptions with invalidateCache = ${invalidateCache}")
                Fenteno.userSubscriptions(invalidateCache)
                updateExpiredSubscription()
            }
            PLYLogger.internalLog("fetchUserSubscriptionsIfNeeded duration: ${System.currentTimeMillis() - startTime}ms")
        }
    }

    private suspend fun getProductsFromStore(
        subscriptions: List<PLYPlan>,
        nonConsumables: List<PLYPlan>,
        consumables: List<PLYPlan>
    ) {
        // coroutineScope returns only when every child has finished, and rethrows the first
        // failure.
        coroutineScope {
            fetchAndUpdateProducts(subscriptions, nonConsumables, consumables)
        }
    }

    /**
     * Asks the store for the three kinds at once, then applies them in one updateProducts call:
     * it resets the store details of every plan, so partial calls would erase each other.
     */
    private suspend fun fetchAndUpdateProducts(
        subscriptions: List<PLYPlan>,
        nonConsumables: List<PLYPlan>,
        consumables: List<PLYPlan>
    ) {
        // If one store call throws, the other two are cancelled and updateProducts is skipped.
        // Plans then keep the store details from the previous run.
        val storeProducts = coroutineScope {
            listOf(
                async { PLYStoreManager.getSubscriptions(subscriptions) },
                async { PLYStoreManager.getNonConsumables(nonConsumables) },
                async { PLYStoreManager.getConsumables(consumables) },
            ).awaitAll().flatten()
        }
        updateProducts(storeProducts)
    }

    /**
     * Each plan gets the first store product with its id. On Google Play, a plan with a basePlanId
     * must also match the base plan, so "premium"/"monthly" and "premium"/"yearly" receive
     * different details. A plan without a match gets null.
     */
    private fun updateProducts(list: List<StoreProduct>) {
        PLYManager.storage.products =
            PLYManager.storage.products.map { product ->
                product.copy(
                    plans = product.plans.map { plan ->
                        val storeProduct = list.firstOrNull { productDetails ->
                            if (PLYStoreManager.storeType == StoreType.GOOGLE_PLAY_STORE && plan.basePlanId != null)
                                productDetails.productId() == plan.store_product_id && productDetails.basePlanId() == plan.basePlanId
                            else productDetails.productId() == plan.store_product_id
                        }
                        // The plan object itself is changed in place; only the products are
                        // copied.
                        plan.apply {
                            this.storeProduct = storeProduct
                        }
                    }
                )
            }

        // Also logs success when there was nothing to match; see hasStoreProducts.
        if (hasStoreProducts())
            PLYLogger.d("Products available to purchase")
        else
            PLYLogger.d("Products setup from ${PLYStoreManager.storeType} failed")
    }

    private suspend fun fetchHistory() {
        val startTime = System.currentTimeMillis()
        // The fetched history replaces the stored purchases. The non-consumable flag is derived
        // from that same list.
        PLYStoreManager.getHistory().toList().also { transactions ->
            PLYPurchasesStorage.set(transactions)
            val hasNonConsumable =
                transactions.any { it.type == DistributionType.NON_CONSUMABLE }

            PLYSessionManager.setHasNonConsumable(hasNonConsumable)

            PLYLogger.d("User purchase history fetched with ${PLYPurchasesStorage.purchases.size} items found")
        }
        PLYLogger.internalLog("fetchHistory duration: ${System.currentTimeMillis() - startTime}ms")
    }

    /**
     * The job is returned so that fetchProductsJobBlock can join it before the next step.
     */
    private fun handlePendingPurchases(): Job {
        return launch(Dispatchers.Default) {
            handlePendingPurchasesBlock()
        }
    }

    private fun autoImportIfNeeded(nonConsumablesTokens: List<String>): Job {
        return launch(Dispatchers.Default) {
            autoImportIfNeededBlock(nonConsumablesTokens)
        }
    }

    private suspend fun handlePendingPurchasesBlock() {
        PLYStoreManager.handlePendingPurchases()
    }

    /**
     * Imports the owned non-consumables into the backend once, through an automatic
     * synchronization. Each try is counted and dated; success marks the import as done.
     */
    private fun autoImportIfNeededBlock(nonConsumablesTokens: List<String>) {
        val storage = PLYManager.storage
        // Count and date change only when a try is actually made.
        if (storage.autoImportDone || nonConsumablesTokens.isEmpty()) return
        // Handlers are set before synchronizePurchases so that a result reported during the call
        // reaches them. Both are cleared on success or error, so later synchronizations do not
        // reach these callbacks.
        PLYStoreManager.synchronizeResultHandler = {
            storage.autoImportDone = true
            PLYStoreManager.synchronizeResultHandler = null
            PLYStoreManager.synchronizeErrorHandler = null
        }
        PLYStoreManager.synchronizeErrorHandler = { autoImportError(it) }
        storage.autoImportRetryCount += 1
        storage.autoImportRetryDate = DateUtils.getCurrentDate()
        PLYStoreManager.synchronizePurchases(auto = true)
    }

    /**
     * autoImportDone stays false, so the next fetch with owned non-consumables tries again and
     * raises the count.
     */
    private fun autoImportError(error: PLYError) {
        PLYLogger.i("Unable to auto import purchases during ${PLYManager.storage.autoImportRetryCount} try", error)
        PLYStoreManager.synchronizeResultHandler = null
        PLYStoreManager.synchronizeErrorHandler = null
    }

    /**
     * True when there is nothing to look up: no products, no plans, or no plan with a store id.
     * Otherwise true if at least one plan got details. Three plans with ids and no match give
     * false.
     */
    fun hasStoreProducts(): Boolean {
        return if (PLYManager.storage.products.isEmpty())
            true
        else {
            val plans = PLYManager.storage.products.flatMap { it.plans }
            if (plans.isEmpty())
                true
            else {
                val storeProductIds = plans.mapNotNull { it.store_product_id }
                if (storeProductIds.isEmpty())
                    true
                else
                    plans.any { it.storeProduct != null }
            }
        }
    }

    /**
     * Plans are searched in product order. When several plans share an id, as Google base plans
     * can, only the first is returned.
     */
    fun getPlanFromStoreProductId(id: String): PLYPlan? {
        return PLYManager.storage.products.flatMap { it.plans }.firstOrNull { it.store_product_id == id }
    }

    internal suspend fun allProducts(fetch: Boolean = false): List<PLYProduct> {
        // A fetch runs only when the caller asks for one, the store is available and details are
        // missing; otherwise the cached list is returned, even if empty. Errors are logged and
        // rethrown.
        return if (!hasStoreProducts() && PLYStoreManager.isStoreAvailable() && fetch) {
            try {
                withContext(fentenoScope.coroutineContext) {
                    allProductsBlock()
                }
            } catch (e: Throwable) {
                PLYLogger.e("No products found", e)
                throw e
            }
        } else
            PLYManager.storage.products
    }

    /**
     * Returns whatever storage holds after the fetch, which may still lack store details if the
     * store calls failed.
     */
    private suspend fun allProductsBlock(): List<PLYProduct> {
        fetchProducts()
        return PLYManager.storage.products
    }
}
