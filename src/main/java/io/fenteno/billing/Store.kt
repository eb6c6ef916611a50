package io.fenteno.billing

import android.app.Activity
import android.content.Context

import io.fenteno.ext.DistributionType
import io.fenteno.ext.State
import io.fenteno.ext.StoreProduct
import io.fenteno.ext.StoreType
import io.fenteno.ext.presentation.PLYSubscriptionOffer
import io.fenteno.managers.PLYStoreManager
import io.fenteno.models.PLYError
import io.fenteno.models.PLYPlan
import io.fenteno.models.PLYProduct
import io.fenteno.models.PLYPromoOffer
import io.fenteno.models.PLYPurchaseReceipt

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * A store the SDK sells through (added with Fenteno.Builder.stores). PLYStoreManager selects the
 * first available one. The store holds the purchase state that PLYStoreManager exposes.
 */
abstract class Store {

    /** Version of the store integration, compared with the minimum PLYStoreManager requires. */
    abstract val versionCode: String

    abstract val type: StoreType

    /** Content id of the purchase in progress, saved with the purchased store product id. */
    var contentId: String? = null

    /** The purchase in progress, read when its validation fails. */
    var currentPurchase: StorePurchase? = null
        protected set

    private val state = MutableStateFlow<State>(State.Empty)

    abstract fun isReady(): Boolean

    abstract fun isAvailable(): Boolean

    abstract suspend fun checkAvailability(): Boolean

    /** Version of the store's billing library on the device, if known. */
    abstract fun getStoreVersion(context: Context): String?

    /** Connects to the store; callback receives whether it is connected, or the error. */
    abstract fun connect(callback: ((isConnected: Boolean, error: PLYError?) -> Unit)? = null)

    abstract fun disconnect()

    /** Store products of the given distribution type that match plans. */
    abstract suspend fun getProducts(product: DistributionType, plans: List<PLYPlan>): Collection<StoreProduct>

    /** Plans of the given type the user has bought. */
    abstract suspend fun getHistory(type: DistributionType): Collection<PLYPlan>

    abstract suspend fun getSubscriptionsPurchasesToken(): Collection<String>

    abstract suspend fun getNonConsumablesPurchasesToken(): Collection<String>

    /** Hands purchases still pending in the store to validation. */
    abstract suspend fun handlePendingPurchases()

    abstract fun restorePurchases(_isSilent: Boolean)

    abstract fun synchronizePurchases(auto: Boolean, callback: ((PLYError) -> Unit)?)

    abstract fun purchase(activity: Activity, plan: PLYPlan, product: PLYProduct, offer: PLYPromoOffer?)

    /** Consumes a purchase in the store; true when it was consumed. */
    abstract suspend fun consume(purchaseReceipt: PLYPurchaseReceipt): Boolean

    /** Opens the store's page to cancel a subscription. */
    abstract fun cancel(activity: Activity, currentSubscription: PLYPlan?)

    abstract fun getPromoCodeUrl(): String?

    abstract fun storeCountry(): String?

    abstract fun getSubscriptionOffer(plan: PLYPlan, storeOfferId: String?): PLYSubscriptionOffer?

    fun getState(): StateFlow<State> = state

    /**
     * Sets the purchase state. A state carrying an error is also reported to the error handler of
     * the purchase or restoration in progress.
     */
    fun updateState(state: State) {
        this.state.value = state
        state.error?.let { PLYStoreManager.purchaseErrorHandler?.invoke(it) }
    }
}

/** A purchase started through [Store.purchase]. */
data class StorePurchase(val plan: PLYPlan, val offer: PLYPromoOffer?)
