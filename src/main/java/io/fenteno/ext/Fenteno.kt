package io.fenteno.ext

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.net.Uri
import android.widget.ImageView
import androidx.annotation.RequiresApi
import androidx.annotation.VisibleForTesting
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import io.fenteno.billing.Store
import io.fenteno.common.ActionsOrchestrator
import io.fenteno.common.fentenoScope
import io.fenteno.common.resetActionChainLock
import io.fenteno.common.toPLYError
import io.fenteno.ext.presentation.PLYCloseReason
import io.fenteno.ext.presentation.PLYPresentationAction
import io.fenteno.ext.presentation.PLYPresentationBase
import io.fenteno.ext.presentation.PLYPresentationOutcome
import io.fenteno.ext.presentation.PLYPresentationType
import io.fenteno.managers.PLYEventManager
import io.fenteno.managers.PLYIntegrationManager
import io.fenteno.managers.PLYManager
import io.fenteno.managers.PLYPresentationManager
import io.fenteno.managers.PLYProductsManager
import io.fenteno.managers.PLYSessionManager
import io.fenteno.managers.PLYStoreManager
import io.fenteno.managers.PLYUserManager
import io.fenteno.managers.presentation.displayAsyncPresentation
import io.fenteno.models.PLYError
import io.fenteno.models.PLYPlan
import io.fenteno.models.PLYProduct
import io.fenteno.models.PLYPromoOffer
import io.fenteno.models.PLYSubscriptionData
import io.fenteno.storage.userData.PLYDynamicOffering
import io.fenteno.storage.userData.PLYUserDataStorage
import io.fenteno.views.flows.PLYFlowManager
import io.fenteno.views.presentation.PLYPresentationViewController
import io.fenteno.views.presentation.PLYThemeMode
import io.fenteno.views.presentation.models.PLYTransition
import java.time.Instant
import java.util.Date
import java.util.EnumMap
import java.util.HashMap
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlin.reflect.KClass
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Singleton that should be accessed from Java code
 */
@SuppressLint("StaticFieldLeak")
object Fenteno {

    /**
     * Exposed read-only through livePurchase().
     */
    internal val mutableDataPurchase = MutableLiveData<PLYPlan>()

    /**
     * Within this object, only Builder.build() assigns this.
     */
    internal var apiKey: String? = null

    /**
     * API environment; changing it resets the network layer once the SDK is initialized
     */
    @JvmStatic
    internal var environment: PLYAPIEnvironment = PLYAPIEnvironment.Production
        set(value) {
            // The field is written before the reset, so the rebuilt network layer sees the new
            // environment. Before initialization only the value is stored.
            field = value
            if (PLYManager.isInitialized)
                PLYManager.resetNetwork()
        }

    /**
     * Get the anonymous Id (generated on first SDK launch)
     */
    @JvmStatic
    @get:JvmName("getAnonymousUserId")
    val anonymousUserId: String
        get() = PLYManager.storage.getAnonymousUserId()

    /**
     * The network TimeOut
     */
    @JvmStatic
    var networkTimeOut: Long = 10

    /**
     * Optional player view, cleared on [close]
     */
    @JvmStatic
    var playerView: Any? = null

    /**
     * Used to override the [LottieAnimationView] instantiation
     */
    @JvmStatic
    var lottieView: (() -> ImageView)? = null

    /**
     * EventListener will receive all events received by the SDK.
     * See PLYEvent object for available parameters
     */
    @JvmStatic
    var eventListener: EventListener? = null

    /**
     * User attribute listeners will receive all users attributes set with Fenteno.setUserAttribute methods.
     */
    @JvmStatic
    var userAttributeListener: UserAttributeListener? = null

    /**
     * Used if you need to show the SDK's alerts yourself instead of the default dialog built into the SDK
     */
    @JvmStatic
    var uiHandler: PLYUIHandler? = null

    /**
     * Used if you need to set a purchase handler instead of the one built into the SDK (optional)
     */
    @JvmStatic
    var purchaseListener: PurchaseListener? = null

    /**
     * Set log level for console output
     */
    @JvmStatic
    var logLevel: LogLevel = LogLevel.ERROR

    /**
     * Set to true in order to get all logs using [retrieveLogs]
     */
    @JvmStatic
    var recordLogs: Boolean = false

    /**
     * Set to false in order to prevent the ability to route messages to logcat.
     */
    @JvmStatic
    var logcatEnabled: Boolean = true

    /**
     * Technology of the app embedding the SDK
     */
    @JvmStatic
    var appTechnology: PLYAppTechnology = PLYAppTechnology.NATIVE

    /**
     * Version of the bridge you are using
     */
    @JvmStatic
    var sdkBridgeVersion: String? = null

    /**
     * Version of the SDK
     */
    @JvmStatic
    val sdkVersion: String = "6.0.0-rc.3"

    /**
     * Set to false in order to prevent the SDK from using deeplinked paywalls
     */
    @Volatile
    @JvmStatic
    var allowDeeplink: Boolean = true
        set(value) {
            // Re-assigning the same value is a no-op, so openDeepLinks is never re-triggered by a
            // redundant set. Only a false-to-true change after initialization reopens deep links.
            // Turning the flag off only stores it.
            if (field == value) return
            field = value
            if (value && PLYManager.isInitialized) {
                PLYDeeplinkManager.openDeepLinks()
            }
        }

    /**
     * Set to false in order to prevent the SDK from using campaigns paywalls
     */
    @Volatile
    @JvmStatic
    var allowCampaigns: Boolean = true
        set(value) {
            // Enabling campaigns reopens deep links as well, under the same rule: only on a change
            // to true after initialization.
            if (field == value) return
            field = value
            if (value && PLYManager.isInitialized) {
                PLYDeeplinkManager.openDeepLinks()
            }
        }

    /**
     * True (default): the SDK handles deeplinks on its own.
     * Set on the Builder before `build()`.
     */
    @Volatile
    @JvmStatic
    var automaticDeeplinkHandling: Boolean = true

    /**
     * Current running mode
     */
    @JvmStatic
    var runningMode: PLYRunningMode = PLYRunningMode.Observer

    /**
     * Language preference for paywall content (translations, dates, currencies, etc.)
     * Set this to override the default locale for paywall display.
     */
    @JvmStatic
    var language: Locale? = null

    /**
     * A deeplink received via [Builder.handleDeeplink], held until the SDK finishes
     * configuring so it can be routed through the normal paywall presentation flow.
     */
    @Volatile
    internal var pendingBuilderDeeplink: Uri? = null

    /**
     * Set to true in order to enable the debug mode.
     */
    @JvmStatic
    @get:JvmName("isDebugMode")
    var isDebugMode: Boolean
        get() = PLYSessionManager.debugModeEnabled
        set(value) { PLYSessionManager.debugModeEnabled = value }

    /**
     * Associate the user to a defined userId
     */
    @JvmStatic
    fun userLogin(userId: String, callback: ((refresh: Boolean) -> Unit)? = null) {
        PLYUserManager.loginUser(userId, callback)
    }

    /**
     * Dissociate the user from current userId and generate a new anonymous userId for the user
     * This will clear device data like Paywalls displayed, Campaigns...
     *
     * @param clearUserAttributes default true. If set to false, user attributes that were set by your app using [Fenteno.setUserAttribute] methods will NOT be cleared.
     */
    @JvmStatic
    fun userLogout(clearUserAttributes: Boolean = true) {
        toLog("Logout will clear device information such as screens and campaigns displayed, by default it will also clear custom user attributes unless you pass false as argument.", "https://sdk-docs.example/su/ZPP7PwAB", logLevel = LogLevel.INFO)
        PLYUserManager.logoutUser(clearUserAttributes)
    }

    /**
     * Returns true when no vendor user id is set for the current user
     *
     * @return Boolean
     */
    @JvmStatic
    fun isAnonymous(): Boolean {
        // A user counts as anonymous exactly when storage holds no vendor user id.
        return PLYManager.storage.vendorUserId == null
    }

    /**
     * Add an outgoing logger
     * @param logging PLYLogging
     */
    @JvmStatic
    fun addLogger(logging: PLYLogging) {
        PLYLogger.loggers.add(logging)
    }

    /**
     * A [LiveData] emitted when a successful purchase is validated by Fenteno
     * Convenience method to get informed of successful purchase
     */
    @JvmStatic
    fun livePurchase(): LiveData<PLYPlan> = mutableDataPurchase

    /**
     * A [LiveData] emitted when a purchase state change
     */
    fun getPurchaseStateLiveData(): LiveData<State> = PLYStoreManager.purchaseStateLiveData

    /**
     * A [StateFlow] emitted when a purchase state change
     */
    val purchaseState: StateFlow<State> get() = PLYStoreManager.purchaseState

    internal val mutableIsReady = MutableStateFlow(false)

    /**
     * True once the SDK is configured by [start], false again after [close]
     */
    val isReady: StateFlow<Boolean> get() = mutableIsReady

    /**
     * Start the SDK in asynchronous mode
     *
     * @param initialized lambda called when the SDK is started and configured
     */
    @JvmOverloads
    @JvmStatic
    fun start(initialized: ((PLYError?) -> Unit)? = null) {
        // This runs synchronously on the caller's thread before the configure coroutine is
        // launched.
        PLYManager.wirePortHolder()

        PLYLogger.d("Start SDK")

        // The pending Builder deeplink is drained only when configuration succeeds. After an error
        // it stays stashed, so a later successful start() can still route it. The draining happens
        // before the caller's callback runs.
        val wrapped: (PLYError?) -> Unit = { error ->
            if (error == null) {
                // Drain any deeplink stashed by Builder.handleDeeplink() and route it through
                // the same presentation path a live deeplink uses.
                consumePendingBuilderDeeplink()
            }
            initialized?.invoke(error)
        }
        fentenoScope.launch {
            try {
                // start() returns before configuration finishes. The result arrives only through
                // the wrapped callback.
                PLYManager.configure { error -> wrapped.invoke(error) }
            } catch (e: Exception) {
                // An exception thrown by configure itself is reported as PLYError.Unknown through
                // the same wrapper. The caller's callback is therefore still invoked with an
                // error.
                PLYLogger.e("Unable to configure Fenteno ${e.message}", e)
                wrapped.invoke(PLYError.Unknown(e))
            }
        }
    }

    /**
     * Checks if the SDK has been started and configured
     */
    @JvmStatic
    fun isStarted(): Boolean {
        return PLYManager.isConfigured
    }

    /**
     * Close Fenteno SDK. In order to use Fenteno again, you will need to call Fenteno.start()
     */
    @JvmStatic
    fun close() {
        // close() drops interceptors, the event listener, the UI handler, the purchase listener,
        // the player view and deeplink state. lottieView, userAttributeListener, apiKey and
        // runningMode are left as they are.
        PLYLogger.w("Closing Fenteno SDK, you will need to call Fenteno.start() to use it again.")
        removeAllActionInterceptors()
        // A chain of actions that never ended (its screen gone) must not keep ignoring taps after a restart.
        resetActionChainLock()
        eventListener = null
        uiHandler = null
        purchaseListener = null
        playerView = null
        PLYDeeplinkManager.reset()
        PLYManager.close()
    }

    /**
     * Close all Fenteno views
     */
    @JvmStatic
    fun closeAllScreens() {
        // Routed via the ActionsOrchestrator singleton, which dispatches the
        // CloseAll action to the current presentation.
        fentenoScope.launch(Dispatchers.Main) {
            // The CloseAll request goes through ActionsOrchestrator on the main thread. The
            // presentation currently in front is given as the source.
            val action = PLYPresentationAction.CloseAll(PLYCloseReason.PROGRAMMATIC)
            ActionsOrchestrator.enqueue(
                action = action,
                source = PLYPresentationViewController.current,
                fromController = true,
            )
        }
    }

    /**
     * Display a Fenteno presentation
     *
     * @param context - The current context
     * @param placementId - The placement identifier
     * @param transition - The optional transition to play when the view controller is presented
     * @param dismissCallback - The optional function called with the outcome of the presentation, or with an error if it could not be displayed
     */
    @JvmOverloads
    @JvmStatic
    fun display(
        context: Context,
        placementId: String,
        transition: PLYTransition? = null,
        dismissCallback: ((PLYPresentationOutcome) -> Unit)? = null,
    ) {
        fentenoScope.launch(Dispatchers.Main) {
            try {
                // Any Throwable from the display path, including a failure before anything is
                // shown, is turned into an outcome carrying only the error. The caller hears of
                // the failure through dismissCallback.
                displayAsyncPresentation(context, placementId, transition) { outcome ->
                    dismissCallback?.invoke(outcome)
                }
            } catch (error: Throwable) {
                dismissCallback?.invoke(
                    PLYPresentationOutcome(
                        purchaseResult = null,
                        plan = null,
                        isFallback = null,
                        error = error.toPLYError(),
                    )
                )
            }
        }
    }

    @JvmStatic
    fun clientPresentationDisplayed(presentation: PLYPresentationBase.Loaded) {
        
        // Only presentations of type CLIENT are recorded. Any other type is logged as an error and
        // ignored.
        if (presentation.type != PLYPresentationType.CLIENT) {
            PLYLogger.e("The method clientPresentationDisplayed() is used to notify Fenteno that you are displaying one of your own paywall but the presentation you passed in your parameters is a Fenteno presentation.")
            return
        }
        
        PLYPresentationManager.presentationDisplayed(
            presentation = presentation
        )
    }

    @JvmStatic
    fun clientPresentationClosed(presentation: PLYPresentationBase.Loaded) {
        PLYPresentationManager.presentationClosed(presentation)
    }

    //region STORE EXTENSION

    /**
     * Get all the products declared in your store console associated to subscription base plans and one time products
     *
     * @return List<[PLYProduct]>
     */
    @JvmStatic
    fun allProducts(onSuccess: (List<PLYProduct>) -> Unit, onError: (Throwable) -> Unit) {
        // onSuccess runs inside the try, so an exception thrown by onSuccess itself is delivered
        // to onError. Both callbacks run on the main thread.
        fentenoScope.launch(Dispatchers.Main) {
            try {
                onSuccess.invoke(allProducts())
            } catch (t: Throwable) {
                onError.invoke(t)
            }
        }
    }

    @JvmStatic
    fun allProducts(callback: ProductsListener) {
        allProducts({ products -> callback.onSuccess(products) }, { error -> callback.onFailure(error) })
    }

    /**
     * Every product and plan lookup in this object goes through this call and scans its result
     * linearly.
     */
    suspend fun allProducts(): List<PLYProduct> = PLYProductsManager.allProducts(true)

    /**
     * Get a product associated to a productId
     *
     * @param vendorId String
     */
    @JvmStatic
    fun product(vendorId: String, onSuccess: (PLYProduct?) -> Unit, onError: (Throwable) -> Unit) {
        fentenoScope.launch(Dispatchers.Main) {
            try {
                onSuccess.invoke(product(vendorId))
            } catch (error: Throwable) {
                onError.invoke(error)
            }
        }
    }

    @JvmStatic
    fun product(vendorId: String, callback: ProductListener) {
        product(vendorId, { product -> callback.onSuccess(product) }, { error -> callback.onFailure(error) })
    }

    /**
     * The first product with a matching vendorId wins. The result is null when none matches.
     */
    suspend fun product(vendorId: String): PLYProduct? = allProducts().firstOrNull { it.vendorId == vendorId }

    /**
     * Get a plan associated to a planId
     *
     * @param vendorId String
     *
     * @param onSuccess (plan: [PLYPlan])
     */
    @JvmStatic
    fun plan(vendorId: String?, onSuccess: (PLYPlan?) -> Unit, onError: (Throwable) -> Unit) {
        fentenoScope.launch(Dispatchers.Main) {
            try {
                onSuccess.invoke(plan(vendorId))
            } catch (error: Throwable) {
                onError.invoke(error)
            }
        }
    }

    @JvmStatic
    fun plan(vendorId: String, callback: PlanListener) {
        // A non-null vendorId always reaches the nullable overload, so the early null return never
        // applies on this path.
        plan(vendorId, { plan -> callback.onSuccess(plan) }, { error -> callback.onFailure(error) })

    }

    suspend fun plan(vendorId: String?): PLYPlan? {
        // A null vendorId returns null without loading the product list.
        vendorId ?: return null
        // This searches plans across all products in list order. When vendor ids repeat, the first
        // match wins.
        return allProducts().flatMap { product -> product.plans }.firstOrNull { it.vendorId == vendorId }
    }

    /**
     * Get a plan associated to a planSku
     * @param sku String
     */
    @JvmStatic
    fun plan(sku: String, basePlanId: String?, onSuccess: (PLYPlan?) -> Unit, onError: (Throwable) -> Unit) {
        fentenoScope.launch(Dispatchers.Main) {
            try {
                onSuccess.invoke(plan(sku, basePlanId))
            } catch (error: Throwable) {
                onError.invoke(error)
            }
        }
    }

    /**
     * The sku is compared with the plan's productId. How a null basePlanId matches is decided by
     * sameBasePlan.
     */
    suspend fun plan(sku: String, basePlanId: String?): PLYPlan? {
        return allProducts()
            .flatMap { it.plans }
            .firstOrNull { plan ->
                plan.store_product_id == sku && plan.sameBasePlan(basePlanId)
            }
    }

    /**
     * Purchase a plan
     *
     * @param activity Activity Used by Google to anchor the Purchase process
     * @param plan PLYPlan
     * @param offer PLYPromoOffer
     */
    @JvmStatic
    fun purchase(
        activity: Activity,
        plan: PLYPlan,
        offer: PLYPromoOffer? = null,
        contentId: String? = null,
        onSuccess: ((PLYPlan?) -> Unit)? = null,
        onError: ((error: PLYError?) -> Unit)? = null
    ) {
        // The result and error handlers live in shared fields on PLYStoreManager, and restore uses
        // the same fields. A purchase or restore started before the previous one finishes replaces
        // the earlier caller's handlers.
        if (runningMode.checkCanValidateTransaction()) {
            // contentId is set on both the store manager and PLYEvent before the purchase starts,
            // so the events it produces carry it. These values are not cleared afterwards.
            PLYStoreManager.contentId = contentId
            PLYStoreManager.purchaseResultHandler = onSuccess
            PLYStoreManager.purchaseErrorHandler = onError
            PLYEvent.contentId = contentId
            PLYManager.purchase(activity, plan, offer)
        } else {
            // When the running mode cannot validate transactions, nothing is stored. onError
            // receives PLYError.Configuration synchronously.
            onError?.invoke(PLYError.Configuration)
        }
    }

    /**
     * restoreAllProducts
     *
     * Restore user purchases on app store side
     */
    @JvmStatic
    fun restoreAllProducts(
        onSuccess: ((PLYPlan?) -> Unit)? = null,
        onError: ((error: PLYError?) -> Unit)? = null
    ) {
        if (runningMode.checkCanValidateTransaction()) {
            PLYStoreManager.purchaseResultHandler = onSuccess
            PLYStoreManager.purchaseErrorHandler = onError
            // false selects a normal restore. silentRestoreAllProducts passes true.
            PLYManager.restorePurchases(false)
        } else {
            onError?.invoke(PLYError.Configuration)
        }
    }

    /**
     * silentRestoreAllProducts
     *
     * Restore user purchases on app store side in silent mode
     */
    @JvmStatic
    fun silentRestoreAllProducts(
        onSuccess: ((PLYPlan?) -> Unit)? = null,
        onError: ((error: PLYError?) -> Unit)? = null
    ) {
        if (runningMode.checkCanValidateTransaction()) {
            PLYStoreManager.purchaseResultHandler = onSuccess
            PLYStoreManager.purchaseErrorHandler = onError
            PLYManager.restorePurchases(true)
        } else {
            onError?.invoke(PLYError.Configuration)
        }
    }

    /**
     * synchronize
     *
     * Synchronize and validate user's subscriptions.
     *
     * @param onSuccess Called when synchronize succeeds with the synchronized [PLYPlan], if any.
     * @param onError Called when synchronize fails, or with [PLYError.NoStoreConfigured] when
     *   no store is configured.
     */
    @JvmStatic
    @JvmOverloads
    fun synchronize(
        onSuccess: ((plan: PLYPlan?) -> Unit)? = null,
        onError: ((error: PLYError?) -> Unit)? = null,
    ) {
        // With no store, onError is invoked synchronously on the calling thread and
        // synchronizePurchases is never reached.
        if (!PLYStoreManager.hasAnyStore()) {
            PLYLogger.w("synchronize() called with no store configured — no-op. Add a store via .stores(listOf(GoogleStore())) in Fenteno.Builder to enable purchase synchronization.")
            onError?.invoke(PLYError.NoStoreConfigured)
            return
        }
        // With no callbacks passed, the handlers installed by an earlier synchronize() call are
        // left in place and will still receive this call's result.
        if (onSuccess != null || onError != null) {
            // A single handler pair is stored globally; both are cleared on the first result.
            PLYStoreManager.synchronizeResultHandler = { plan ->
                PLYStoreManager.synchronizeResultHandler = null
                PLYStoreManager.synchronizeErrorHandler = null
                onSuccess?.invoke(plan)
            }
            // Both handlers are cleared before the caller's callback runs. A synchronize() call
            // made from inside that callback can then install new handlers without them being
            // wiped right afterwards.
            PLYStoreManager.synchronizeErrorHandler = { error ->
                PLYStoreManager.synchronizeResultHandler = null
                PLYStoreManager.synchronizeErrorHandler = null
                onError?.invoke(error)
            }
        }
        PLYManager.synchronizePurchases()
    }

    /**
     * User current subscriptions
     */
    @JvmStatic
    fun userSubscriptions(invalidateCache: Boolean = false, callback: SubscriptionsListener) {
        userSubscriptions(invalidateCache, { subscriptions -> callback.onSuccess(subscriptions) }, { error -> callback.onFailure(error) })
    }

    /**
     * User current subscriptions
     */
    @JvmStatic
    fun userSubscriptions(invalidateCache: Boolean = false, onSuccess: (List<PLYSubscriptionData>) -> Unit, onError: (Throwable) -> Unit) {
        fentenoScope.launch(Dispatchers.Main) {
            try {
                onSuccess.invoke(userSubscriptions(invalidateCache))
            } catch (error: Throwable) {
                onError.invoke(error)
            }
        }
    }

    suspend fun userSubscriptions(invalidateCache: Boolean = false): List<PLYSubscriptionData> = PLYManager.getActiveSubscriptions(invalidateCache)

    /**
     * Subscriptions history
     */
    fun userSubscriptionsHistory(invalidateCache: Boolean = false, callback: SubscriptionsListener) {
        userSubscriptionsHistory(invalidateCache, { subscriptions -> callback.onSuccess(subscriptions) }, { error -> callback.onFailure(error) })
    }

    /**
     * Subscriptions history
     */
    fun userSubscriptionsHistory(
        invalidateCache: Boolean = false,
        onSuccess: (List<PLYSubscriptionData>) -> Unit,
        onError: (Throwable) -> Unit,
    ) {
        fentenoScope.launch(Dispatchers.Main) {
            try {
                onSuccess.invoke(userSubscriptionsHistory(invalidateCache))
            } catch (error: Throwable) {
                onError.invoke(error)
            }
        }
    }

    suspend fun userSubscriptionsHistory(invalidateCache: Boolean = false): List<PLYSubscriptionData> = PLYManager.getExpiredSubscriptions(invalidateCache)

    //endregion

    //region DEEPLINKS

    /**
     *  Pass the received Uri to Fenteno SDK
     */
    @JvmStatic
    fun handleDeeplink(deeplink: Uri, activity: Activity? = null): Boolean {
        // The deeplink manager's result is returned unchanged.
        return PLYDeeplinkManager.handle(deeplink, activity)
    }

    /**
     * Route a deeplink previously passed to [Builder.handleDeeplink] through the normal
     * presentation path. Called from [start] once the SDK has configured. No-op if none is pending.
     */
    @VisibleForTesting
    internal fun consumePendingBuilderDeeplink() {
        // The read and the clear happen under one lock, so two concurrent callers never both
        // receive the same Uri, and it is routed at most once. Routing happens after the lock is
        // released, so the lock is not held during presentation work.
        val uri = synchronized(this) {
            pendingBuilderDeeplink.also { pendingBuilderDeeplink = null }
        } ?: return
        PLYDeeplinkManager.handle(uri)
    }

    /**
     * Built-in attributes from the session storage, without the `ply_identifiers_as_public_id` entry.
     */
    @JvmStatic
    fun getBuiltInAttributes(): Map<String, Any> {
        // Only this one key is filtered out. getBuiltInAttribute reads the same map unfiltered, so
        // the key is still readable there.
        return PLYSessionManager.sessionStorageToMap()
            .filterKeys { key ->
                key != "ply_identifiers_as_public_id"
            }
    }

    /**
     * Value of a single built-in attribute from the session storage, or `null` if absent.
     */
    @JvmStatic
    fun getBuiltInAttribute(key: String): Any? {
        return PLYSessionManager.sessionStorageToMap()[key]
    }

    /**
     *
     * Add a Fenteno External integration
     *
     * @param attribute Attribute: The external integration to add
     *
     * @param value String: Identifier value
     */
    @JvmStatic
    fun setAttribute(attribute: Attribute, value: String) {
        // When third-party integrations are disallowed, the call only logs and returns. No
        // attribute is stored and no error reaches the caller.
        if (PLYManager.privacyManager.disallowThirdPartyIntegrations()) {
            PLYLogger.log("Failed to add external integration for $attribute with $value.", e = IllegalStateException("External Integrations are disabled from Privacy dataProcessingPurposes"))
            return
        }
        // A single-entry map always lets EnumMap infer the key type.
        PLYIntegrationManager.setAttributes(EnumMap(mapOf(attribute to value)))
    }

    /**
     *
     * Add Fenteno External integrations
     *
     * @param attributes HashMap<Attribute,String>: The external integration to add
     */
    @JvmStatic
    fun setAttributes(attributes: HashMap<Attribute, String>) {
        if (PLYManager.privacyManager.disallowThirdPartyIntegrations()) {
            PLYLogger.log("Failed to add external integrations", e = IllegalStateException("External Integrations are disabled from Privacy dataProcessingPurposes"))
            return
        }
        PLYIntegrationManager.setAttributes(EnumMap<Attribute, String>(Attribute::class.java).apply { putAll(attributes) })
    }

    /**
     * Register a Kotlin-suspending interceptor that runs on every action of type [actionType].
     */
    @JvmStatic
    @PublishedApi
    @JvmName("interceptActionSuspend")
    internal fun interceptActionSuspend(
        actionType: KClass<out PLYPresentationAction>,
        interceptor: suspend (info: PLYInterceptorInfo, action: PLYPresentationAction) -> PLYInterceptResult,
    ) {
        PLYPresentationViewController.registerInterceptor(actionType, interceptor)
    }

    /**
     * Java-friendly variant — pass an actionType + a [PLYActionInterceptorCallback].
     */
    @JvmStatic
    fun interceptAction(actionType: Class<out PLYPresentationAction>, callback: PLYActionInterceptorCallback) {
        // This bridges a Java callback into a suspending interceptor. The coroutine stays
        // suspended until the callback delivers a result or the coroutine is cancelled. An
        // interceptor that never calls back therefore holds the action indefinitely.
        PLYPresentationViewController.registerInterceptor(actionType.kotlin) { info, action ->
            suspendCancellableCoroutine { cont ->
                // Guard against double-resume (callback called both sync and async, or twice).
                val resumed = AtomicBoolean(false)
                // Cancellation sets the flag as well, so a result that arrives after cancellation
                // does not resume a continuation that is already cancelled. Only the first of
                // several results is ever used.
                cont.invokeOnCancellation { resumed.set(true) }
                callback.onIntercept(info, action) { result ->
                    if (resumed.compareAndSet(false, true)) cont.resume(result)
                }
            }
        }
    }

    /**
     * Remove the action interceptor for [actionType].
     */
    @JvmStatic
    @PublishedApi
    @JvmName("removeActionInterceptorKClass")
    internal fun removeActionInterceptorKClass(actionType: KClass<out PLYPresentationAction>) {
        PLYPresentationViewController.removeInterceptor(actionType)
    }

    /**
     * Java-friendly variant.
     */
    @JvmStatic
    @JvmName("removeActionInterceptor")
    fun removeActionInterceptor(actionType: Class<out PLYPresentationAction>) {
        PLYPresentationViewController.removeInterceptor(actionType.kotlin)
    }

    /**
     * Remove every registered action interceptor.
     */
    @JvmStatic
    fun removeAllActionInterceptors() {
        PLYPresentationViewController.removeAllInterceptors()
    }

    /**
     * Kotlin idiomatic — `Fenteno.interceptAction<PLYPresentationAction.Navigate> { info, action -> ... }`.
     */
    inline fun <reified T : PLYPresentationAction> interceptAction(
        noinline interceptor: suspend (info: PLYInterceptorInfo, action: T) -> PLYInterceptResult,
    ) {
        // The wrapper is registered under T::class. The unchecked cast relies on only actions of
        // that type reaching it.
        interceptActionSuspend(T::class) { info, action ->
            @Suppress("UNCHECKED_CAST")
            interceptor.invoke(info, action as T)
        }
    }

    /**
     * Kotlin reified variant for removal.
     */
    inline fun <reified T : PLYPresentationAction> removeActionInterceptor() {
        removeActionInterceptorKClass(T::class)
    }

    /**
     * Registers a closure that is called when the user closes a paywall
     * 
     * @param handler - The closure to call when presentation dismissed
     */
    @JvmStatic
    fun setDefaultPresentationDismissHandler(handler: (PLYPresentationOutcome) -> Unit) {
        // This is one global handler, and each call replaces the previous one.
        PLYPresentationViewController.defaultCallbackDismissHandler = handler
    }

    /**
     * Register a provider for Custom Screen paywall steps.
     *
     * @param provider The custom screen provider, or null to clear.
     */
    @JvmStatic
    fun setCustomScreenProvider(provider: PLYCustomScreenProvider?) {
        // Passing null clears the provider.
        PLYFlowManager.customScreenProvider = provider
    }

    /*
    * Notify Fenteno when you have used (or consumed) a subscription content.
    */
    @JvmStatic
    fun userDidConsumeSubscriptionContent() {
        PLYEventManager.newEvent(PLYEvent.SubscriptionContentUsed())
    }

    @JvmStatic
    fun retrieveLogs(): List<String> {
        // This returns a copy, so later logging does not change the list the caller holds.
        return PLYLogger.logs.toList()
    }

    /**
     * Return the value assigned to an attribute key. Type will match the type of the attribute on the Fenteno web console.
     *
     * @param key - The key previously used to store the attribute.
     */
    @JvmStatic
    fun userAttribute(key: String): Any? {
        return FentenoUserAttribute.get(key)
    }

    /**
     * Return The current user attributes
     */
    @JvmStatic
    fun userAttributes(): Map<String, Any> {
        return FentenoUserAttribute.all
    }

    /**
     * Set a user attribute of type String (all Java types). When it is personal data, set the legal basis for its processing
     *
     * @param key - The key under which the value will be saved
     * @param value - The value to save
     * @param processingLegalBasis - The legal basis for the processing
     */
    @JvmStatic
    fun setUserAttribute(key: String, value: String, processingLegalBasis: PLYDataProcessingLegalBasis = PLYDataProcessingLegalBasis.OPTIONAL): Deferred<Boolean> {
        return FentenoUserAttribute.set(key, value, processingLegalBasis)
    }

    /**
     * Set a user attribute of type Integer (all Java types). When it is personal data, set the legal basis for its processing
     *
     * @param key - The key under which the value will be saved
     * @param value - The value to save
     * @param processingLegalBasis - The legal basis for the processing
     */
    @JvmStatic
    fun setUserAttribute(key: String, value: Int, processingLegalBasis: PLYDataProcessingLegalBasis = PLYDataProcessingLegalBasis.OPTIONAL): Deferred<Boolean> {
        return FentenoUserAttribute.set(key, value, processingLegalBasis)
    }

    /**
     * Set a user attribute of type Float (all Java types). When it is personal data, set the legal basis for its processing
     *
     * @param key - The key under which the value will be saved
     * @param value - The value to save
     * @param processingLegalBasis - The legal basis for the processing
     */
    @JvmStatic
    fun setUserAttribute(key: String, value: Float, processingLegalBasis: PLYDataProcessingLegalBasis = PLYDataProcessingLegalBasis.OPTIONAL): Deferred<Boolean> {
        return FentenoUserAttribute.set(key, value, processingLegalBasis)
    }

    /**
     * Set a user attribute of type Boolean (all Java types). When it is personal data, set the legal basis for its processing
     *
     * @param key - The key under which the value will be saved
     * @param value - The value to save
     * @param processingLegalBasis - The legal basis for the processing
     */
    @JvmStatic
    fun setUserAttribute(key: String, value: Boolean, processingLegalBasis: PLYDataProcessingLegalBasis = PLYDataProcessingLegalBasis.OPTIONAL): Deferred<Boolean> {
        return FentenoUserAttribute.set(key, value, processingLegalBasis)
    }

    /**
     * Set a user attribute of type Date (all Java types). When it is personal data, set the legal basis for its processing
     *
     * @param key - The key under which the value will be saved
     * @param value - The value to save
     * @param processingLegalBasis - The legal basis for the processing
     */
    @JvmStatic
    fun setUserAttribute(key: String, value: Date, processingLegalBasis: PLYDataProcessingLegalBasis = PLYDataProcessingLegalBasis.OPTIONAL): Deferred<Boolean> {
        return FentenoUserAttribute.set(key, value, processingLegalBasis)
    }

    /**
     * Set a user attribute of type Instant. When it is personal data, set the legal basis for its processing
     *
     * @param key - The key under which the value will be saved
     * @param value - The value to save
     * @param processingLegalBasis - The legal basis for the processing
     */
    @JvmStatic
    @RequiresApi(26)
    fun setUserAttribute(key: String, value: Instant, processingLegalBasis: PLYDataProcessingLegalBasis = PLYDataProcessingLegalBasis.OPTIONAL): Deferred<Boolean> {
        return FentenoUserAttribute.set(key, value, processingLegalBasis)
    }

    /**
     * Set a user attribute of type Array of String (all Java types). When it is personal data, set the legal basis for its processing
     *
     * @param key - The key under which the value will be saved
     * @param values - The values to save → Possible multiple values with array
     * @param processingLegalBasis - The legal basis for the processing
     */
    @JvmStatic
    fun setUserAttribute(key: String, values: Array<String>, processingLegalBasis: PLYDataProcessingLegalBasis = PLYDataProcessingLegalBasis.OPTIONAL): Deferred<Boolean> {
        return FentenoUserAttribute.set(key, values, processingLegalBasis)
    }

    /**
     * Set a user attribute of type Array of Int (all Java types). When it is personal data, set the legal basis for its processing
     *
     * @param key - The key under which the value will be saved
     * @param values - The values to save → Possible multiple values with array
     * @param processingLegalBasis - The legal basis for the processing
     */
    @JvmStatic
    fun setUserAttribute(key: String, values: Array<Int>, processingLegalBasis: PLYDataProcessingLegalBasis = PLYDataProcessingLegalBasis.OPTIONAL): Deferred<Boolean> {
        return FentenoUserAttribute.set(key, values, processingLegalBasis)
    }

    /**
     * Set a user attribute of type Array of Float (all Java types). When it is personal data, set the legal basis for its processing
     *
     * @param key - The key under which the value will be saved
     * @param values - The values to save → Possible multiple values with array
     * @param processingLegalBasis - The legal basis for the processing
     */
    @JvmStatic
    fun setUserAttribute(key: String, values: Array<Float>, processingLegalBasis: PLYDataProcessingLegalBasis = PLYDataProcessingLegalBasis.OPTIONAL): Deferred<Boolean> {
        return FentenoUserAttribute.set(key, values, processingLegalBasis)
    }

    /**
     * Set a user attribute of type Array of Boolean (all Java types). When it is personal data, set the legal basis for its processing
     *
     * @param key - The key under which the value will be saved
     * @param values - The values to save → Possible multiple values with array
     * @param processingLegalBasis - The legal basis for the processing
     */
    @JvmStatic
    fun setUserAttribute(key: String, values: Array<Boolean>, processingLegalBasis: PLYDataProcessingLegalBasis = PLYDataProcessingLegalBasis.OPTIONAL): Deferred<Boolean> {
        return FentenoUserAttribute.set(key, values, processingLegalBasis)
    }

    /**
     * Set multiple user attributes of any supported type at once. When using personal data, set the processing legal basis for the attribute that would not match the default legal basis
     *
     * @param map - A [Map] of [String] to [Any] for multiple values
     * @param processingLegalBasis - The default processing legal basis
     */
    @JvmStatic
    fun setUserAttributes(map: Map<String, Any>, processingLegalBasis: PLYDataProcessingLegalBasis = PLYDataProcessingLegalBasis.OPTIONAL): Deferred<Boolean> {
        return FentenoUserAttribute.setMultiple(map, processingLegalBasis)
    }

    /**
     * Increment an integer user attribute by a given value.
     *
     * @param key - The key of the attribute to increment
     * @param value - The value to increment by (default is 1)
     * @param processingLegalBasis - The legal basis for the processing
     */
    @JvmStatic
    @JvmOverloads
    fun incrementUserAttribute(key: String, value: Int = 1, processingLegalBasis: PLYDataProcessingLegalBasis = PLYDataProcessingLegalBasis.OPTIONAL): Deferred<Boolean> {
        return FentenoUserAttribute.increment(key, value, processingLegalBasis)
    }

    /**
     * Decrement an integer user attribute by a given value.
     *
     * @param key - The key of the attribute to decrement
     * @param value - The value to decrement by (default is 1)
     * @param processingLegalBasis - The legal basis for the processing
     */
    @JvmStatic
    @JvmOverloads
    fun decrementUserAttribute(key: String, value: Int = 1, processingLegalBasis: PLYDataProcessingLegalBasis = PLYDataProcessingLegalBasis.OPTIONAL): Deferred<Boolean> {
        return FentenoUserAttribute.decrement(key, value, processingLegalBasis)
    }

    /**
     * Clear all custom user attributes.
     */
    @JvmStatic
    fun clearUserAttributes(): Deferred<Boolean> {
        return FentenoUserAttribute.clearAll()
    }

    /**
     * Remove values for the custom attribute specified by their key
     *
     * @param key - The key of the value to clear
     */
    @JvmStatic
    fun clearUserAttribute(key: String): Deferred<Boolean> {
        return FentenoUserAttribute.clear(key)
    }

    /**
     * Clear built-in attributes information. In general, you will have to call userLogout first, then clearBuiltInAttributes
     */
    fun clearBuiltInAttributes() {
        toLog("Clearing built-in attributes such as displayed screens, campaigns, a/b tests, active and expired subscriptions.", "https://sdk-docs.example/su/fBC3osb0", logLevel = LogLevel.WARN)
        // Screens and campaigns are cleared from user data storage before the session storage is
        // cleared.
        PLYUserDataStorage.clearScreens()
        PLYUserDataStorage.clearCampaigns()
        PLYSessionManager.clearAll()
    }

    /**
     * Revoke user's consent for data processing
     *
     * @param purposes - The [Set] of [PLYDataProcessingPurpose] the user wants to revoke consents for — will keep the other ones consented
     */
    fun revokeDataProcessingConsent(purposes: Set<PLYDataProcessingPurpose>) {
        PLYManager.privacyManager.setDataProcessingPurposes(purposes)
    }

    /**
     * Set a dynamic offering override for a specific paywall placement.
     *
     * @param reference - The paywall placement identifier or presentation vendor id targeted by the offering
     * @param planVendorId - The vendor id of the plan that should be displayed/purchased through this placement
     * @param offerVendorId - The optional offer to apply to the specific plan
     * @return `true` when the offering has been stored, `false` otherwise
     */
    suspend fun setDynamicOffering(
        reference: String,
        planVendorId: String,
        offerVendorId: String? = null,
    ): Boolean = PLYUserDataStorage.setDynamicOffering(reference, planVendorId, offerVendorId)

    /**
     * Callback variant of [setDynamicOffering] for Java callers.
     */
    @JvmStatic
    fun setDynamicOffering(
        reference: String,
        planVendorId: String,
        offerVendorId: String? = null,
        callback: (Boolean) -> Unit,
    ) {
        fentenoScope.launch(Dispatchers.Main) {
            try {
                // The callback runs inside the try. If it throws, it is called a second time with
                // false. Storage failures also yield false.
                callback(setDynamicOffering(reference, planVendorId, offerVendorId))
            } catch (error: Throwable) {
                callback(false)
            }
        }
    }

    /**
     * Get all currently active dynamic offerings for this device's current user.
     *
     * @return The list of dynamic offerings that have been set and have not been consumed yet
     */
    suspend fun getDynamicOfferings(): List<PLYDynamicOffering> = PLYUserDataStorage.getDynamicOfferings()

    /**
     * Callback variant of [getDynamicOfferings] for Java callers.
     */
    @JvmStatic
    fun getDynamicOfferings(callback: (List<PLYDynamicOffering>) -> Unit) {
        fentenoScope.launch(Dispatchers.Main) {
            try {
                // A failed read yields an empty list. If the callback itself throws, it is called
                // again with an empty list.
                callback(getDynamicOfferings())
            } catch (error: Throwable) {
                callback(emptyList())
            }
        }
    }

    /**
     * Remove a specific dynamic offering by its attached paywall placement or presentation vendor id.
     *
     * @param reference - The paywall placement identifier and/or presentation vendor id targeted by the offering to remove
     */
    @JvmStatic
    fun removeDynamicOffering(reference: String) {
        PLYUserDataStorage.removeDynamicOffering(reference)
    }

    /**
     * Clear all stored dynamic offerings for the current user.
     */
    @JvmStatic
    fun clearDynamicOfferings() {
        PLYUserDataStorage.clearDynamicOfferings()
    }

    /**
     * Set the theme mode preference for the SDK.
     *
     * Paywalls and flows will be displayed in the specified theme mode.
     *
     * @param mode - The theme mode to apply
     */
    @JvmStatic
    fun setThemeMode(mode: PLYThemeMode) {
        PLYPresentationManager.currentThemeMode = mode
    }

    /**
     * Get the current theme mode preference.
     *
     * @return The current [PLYThemeMode]
     */
    @JvmStatic
    fun getThemeMode(): PLYThemeMode {
        return PLYPresentationManager.currentThemeMode
    }

    //endregion

    //region BUILDER

    /**
     * Build your Fenteno singleton
     *
     * @property context Context
     * @property apiKey String
     * @property userId String?
     * @property stores MutableList<Store>
     * @property logLevel LogLevel
     * @property logcatEnabled Boolean
     */
    class Builder constructor(
        val context: Context
    ) {

        private var apiKey: String? = null
        private var userId: String? = null
        /**
         * stores() appends, so repeated calls accumulate, and duplicates are kept.
         */
        private val stores: MutableList<Store> = mutableListOf()
        private var logLevel: LogLevel = LogLevel.ERROR
        private var logcatEnabled: Boolean = true
        private var allowDeeplink: Boolean = true
        private var allowCampaigns: Boolean = true
        private var automaticDeeplinkHandling: Boolean = true
        private var deeplinkUri: Uri? = null
        private var runningMode: PLYRunningMode = PLYRunningMode.Observer
        /**
         * This separates an explicit Observer from the default Observer, so that only the default
         * triggers the one-time notice in build().
         */
        private var runningModeExplicitlySet: Boolean = false

        init {
            // Only the application context is kept, so the singleton never holds an Activity.
            PLYManager.context = context.applicationContext
        }
        /**
         * Your API Key used to identify your application
         *
         * @param apiKey String
         */
        fun apiKey(apiKey: String) = apply { this.apiKey = apiKey }

        /**
         * Associate the current user to the userId
         * @param userId String
         */
        fun userId(userId: String?) = apply { this.userId = userId }


        /**
         * Add stores to the ones the SDK will use
         *
         * @param list List<Store>
         */
        fun stores(list: List<Store>) = apply { this.stores.addAll(list) }

        /**
         * Set log level for console output
         */
        fun logLevel(level: LogLevel) = apply { this.logLevel = level }

        /**
         * Set to false in order to prevent the ability to route messages to logcat.
         */
        fun logcatEnabled(enabled: Boolean) = apply { this.logcatEnabled = enabled }

        /**
         * Set to false in order to prevent the SDK from using deeplinked paywalls
         */
        fun allowDeeplink(allow: Boolean) = apply { this.allowDeeplink = allow }

        /**
         * Set to false in order to prevent the SDK from using campaigns paywalls
         */
        fun allowCampaigns(allow: Boolean) = apply { this.allowCampaigns = allow }

        /**
         * False: the SDK does not handle deeplinks on its own; integrators handle them via `Fenteno.handleDeeplink`.
         * True (default): the SDK handles them.
         */
        fun automaticDeeplinkHandling(enabled: Boolean) = apply { this.automaticDeeplinkHandling = enabled }

        /**
         * Hand the SDK a deeplink URI that arrived before the SDK is ready.
         * The SDK stores it and, once started, routes it through the normal paywall
         * presentation path (same as a `Fenteno.handleDeeplink` call). A null URI is ignored.
         */
        fun handleDeeplink(uri: Uri?) = apply { this.deeplinkUri = uri }

        /**
         * Current running mode.
         *
         * Default: `Observer`. Set to `Full` when Fenteno should handle and validate purchases.
         */
        fun runningMode(runningMode: PLYRunningMode) = apply {
            this.runningMode = runningMode
            // The flag is recorded even when Observer is passed, which suppresses the default-mode
            // notice.
            this.runningModeExplicitlySet = true
        }

        /**
         * Apply the configuration to the Fenteno singleton
         */
        fun build(): Fenteno = Fenteno.apply {
            // This is assigned again because any Builder created after this one would have
            // overwritten PLYManager.context in its init.
            PLYManager.context = context.applicationContext
            this.apiKey = this@Builder.apiKey
            // Clearing first means each build replaces the store list rather than merging with
            // stores from an earlier build.
            PLYStoreManager.availableStores.clear()
            PLYStoreManager.availableStores.addAll(this@Builder.stores)
            PLYSessionManager.register()
            // A null userId leaves the current login state as it is. No logout happens here.
            userId?.let {
                PLYUserManager.loginUser(it, null)
            }
            this.logLevel = this@Builder.logLevel
            this.logcatEnabled = this@Builder.logcatEnabled
            // These go through the singleton's setters. If the SDK is already initialized and a
            // flag turns from false to true, deep links are reopened.
            this.allowDeeplink = this@Builder.allowDeeplink
            this.allowCampaigns = this@Builder.allowCampaigns
            this.automaticDeeplinkHandling = this@Builder.automaticDeeplinkHandling
            // build() always overwrites the pending deeplink, so a null from this Builder clears
            // one stashed by an earlier build. start() drains it only after a successful
            // configure.
            this.pendingBuilderDeeplink = this@Builder.deeplinkUri
            this.runningMode = this@Builder.runningMode

            // Log the Observer-by-default change once per process when no running mode was set.
            if (!runningModeExplicitlySet && migrationMessageLogged.compareAndSet(false, true)) {
                PLYLogger.d(
                    "Running in Observer mode by default (v6.0.0 change). " +
                    "Call .runningMode(PLYRunningMode.Full) on Fenteno.Builder if you want Fenteno to handle and validate purchases.",
                )
            }

            // Misconfiguration signal for "Full mode enabled but no stores".
            if (stores.isEmpty()) {
                if (runningMode == PLYRunningMode.Full) {
                    PLYLogger.w(
                        "Full mode enabled but no stores configured. " +
                        "Purchase validation was requested but no store is available. " +
                        "Add a store via .stores(listOf(GoogleStore())) or switch to Observer mode.",
                    )
                } else {
                    PLYLogger.i(
                        "No stores configured — running in storeless mode. " +
                        "Paywalls, campaigns, deeplinks, and user attributes work normally. " +
                        "Purchase APIs will not be supported.",
                    )
                }
            }
        }

        companion object {
            /**
             * This is shared by every Builder instance, which makes the notice once per process.
             */
            private val migrationMessageLogged = AtomicBoolean(false)
        }
    }

    //endregion
}
