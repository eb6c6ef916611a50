package io.fenteno.managers

import android.app.Activity
import android.content.Context
import io.fenteno.billing.web_checkout.WebCheckoutManager
import io.fenteno.common.fentenoScope
import io.fenteno.common.toPLYError
import io.fenteno.ext.Fenteno
import io.fenteno.ext.PLYDeeplinkManager
import io.fenteno.ext.PLYLogger
import io.fenteno.internal.contracts.NetworkContext
import io.fenteno.internal.contracts.PrivacyGates
import io.fenteno.internal.contracts.StorageDependencies
import io.fenteno.internal.contracts.StoreKind
import io.fenteno.internal.util.DateUtils
import io.fenteno.models.PLYError
import io.fenteno.models.PLYPlan
import io.fenteno.models.PLYProduct
import io.fenteno.models.PLYPromoOffer
import io.fenteno.models.PLYSubscriptionData
import io.fenteno.models.toExpiredSubscriptionData
import io.fenteno.models.toSubscriptionData
import io.fenteno.network.NetworkInterceptor
import io.fenteno.network.PLYApiRepository
import io.fenteno.network.PLYNetworkManager
import io.fenteno.network.PLYPaywallRepository
import io.fenteno.storage.PLYActiveSubscriptionsStorage
import io.fenteno.storage.PLYPurchasesStorage
import io.fenteno.storage.PLYStorage
import io.fenteno.storage.userData.PLYUserDataStorage
import io.fenteno.storage.userSubscriptions.PLYUserSubscriptionsStorage
import io.fenteno.views.presentation.PLYPresentationViewController
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.Interceptor
import okhttp3.OkHttpClient

/**
 * Holds what the running SDK shares: context, storage, privacy manager and network layer, and
 * drives its start (wirePortHolder, then configure) and its close.
 */
internal object PLYManager {

    /**
     * Parent job of fentenoScope. Declared first so fentenoScope can read it while this object
     * initialises; close() never cancels it, or fentenoScope would stay dead.
     */
    val job: CompletableJob = SupervisorJob()

    /** The application context, set by Fenteno.Builder. */
    @Volatile
    var context: Context? = null

    val safeContext: Context?
        get() = context

    /** True once a context is set, i.e. Fenteno.Builder has run. */
    val isInitialized: Boolean
        get() = context != null

    /** True once configure succeeded, until close(). */
    @Volatile
    var isConfigured: Boolean = false
        private set

    fun requireContext(): Context =
        context ?: throw IllegalStateException("Fenteno is not initialized, build it with Fenteno.Builder(context) first")

    /** The language asked for by the app, else the device's. */
    val language: Locale
        get() = Fenteno.language ?: Locale.getDefault()

    /** Locale of the presentation on display, set when a presentation is loaded. */
    var locale: Locale = Locale.getDefault()

    val storage: PLYStorage by lazy { PLYStorage(context) }

    val privacyManager: PLYPrivacyManager by lazy { PLYPrivacyManager(context) }

    // region Network

    /** The network layer; rebuilt by resetNetwork, so it follows the environment. */
    private class NetworkLayer(context: Context?, storage: PLYStorage) {
        val interceptor = NetworkInterceptor(context, storage)
        private val api = PLYNetworkManager.api(
            OkHttpClient.Builder()
                .addInterceptor(interceptor)
                .connectTimeout(Fenteno.networkTimeOut, TimeUnit.SECONDS)
                .readTimeout(Fenteno.networkTimeOut, TimeUnit.SECONDS)
                .writeTimeout(Fenteno.networkTimeOut, TimeUnit.SECONDS)
                .build()
        )
        val apiService = PLYApiRepository(api)
        val paywallRepository = PLYPaywallRepository(api)
    }

    @Volatile
    private var networkLayer: NetworkLayer? = null

    private fun networkLayer(): NetworkLayer =
        networkLayer ?: synchronized(this) {
            networkLayer ?: NetworkLayer(context, storage).also { networkLayer = it }
        }

    val networkInterceptor: NetworkInterceptor
        get() = networkLayer().interceptor

    val apiService: PLYApiRepository
        get() = networkLayer().apiService

    val paywallRepository: PLYPaywallRepository
        get() = networkLayer().paywallRepository

    /** Logs each analytics call with its status and duration. */
    val analyticsInterceptor: Interceptor = Interceptor { chain ->
        val startTime = System.currentTimeMillis()
        chain.proceed(chain.request()).also { response ->
            PLYLogger.d("Analytics ${chain.request().url.encodedPath} answered ${response.code} in ${System.currentTimeMillis() - startTime}ms")
        }
    }

    /** Hooks for debug network inspectors. None is embedded in the SDK, so both answer null. */
    object DebugInterceptor {
        fun floconInterceptor(): Interceptor? = null
        fun chuckerInterceptor(context: Context): Interceptor? = null
    }

    val debugInterceptor = DebugInterceptor

    /** Runs [block] against the backend API, off the main thread. Exceptions propagate. */
    suspend fun <T> network(block: suspend PLYApiRepository.() -> T): T =
        withContext(Dispatchers.IO) { apiService.block() }

    /** Rebuilds the network layer, e.g. after the environment changed. */
    fun resetNetwork() {
        synchronized(this) {
            networkLayer = null
            webCheckoutManager = null
        }
        PLYEventManager.reset()
    }

    @Volatile
    private var webCheckoutManager: WebCheckoutManager? = null

    /** The one web checkout manager, so polling started by one caller can be cancelled by another. */
    fun getWebCheckoutManager(): WebCheckoutManager =
        webCheckoutManager ?: synchronized(this) {
            webCheckoutManager ?: WebCheckoutManager(apiService).also { webCheckoutManager = it }
        }

    // endregion

    // region Ports

    private val networkContext = object : NetworkContext {
        override fun getStoreKind(): StoreKind? =
            PLYStoreManager.storeType?.let { type -> StoreKind.entries.firstOrNull { it.name == type.name } }

        override fun getStoreName(): String? = PLYStoreManager.storeType?.name
        override fun getSessionId(): String? = PLYSessionManager.sessionId
        override fun getPrivacyGates(): PrivacyGates = privacyManager
        override fun getInterceptedActionNames(): Iterable<String> =
            PLYPresentationViewController.interceptedActions().mapNotNull { it.simpleName }

        override fun getHasDefaultCallbackDismissHandler(): Boolean =
            PLYPresentationViewController.defaultCallbackDismissHandler != null

        override fun getLanguage(): Locale = language
    }

    fun getNetworkContext(): NetworkContext = networkContext

    val storageDependencies: StorageDependencies = object : StorageDependencies {
        override val safeContext: Context?
            get() = this@PLYManager.safeContext
        override val privacyGates: PrivacyGates
            get() = privacyManager
        override val offeringMaxNumber: Int
            get() = storage.configuration.offeringMaxNumber
        override val numberOfAppSessions: Int
            get() = PLYSessionManager.numberOfAppSessions
        override val isConfigured: Boolean
            get() = this@PLYManager.isConfigured

        /** The configuration only holds live products, so there is nothing deleted to add. */
        override suspend fun allProducts(includeDeleted: Boolean): List<PLYProduct> =
            PLYProductsManager.allProducts(true)

        override suspend fun configure(): Boolean = this@PLYManager.configure()
    }

    // endregion

    // region Start and close

    /**
     * Creates, once, what the start path and the ports rely on: storage, privacy manager, the
     * session manager's storage and the network layer. Runs on the caller's thread.
     */
    fun wirePortHolder() {
        storage
        privacyManager
        PLYSessionManager.wire()
        networkLayer()
        if (storage.appInstalledAt == null) {
            val installedAt = context?.let { it.packageManager.getPackageInfo(it.packageName, 0).firstInstallTime }
            storage.appInstalledAt = DateUtils.toISO8601(Date(installedAt ?: System.currentTimeMillis()))
        }
    }

    private val configureMutex = Mutex()
    private var storedDataLoaded = false

    /**
     * Loads the stored data, fetches the configuration, selects and connects the store and fetches
     * its products. The outcome is reported once, through [callback] (null on success), and
     * returned. Concurrent calls wait for the running one.
     */
    suspend fun configure(callback: ((PLYError?) -> Unit)? = null): Boolean {
        val error = configureMutex.withLock {
            if (isConfigured) return@withLock null
            try {
                wirePortHolder()
                // Stored files are read once per process: some loaders append to what is in memory.
                if (!storedDataLoaded) loadStoredData()
                fetchConfiguration()
                // Stored purchases are vendor ids resolved against the fetched products, and the
                // event manager reads its batch settings from the configuration on first use.
                if (!storedDataLoaded) loadSafely("purchases") { PLYPurchasesStorage.load() }
                storedDataLoaded = true
                fentenoScope.launch {
                    // An event sent meanwhile may have started the loop already: one loop only.
                    PLYEventManager.loadEventsInStorage()
                    PLYEventManager.startPeriodicTaskIfNeeded()
                }
                PLYStoreManager.checkAvailabilityOfInAppPurchase(context)
                PLYProductsManager.fetchProducts()
                if (PLYStoreManager.hasStore()) PLYStoreManager.readyToPurchase()
                isConfigured = true
                Fenteno.mutableIsReady.value = true
                // Deeplinks received before the SDK was ready can be opened now.
                PLYDeeplinkManager.openDeepLinks()
                PLYLogger.d("Fenteno is configured")
                null
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                PLYLogger.e("Unable to configure Fenteno: ${e.message}", e)
                e.toPLYError()
            }
        }
        callback?.invoke(error)
        return error == null
    }

    /** A stored file that cannot be read must not keep the SDK from starting. */
    private suspend fun loadSafely(name: String, load: suspend () -> Unit) {
        try {
            load()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            PLYLogger.e("Unable to load stored $name", e)
        }
    }

    private suspend fun loadStoredData() {
        loadSafely("user data") {
            PLYUserDataStorage.loadUserData()
            PLYUserDataStorage.migrateAbTests()
        }
        loadSafely("user subscriptions") { PLYUserSubscriptionsStorage.loadUserSubscriptions() }
        loadSafely("active subscriptions") { PLYActiveSubscriptionsStorage.load() }
        loadSafely("content ids") { PLYContentIdManager.retrieve() }
    }

    /**
     * Fetches the configuration (products with their plans, batch and polling settings) and keeps
     * it in storage; once configured, the new plans get their store details again. Throws
     * PLYError.Network when the backend does not answer with one.
     */
    suspend fun fetchConfiguration(forceRefresh: Boolean = false) {
        val response = network { getConfiguration(forceRefresh) }
        val configuration = response.body()
        if (!response.isSuccessful || configuration == null) {
            throw PLYError.Network(response.code(), "Unable to fetch the configuration")
        }
        storage.configuration = configuration
        storage.products = configuration.products
        if (isConfigured) PLYProductsManager.refreshProducts()
    }

    /**
     * After this, Fenteno.start() is needed again. Jobs that cannot be restarted (content ids,
     * purchases, subscriptions storages) are left running so a new start can still save.
     */
    fun close() {
        isConfigured = false
        Fenteno.mutableIsReady.value = false
        webCheckoutManager?.cancelProcess()
        PLYStoreManager.close()
        PLYUserDataStorage.close()
    }

    // endregion

    // region Purchases

    fun purchase(activity: Activity, plan: PLYPlan, offer: PLYPromoOffer?) {
        val product = storage.products.firstOrNull { product ->
            product.plans.any { it.vendorId == plan.vendorId && it.store_product_id == plan.store_product_id }
        }
        if (product == null) {
            PLYLogger.e("No product found for plan ${plan.vendorId}")
            PLYStoreManager.purchaseErrorHandler?.invoke(PLYError.ProductNotFound)
            return
        }
        PLYStoreManager.purchase(activity, plan, product, offer)
    }

    fun restorePurchases(isSilent: Boolean) {
        PLYStoreManager.restorePurchases(isSilent)
    }

    /** The store's own errors (no store, unknown product) end the synchronization too. */
    fun synchronizePurchases() {
        PLYStoreManager.synchronizePurchases(callback = PLYStoreManager::notifySynchronizeError)
    }

    /** The cached subscriptions, fetched again when asked to or when the cache is not valid. */
    suspend fun getActiveSubscriptions(invalidateCache: Boolean): List<PLYSubscriptionData> {
        refreshSubscriptionsIfNeeded(invalidateCache)
        return PLYUserSubscriptionsStorage.getActiveSubscriptions()
    }

    suspend fun getExpiredSubscriptions(invalidateCache: Boolean): List<PLYSubscriptionData> {
        refreshSubscriptionsIfNeeded(invalidateCache)
        return PLYUserSubscriptionsStorage.getExpiredSubscriptions()
    }

    /**
     * The subscription storage clears lastCallSubscription for sandbox subscriptions, which are
     * therefore always fetched again.
     */
    private suspend fun refreshSubscriptionsIfNeeded(invalidateCache: Boolean) {
        if (!invalidateCache && storage.lastCallSubscription != null) return
        val response = network { getSubscriptions() }
        val body = response.body()
        if (!response.isSuccessful || body == null) {
            throw PLYError.Network(response.code(), "Unable to fetch the user subscriptions")
        }
        PLYUserSubscriptionsStorage.setActiveSubscriptions(body.toSubscriptionData())
        PLYUserSubscriptionsStorage.setExpiredSubscriptions(body.toExpiredSubscriptionData())
    }

    // endregion
}
