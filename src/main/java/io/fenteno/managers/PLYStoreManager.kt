/*
 * Picks one billing Store out of a candidate list and forwards purchases, restores,
 * synchronisation, product queries and state updates to it. checkAvailabilityOfInAppPurchase has
 * to select a store before the other calls do anything useful. Until then they return empty
 * collections, do nothing, or report PLYError.NoStoreConfigured through the callbacks. Purchase
 * state is held in the selected store, and updateState writes to it asynchronously on
 * fentenoScope. Synchronisation outcomes go to handlers that are registered and fired through the
 * setters and notify methods.
 */
package io.fenteno.managers

import android.app.Activity
import android.content.Context

import androidx.annotation.RestrictTo
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.asLiveData

import io.fenteno.billing.Store
import io.fenteno.common.fentenoScope
import io.fenteno.ext.DistributionType
import io.fenteno.ext.LogLevel
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.State
import io.fenteno.ext.StoreProduct
import io.fenteno.ext.StoreType
import io.fenteno.ext.toLog
import io.fenteno.ext.presentation.PLYSubscriptionOffer
import io.fenteno.models.PLYError
import io.fenteno.models.PLYPlan
import io.fenteno.models.PLYProduct
import io.fenteno.models.PLYPromoOffer
import io.fenteno.models.PLYPurchaseReceipt
import io.fenteno.models.PLYReceiptResponse
import io.fenteno.models.Presentation
import io.fenteno.models.PricingInfo

import kotlin.coroutines.resume

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

import retrofit2.Response

object PLYStoreManager {

    /**
     * Candidate stores, walked in list order by checkAvailabilityOfInAppPurchase and emptied by
     * close.
     */
    internal val availableStores = mutableListOf<Store>()
    /**
     * The selected store; when it is null, most methods fall back to an empty result, a no-op or a
     * NoStoreConfigured error.
     */
    private var store: Store? = null
    internal var purchaseResultHandler: ((PLYPlan) -> Unit)? = null
    /**
     * Invoked here by restorePurchases and synchronizePurchases when no store is selected.
     */
    internal var purchaseErrorHandler: ((PLYError) -> Unit)? = null
    /**
     * Both synchronize handlers fire only through notifySynchronizeSuccess and
     * notifySynchronizeError; a null handler means the notification is dropped.
     */
    internal var synchronizeResultHandler: ((PLYPlan?) -> Unit)? = null
    internal var synchronizeErrorHandler: ((PLYError) -> Unit)? = null

    internal fun hasAnyStore(): Boolean = availableStores.isNotEmpty()

    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    fun setSynchronizeResultHandler(handler: ((PLYPlan?) -> Unit)?) {
        synchronizeResultHandler = handler
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    fun setSynchronizeErrorHandler(handler: ((PLYError) -> Unit)?) {
        synchronizeErrorHandler = handler
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    fun notifySynchronizeSuccess(plan: PLYPlan? = null) {
        synchronizeResultHandler?.invoke(plan)
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    fun notifySynchronizeError(error: PLYError) {
        synchronizeErrorHandler?.invoke(error)
    }

    internal suspend fun checkAvailabilityOfInAppPurchase(context: Context?) {
        // A store that is already selected and ready skips the whole search.
        if (this.store?.isReady() == true) return
        PLYLogger.internalLog("Checking Store availability", null, LogLevel.INFO)
        for (store in availableStores) {
            // The store is assigned before it is checked, so after a loop with no available store
            // the last candidate tried stays selected.
            this.store = store
            // An unparsable versionCode becomes 0 and so falls below the threshold, which throws.
            val currentStoreVersion = store.versionCode.toIntOrNull() ?: 0
            val recommendedStoreVersion = "600002".toIntOrNull() ?: currentStoreVersion

            // Check if the store version is at least the minimum required version
            if (currentStoreVersion < recommendedStoreVersion) {
                val message = "Your dependency for ${store.type} is not up to date, your current version is $currentStoreVersion, please update to version 6.0.0-rc.3"
                PLYLogger.w(message)
                // Throwing here stops the search, so one outdated candidate aborts selection even
                // if a later one would qualify.
                throw PLYError.InvalidStoreVersion(message)
            }

            PLYLogger.d("Checking availability of ${this.store?.type}")
            // The first candidate that reports availability wins and the loop ends.
            if (store.checkAvailability()) {
                PLYLogger.d("Store is ${this.store?.type}")
                this.checkStoreVersion(context)
                this.store?.connect()
                break
            }
        }
    }

    /**
     * Takes the text before the first dot as the major version: "8.1.0" gives 8, which is above 7,
     * so a warning is logged; "7.2" gives 7 and no warning; non-numeric text counts as 0.
     */
    internal fun checkStoreVersion(context: Context?) {
        if (context == null) return
        val storeVersion = this.store?.getStoreVersion(context)
        if (storeVersion != null) {
            val major = storeVersion.split(".").firstOrNull()
            if(major != null && (major.toIntOrNull() ?: 0) > 7) {
                "[GooglePlay] Billing library version $storeVersion detected, a conflict may occur, please check our documentation.".toLog(
                    "https://docs.example/su/28h1xdy",
                    LogLevel.WARN,
                )
            }
        }
    }

    suspend fun verifyPurchase(receipt: PLYPurchaseReceipt, restore: Boolean = false): Response<PLYReceiptResponse> {
        return PLYManager.network {
            verifyPurchaseRequest(receipt, restore)
        }
    }

    /**
     * Chooses the first plan whose store product id and base plan match the receipt; with a null
     * product or no match, pricingInfo stays null.
     */
    fun fillPurchaseReceipt(product: PLYProduct?, receipt: PLYPurchaseReceipt): PLYPurchaseReceipt {
        val plan = product?.plans?.firstOrNull {
            it.store_product_id == receipt.productId && it.sameBasePlan(receipt.basePlanId)
        }

        val pricingInfo = plan?.let { plan ->
            var info = PricingInfo(
                price = plan.amount(receipt.storeOfferId),
                currencyCode = plan.currencyCode(),
                subscriptionDurationType = plan.freeTrialPeriod(receipt.storeOfferId)?.unit?.value,
                subscriptionDurationCount = plan.freeTrialDuration(receipt.storeOfferId),
                planDurationType = plan.period()?.unit?.value,
                planDurationCount = plan.duration(),
                quantity = receipt.pricingInfo?.quantity,
            )

            // Overwrite intro pricing info
            plan.offerAmount(receipt.storeOfferId).let {
                // Intro fields are added only for a positive offer amount; an amount of 0 leaves
                // the info without intro pricing.
                if (it > 0) {
                    info = info.copy(introPrice = it,
                        introDurationType = plan.offerPeriod(receipt.storeOfferId)?.unit?.value,
                        introDurationCount = plan.offerDuration(receipt.storeOfferId).toInt(),
                        introCyclesCount = plan.offerCycles(receipt.storeOfferId).toInt()
                        )
                }
            }

            info
        }

        // The content id comes from the purchase token first, then from the id that purchase saved
        // for the store product, then from PLYEvent.
        val contentId = PLYContentIdManager.getForPurchaseToken(receipt.purchaseToken) ?:
                        PLYContentIdManager.getForStoreProductId(receipt.productId) ?:
                        PLYEvent.contentId

        // Attributes the receipt to the presentation of the last purchase action, else to the last
        // one displayed.
        val currentPresentation = PLYSessionManager.lastPurchasedActionPresentation ?: PLYSessionManager.lastDisplayedPresentation
        return receipt.copy(
            isRestore = true,
            pricingInfo = pricingInfo,
            contentId = contentId,
            internalPresentationId = currentPresentation?.internalId,
            internalPlacementId = currentPresentation?.internalPlacementId,
            internalAudienceId = currentPresentation?.internalAudienceId,
            internalAbTestId = currentPresentation?.internalAbTestId,
            internalAbTestVariantId = currentPresentation?.internalAbTestVariantId,
            internalCampaignId = currentPresentation?.internalCampaignId,
            flowId = currentPresentation?.flow?.id,
            flowStepId = currentPresentation?.flow?.stepId
        )
    }

    suspend fun syncPurchase(receipt: PLYPurchaseReceipt, auto: Boolean): Response<PLYReceiptResponse> {
        return PLYManager.network {
            syncPurchaseRequest(receipt, auto)
        }
    }

    /**
     * The three product getters differ only in DistributionType, and each returns an empty list
     * without a store.
     */
    suspend fun getSubscriptions(
        subscriptions: List<PLYPlan>,
    ): Collection<StoreProduct> = store?.getProducts(
        product = DistributionType.RENEWING_SUBSCRIPTION,
        plans = subscriptions
    ) ?: listOf()

    suspend fun getNonConsumables(
        nonConsumables: List<PLYPlan>,
    ): Collection<StoreProduct> = store?.getProducts(
        product = DistributionType.NON_CONSUMABLE,
        plans = nonConsumables
    ) ?: listOf()

    suspend fun getConsumables(
        consumables: List<PLYPlan>,
    ): Collection<StoreProduct> = store?.getProducts(
        product =  DistributionType.CONSUMABLE,
        plans = consumables
    ) ?: listOf()

    suspend fun getHistory(): Collection<PLYPlan> = store?.getHistory(DistributionType.RENEWING_SUBSCRIPTION)
        ?: listOf()

    suspend fun getSubscriptionsPurchasesToken(): Collection<String> = store?.getSubscriptionsPurchasesToken() ?: emptyList()

    suspend fun getNonConsumablesPurchasesToken(): Collection<String> = store?.getNonConsumablesPurchasesToken() ?: emptyList()

    suspend fun handlePendingPurchases() {
        store?.handlePendingPurchases()
    }

    fun restorePurchases(isSilent: Boolean) {
        // updateState forwards to the selected store, so with no store both this state and
        // RestorationFailed go nowhere; the failure is reported only through purchaseErrorHandler.
        updateState(State.RestoreStarted)
        store?.restorePurchases(_isSilent = isSilent) ?: run {
            updateState(State.RestorationFailed(isSilent = isSilent))
            purchaseErrorHandler?.invoke(PLYError.NoStoreConfigured)
        }
    }

    fun synchronizePurchases(auto: Boolean = false, callback: ((PLYError) -> Unit)? = null) {
        // Without a store, the NoStoreConfigured error goes to both the given callback and the
        // shared purchaseErrorHandler.
        store?.synchronizePurchases(auto, callback) ?: run {
            callback?.invoke(PLYError.NoStoreConfigured)
            purchaseErrorHandler?.invoke(PLYError.NoStoreConfigured)
        }
    }

    suspend fun connect(): Boolean {
        PLYLogger.d("Start connection to ${this.store?.type}")
        // Waits for the store connection callback, failing after 10 seconds
        return withTimeout(10000L) {
            suspendCancellableCoroutine { continuation ->
                store?.connect { response, _ ->
                    continuation.resume(response)
                }
            }
        }
    }

    fun disconnect() {
        PLYLogger.d("Disconnect from ${this.store?.type}")
        store?.disconnect()
    }

    fun close() {
        // Disconnects while the store reference is still set, then clears both the selection and
        // the candidates, so selection finds nothing until stores are added again.
        disconnect()
        store = null
        availableStores.clear()
    }

    val storeType: StoreType? get() = store?.type

    fun getPromoCodeUrl() = store?.getPromoCodeUrl()

    val purchaseStateLiveData: LiveData<State> get() {
        // Without a store this returns a new MutableLiveData that has no value and is not tied to
        // any later store.
        return store?.getState()?.asLiveData() ?: MutableLiveData()
    }

    /**
     * Without a store each read yields a fresh flow fixed at State.Empty.
     */
    val purchaseState: StateFlow<State> get() = store?.getState() ?: MutableStateFlow(State.Empty)

    fun hasStore() = store != null

    /**
     * Connects before every purchase; the callback runs only if a store is selected.
     */
    fun purchase(activity: Activity, plan: PLYPlan, product: PLYProduct, offer: PLYPromoOffer?) {

        store?.connect { isConnected, billingError ->
            if (isConnected) {
                val contentId = store?.contentId
                val storeProductId = plan.store_product_id
                if (contentId != null && storeProductId != null) {
                    // Saving the content id under the store product id lets fillPurchaseReceipt
                    // find it later when no id was stored for the purchase token.
                    PLYContentIdManager.saveForStoreProductId(
                        storeProductId,
                        contentId
                    )
                }
                store?.purchase(
                    activity = activity,
                    plan = plan,
                    product = product,
                    offer = offer);
            } else {
                // A connection failure is reported as state code -1, carrying the billing error
                // or, if that is null, a network connection error.
                updateState(State.Error(-1).apply {
                    error = billingError ?: PLYError.CloudServiceNetworkConnectionFailed
                })
            }
        }
    }

    fun readyToPurchase() {
        // Emits Setup only when the selected store is ready; otherwise Empty.
        if(store?.isReady() == true) {
            updateState(State.Setup)
        } else {
            updateState(State.Empty)
        }
    }

    fun openCancellationPage(activity: Activity, currentSubscription: PLYPlan?) {
        store?.cancel(activity, currentSubscription)
    }

    /**
     * Returns the launched Job; the state is applied asynchronously, so it may not be visible when
     * this returns.
     */
    fun updateState(
        state: State,
    ) = fentenoScope.launch {
        applyState(state)
    }

    /**
     * The state lives in the selected store; without a store it goes nowhere.
     */
    private fun applyState(state: State) {
        store?.updateState(state)
    }

    /**
     * Fetches the store details again when a plan of [presentation] has a store product id that
     * no loaded plan has store details for yet.
     */
    internal suspend fun enrichPresentation(presentation: Presentation) {
        // Returns early when the presentation has no plan list.
        val storeProductIds = presentation.plans?.mapNotNull { it.storeProductId } ?: return
        // Example: with presentation ids ["a"] and a loaded plan "a" whose storeProduct is null,
        // missing is true and products are refreshed, provided a store is selected.
        val missing = PLYManager.storage.products
            .flatMap { it.plans }
            .any { it.store_product_id in storeProductIds && it.storeProduct == null }
        if (missing && hasStore()) PLYProductsManager.refreshProducts()
    }

    fun isStoreAvailable(): Boolean {
        // Requires the store to be both available and ready; false without a store.
        return store?.isAvailable() == true && store?.isReady() == true
    }

    var contentId: String?
        get() = store?.contentId
        set(value) {
            // Setting the value has no effect while no store is selected.
            store?.contentId = value
        }

    fun getStoreCountry(): String? = store?.storeCountry()

    fun getSubscriptionOffer(plan: PLYPlan, storeOfferId: String?): PLYSubscriptionOffer? = store?.getSubscriptionOffer(plan, storeOfferId)
}
