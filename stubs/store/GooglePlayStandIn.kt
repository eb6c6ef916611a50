// A stand-in for Google Play for tests and the example, used in place of the Play Billing library
// (which is not in the build): not a defect of the SDK. It sells the store products of
// products.json next to this file. A purchase is unpaid (it fails, no receipt) unless a test sets
// paid; a paid purchase hands its receipt to the SDK's own validation. It is never part of the SDK.
package io.fenteno.stubs.store

import android.app.Activity
import android.content.Context
import io.fenteno.billing.ReceiptValidationManager
import io.fenteno.billing.Store
import io.fenteno.billing.StorePurchase
import io.fenteno.ext.DistributionType
import io.fenteno.ext.State
import io.fenteno.ext.StoreOffer
import io.fenteno.ext.StorePricingPhase
import io.fenteno.ext.StoreProduct
import io.fenteno.ext.StoreType
import io.fenteno.ext.presentation.PLYSubscriptionOffer
import io.fenteno.managers.PLYContentIdManager
import io.fenteno.managers.PLYManager
import io.fenteno.managers.PLYStoreManager
import io.fenteno.models.PLYError
import io.fenteno.models.PLYPlan
import io.fenteno.models.PLYProduct
import io.fenteno.models.PLYPromoOffer
import io.fenteno.models.PLYPurchaseReceipt
import java.io.File
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Sells the products of [productsFile]. Purchases the user holds live only in this instance.
 */
open class GooglePlayStandIn(productsFile: File = File("stubs/store/products.json")) : Store() {

    /** Set by tests only: when true, a purchase is paid and its receipt goes to validation. */
    @Volatile
    var paid = false

    override val versionCode: String = "600002"

    override val type: StoreType = StoreType.GOOGLE_PLAY_STORE

    private val catalog: Catalog = Json { ignoreUnknownKeys = true }
        .decodeFromString(Catalog.serializer(), productsFile.readText())

    /** Paid purchases the user holds, as the store would list them. */
    private val owned = CopyOnWriteArrayList<OwnedPurchase>()

    private val validation = ReceiptValidationManager(this)

    @Volatile
    private var connected = false

    override fun isReady(): Boolean = connected

    override fun isAvailable(): Boolean = true

    override suspend fun checkAvailability(): Boolean = true

    /** No billing library is on the device. */
    override fun getStoreVersion(context: Context): String? = null

    override fun connect(callback: ((isConnected: Boolean, error: PLYError?) -> Unit)?) {
        connected = true
        callback?.invoke(true, null)
    }

    override fun disconnect() {
        connected = false
    }

    override suspend fun getProducts(product: DistributionType, plans: List<PLYPlan>): Collection<StoreProduct> =
        catalog.products.filter { storeProduct ->
            storeProduct.type.isSubscription() == product.isSubscription() && plans.any {
                it.store_product_id == storeProduct.productId && it.sameBasePlan(storeProduct.basePlanId)
            }
        }

    override suspend fun getHistory(type: DistributionType): Collection<PLYPlan> =
        owned.filter { it.type == type }.mapNotNull { purchase ->
            PLYManager.storage.products.flatMap { it.plans }.firstOrNull {
                it.store_product_id == purchase.receipt.productId && it.sameBasePlan(purchase.receipt.basePlanId)
            }
        }

    override suspend fun getSubscriptionsPurchasesToken(): Collection<String> =
        owned.filter { it.type.isSubscription() }.map { it.receipt.purchaseToken }

    override suspend fun getNonConsumablesPurchasesToken(): Collection<String> =
        owned.filter { it.type == DistributionType.NON_CONSUMABLE }.map { it.receipt.purchaseToken }

    /** A purchase here is paid or failed at once: none is ever pending. */
    override suspend fun handlePendingPurchases() = Unit

    override fun restorePurchases(_isSilent: Boolean) {
        val purchases = owned.toList()
        if (purchases.isEmpty()) {
            // Answered through the SDK's ordered path, after the RestoreStarted it posted.
            PLYStoreManager.updateState(State.RestorationFailed(_isSilent).apply { error = PLYError.AbsentReceipt })
            return
        }
        purchases.forEachIndexed { index, purchase ->
            validation.validate(
                purchase.receipt,
                isRestoration = true,
                isSilent = _isSilent,
                isLastValidation = index == purchases.lastIndex
            )
        }
    }

    override fun synchronizePurchases(auto: Boolean, callback: ((PLYError) -> Unit)?) {
        val purchases = owned.toList()
        if (purchases.isEmpty()) {
            PLYStoreManager.notifySynchronizeSuccess(null)
            return
        }
        purchases.forEach { purchase ->
            val product = PLYManager.storage.products.firstOrNull { product ->
                product.plans.any { it.store_product_id == purchase.receipt.productId }
            }
            if (product == null) {
                callback?.invoke(PLYError.ProductNotFound)
            } else {
                validation.synchronize(purchase.receipt, product, auto)
            }
        }
    }

    override fun purchase(activity: Activity, plan: PLYPlan, product: PLYProduct, offer: PLYPromoOffer?) {
        currentPurchase = StorePurchase(plan, offer)
        val productId = plan.store_product_id
        if (productId == null || catalog.products.none { it.productId == productId && plan.sameBasePlan(it.basePlanId) }) {
            updateState(State.PurchaseFailed.apply { error = PLYError.ProductNotFound })
            return
        }
        if (!paid) {
            updateState(State.PurchaseFailed.apply { error = PLYError.AbsentReceipt })
            return
        }
        val receipt = PLYPurchaseReceipt(
            productId = productId,
            purchaseToken = "standin-token-${UUID.randomUUID()}",
            basePlanId = plan.basePlanId,
            storeOfferId = offer?.storeOfferId,
            shouldConsume = plan.type == DistributionType.CONSUMABLE,
        )
        owned.add(OwnedPurchase(receipt, plan.type))
        // Once the purchase has its token, its content id moves from the store product to the token.
        PLYContentIdManager.getForStoreProductId(productId)?.let {
            PLYContentIdManager.saveForPurchaseToken(receipt.purchaseToken, it)
            PLYContentIdManager.removeForProduct(productId)
        }
        validation.validate(receipt, isRestoration = false)
    }

    override suspend fun consume(purchaseReceipt: PLYPurchaseReceipt): Boolean {
        owned.removeAll { it.receipt.purchaseToken == purchaseReceipt.purchaseToken }
        return true
    }

    /** There is no subscription page to open. */
    override fun cancel(activity: Activity, currentSubscription: PLYPlan?) = Unit

    /** Promo codes are not sold here. */
    override fun getPromoCodeUrl(): String? = null

    override fun storeCountry(): String? = catalog.country

    override fun getSubscriptionOffer(plan: PLYPlan, storeOfferId: String?): PLYSubscriptionOffer? {
        val storeProduct = catalog.products.firstOrNull {
            it.productId == plan.store_product_id && plan.sameBasePlan(it.basePlanId)
        } ?: return null
        val offer = storeProduct.offerList.firstOrNull { it.offerId == storeOfferId } ?: return null
        return PLYSubscriptionOffer(
            basePlanId = storeProduct.basePlanId,
            offerId = offer.offerId,
            offerToken = listOfNotNull(storeProduct.productId, storeProduct.basePlanId, offer.offerId).joinToString(":")
        )
    }

    private class OwnedPurchase(val receipt: PLYPurchaseReceipt, val type: DistributionType)

    @Serializable
    private class Catalog(
        val country: String? = null,
        val products: List<CatalogProduct> = emptyList(),
    )

    @Serializable
    private class CatalogProduct(
        @SerialName("product_id") val productId: String,
        @SerialName("base_plan_id") val basePlanId: String? = null,
        val type: DistributionType,
        @SerialName("currency_code") val currency: String? = null,
        @SerialName("offers") val offerList: List<CatalogOffer> = emptyList(),
    ) : StoreProduct {
        override fun productId(): String = productId
        override fun basePlanId(): String? = basePlanId
        override fun currencyCode(): String? = currency
        override fun offers(): List<StoreOffer> = offerList.map { offer ->
            StoreOffer(offer.offerId, offer.phases.map { StorePricingPhase(it.price, it.billingPeriod, it.billingCycleCount) })
        }
    }

    @Serializable
    private class CatalogOffer(
        @SerialName("offer_id") val offerId: String? = null,
        val phases: List<CatalogPhase> = emptyList(),
    )

    @Serializable
    private class CatalogPhase(
        val price: Double,
        @SerialName("billing_period") val billingPeriod: String,
        @SerialName("billing_cycle_count") val billingCycleCount: Int = 0,
    )

    private fun DistributionType.isSubscription(): Boolean =
        this == DistributionType.RENEWING_SUBSCRIPTION || this == DistributionType.NON_RENEWING_SUBSCRIPTION
}
