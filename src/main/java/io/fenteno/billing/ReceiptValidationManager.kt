/*
 * Sends store purchase receipts to the backend, applies the validation status the backend returns,
 * and reports failures as events and store states. A validation or synchronization coroutine fills
 * the receipt, sends it, and passes a good answer to verifyReceiptStatus, which calls
 * updateReceiptStatus on the main thread. If the status is not COMPLETED yet, checkReceipt starts
 * one polling coroutine that asks the backend again until the status is COMPLETED, a request
 * fails, or the attempts run out. The polling job and the set of consumed tokens are shared by
 * every receipt this manager handles. A second non-final receipt therefore cancels the polling of
 * the first one.
 */
package io.fenteno.billing

import androidx.annotation.VisibleForTesting

import io.fenteno.common.PLYCoroutineScope
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.Fenteno
import io.fenteno.ext.PLYReceiptStatus
import io.fenteno.ext.State
import io.fenteno.managers.PLYEventManager
import io.fenteno.managers.PLYManager
import io.fenteno.managers.PLYProductsManager
import io.fenteno.managers.PLYSessionManager
import io.fenteno.managers.PLYStoreManager
import io.fenteno.models.PLYApiErrorResponse
import io.fenteno.models.PLYError
import io.fenteno.models.PLYProduct
import io.fenteno.models.PLYPurchaseReceipt
import io.fenteno.models.PLYPurchaseResponse
import io.fenteno.models.PLYReceipt
import io.fenteno.models.PLYReceiptResponse
import io.fenteno.models.toExpiredSubscriptionData
import io.fenteno.models.toSubscriptionData
import io.fenteno.storage.userSubscriptions.PLYUserSubscriptionsStorage

import java.io.IOException

import kotlin.coroutines.cancellation.CancellationException

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import retrofit2.Response

/**
 * The injected store consumes purchases, receives failure states, and supplies the current
 * purchase's plan and offer for failure events.
 */
internal class ReceiptValidationManager(private val store: Store) : PLYCoroutineScope {
    /**
     * A SupervisorJob lets one failed validation coroutine end without cancelling the others that
     * were launched in this scope.
     */
    override val job: CompletableJob = SupervisorJob()

    /**
     * Holds at most one polling coroutine. checkReceipt and cancelReceiptPolling replace or clear
     * it.
     */
    private var receiptPollingJob: Job? = null

    /**
     * Lives only in memory for the lifetime of this manager. It keeps the same purchase token from
     * being consumed twice when a receipt is validated again.
     */
    private val consumedTokens = mutableSetOf<String>()

    fun validate(
        purchaseReceipt: PLYPurchaseReceipt,
        isRestoration: Boolean,
        isSilent: Boolean = false,
        isLastValidation: Boolean = true
    ): Job {
        // Returns the job so callers can wait for the network round trip or cancel it.
        return launch(Dispatchers.Default) {
            runValidation(
                purchaseReceipt = purchaseReceipt,
                isRestoration = isRestoration,
                isLastValidation = isLastValidation,
                isSilent = isSilent
            )
        }
    }

    /**
     * Sends the receipt to the backend, then consumes it if needed and applies the status of the
     * receipt that came back. A status that is not final yet is polled.
     */
    private suspend fun runValidation(
        purchaseReceipt: PLYPurchaseReceipt,
        isRestoration: Boolean,
        isLastValidation: Boolean,
        isSilent: Boolean
    ) {
        // Takes the first stored product with a plan whose store_product_id matches the receipt.
        // If none matches, product is null and is still passed on to fillPurchaseReceipt.
        val product = PLYManager.storage.products.firstOrNull { product ->
            product.plans.any { it.store_product_id == purchaseReceipt.productId }
        }
        val receipt = PLYStoreManager.fillPurchaseReceipt(product, purchaseReceipt)
        val response = receiptRequest { PLYStoreManager.verifyPurchase(receipt, restore = isRestoration) }
        val responseReceipt = response?.body()?.receipt
        // An HTTP success whose body has no receipt counts as a failure, the same as a thrown
        // request (null) or an error code.
        if (response == null || !response.isSuccessful || responseReceipt == null) {
            onReceiptCreationError(response, isRestoration, isSilent, receipt)
            return
        }

        val validator = Validator(
            responseReceipt = responseReceipt,
            purchaseReceipt = receipt,
            isRestoration = isRestoration,
            isLast = isLastValidation,
            isSilent = isSilent
        )
        // Consumption happens before the status is applied and whether or not the status is
        // already COMPLETED.
        consume(receipt)
        verifyReceiptStatus(responseReceipt, response.body()?.purchases, validator)
        // Only a non-final status starts polling. A COMPLETED receipt has already been handled
        // fully by verifyReceiptStatus.
        if (responseReceipt.validationStatus != PLYReceiptStatus.COMPLETED) {
            checkReceipt(validator)
        }
    }

    /**
     * Launch a coroutine that polls the receipt status,
     * cancelling any polling already running
     */
    private fun checkReceipt(validator: Validator) {
        // Cancels the previous polling before starting the new one, so only the latest receipt is
        // polled.
        receiptPollingJob?.cancel()
        receiptPollingJob = launch(Dispatchers.IO) {
            pollReceipt(validator)
        }
    }

    /**
     * Asks the backend for the receipt status again, every RECEIPT_POLLING_INTERVAL ms, until it
     * is final. A failed request, or no final status after RECEIPT_POLLING_ATTEMPTS, is reported
     * as a receipt check error.
     */
    private suspend fun pollReceipt(validator: Validator) {
        // Each attempt waits first. The first re-check therefore comes 5,000 ms after the start,
        // and the twelfth comes after about 60 s plus request time.
        repeat(RECEIPT_POLLING_ATTEMPTS) {
            delay(RECEIPT_POLLING_INTERVAL)
            val response = receiptRequest {
                // A synchronized receipt is polled through syncPurchase with auto set to false,
                // whatever auto value the first synchronization used.
                if (validator.isSynchronize) PLYStoreManager.syncPurchase(validator.purchaseReceipt, false)
                else PLYStoreManager.verifyPurchase(validator.purchaseReceipt, restore = validator.isRestoration)
            }
            val receipt = response?.body()?.receipt
            if (response == null || !response.isSuccessful || receipt == null) {
                checkingReceiptError(response, validator)
                return
            }
            verifyReceiptStatus(receipt, response.body()?.purchases, validator)
            // Returns on the first COMPLETED answer. updateReceiptStatus has already ended the
            // flow and cancelled this job.
            if (receipt.validationStatus == PLYReceiptStatus.COMPLETED) return
        }
        // Reached only after all attempts returned a non-final status. A null response yields an
        // error with no HTTP code and no message.
        checkingReceiptError(null, validator)
    }

    /**
     * Verify the receipt status on the main thread
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    internal suspend fun verifyReceiptStatus(
        receipt: PLYReceipt,
        purchases: PLYPurchaseResponse?,
        validator: Validator
    ) {
        // updateReceiptStatus, and with it refreshSubscriptionsFromReceipt and the state updates,
        // runs on Dispatchers.Main.
        withContext(Dispatchers.Main) {
            updateReceiptStatus(receipt, validator, this@ReceiptValidationManager, purchases)
        }
    }

    /**
     * Store subscriptions fetched from the receipt response in the storage
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    internal suspend fun refreshSubscriptionsFromReceipt(purchases: PLYPurchaseResponse?) {
        // The session storage is cleared before either branch, so the subscriptions written next
        // replace the earlier ones.
        PLYSessionManager.clearStorage()
        // A null response, or one with all three lists empty, takes the else branch.
        if (purchases != null && (purchases.subscriptions.isNotEmpty() || purchases.nonConsumables.isNotEmpty() || purchases.expiredSubscriptions.isNotEmpty())) {
            val userSubscriptions = purchases.toSubscriptionData()
            val expiredSubscriptions =
                purchases.toExpiredSubscriptionData()

            PLYUserSubscriptionsStorage.setActiveSubscriptions(userSubscriptions)
            PLYUserSubscriptionsStorage.setExpiredSubscriptions(expiredSubscriptions)
        } else {
            // The clearing runs in a separately launched coroutine, so it may finish after this
            // function has returned.
            launch { clearStaleSubscriptions() }
        }
    }

    /**
     * The receipt response holds no purchase: the user has no active or expired subscription.
     */
    private fun clearStaleSubscriptions() {
        PLYUserSubscriptionsStorage.setActiveSubscriptions(emptyList())
        PLYUserSubscriptionsStorage.setExpiredSubscriptions(emptyList())
    }

    /**
     * Consume a transaction through the store if needed
     */
    private suspend fun consume(purchaseReceipt: PLYPurchaseReceipt): Boolean {
        if (purchaseReceipt.shouldConsume) {
            val alreadyConsumed =
                consumedTokens.contains(purchaseReceipt.purchaseToken)
            // Skips consumption when this token was consumed before or when the running mode does
            // not allow validating transactions.
            if (!alreadyConsumed && Fenteno.runningMode.checkCanValidateTransaction()) {
                if (store.consume(purchaseReceipt)) {
                    // The token is recorded only after the store reports success, so a failed
                    // consume can be tried again on a later validation.
                    consumedTokens.add(purchaseReceipt.purchaseToken)
                    return true
                }
                return false
            } else {
                return false
            }
        } else {
            return false
        }
    }

    /**
     * Error happened during a status change aim
     */
    private fun checkingReceiptError(response: Response<PLYReceiptResponse>?, validator: Validator) {
        // Reading the error body can throw. Any Throwable is swallowed here, and the error is then
        // built without a message.
        val errorMessage = try {
            response?.errorBody()?.string()
        } catch (e: Throwable) {
            null
        }
        val networkError = PLYError.Network(
            response?.code(),
            PLYApiErrorResponse.parseError(errorMessage)?.format()
        )

        PLYLogger.w("Check receipt error $networkError")

        // Synchronization failures go only to the synchronize error handler: no event and no store
        // state is emitted.
        if (validator.isSynchronize) {
            PLYStoreManager.notifySynchronizeError(networkError)
            return
        } else {
            if (validator.isRestoration) {
                PLYEventManager.newEvent(
                    PLYEvent.RestoreFailed(
                        networkError,
                        store.currentPurchase?.plan?.vendorId
                    )
                )
            } else {
                PLYEventManager.newEvent(
                    PLYEvent.InAppPurchaseFailed(
                        networkError,
                        store.currentPurchase?.plan?.vendorId,
                        store.currentPurchase?.offer?.vendorId,
                        PLYSessionManager.lastPurchasedActionPresentation
                    )
                )
            }
        }


        // The failure state follows the event. A restoration keeps its silent flag so the caller
        // can decide whether to show the error.
        if (validator.isRestoration) {
            store.updateState(State.RestorationFailed(validator.isSilent).apply {
                error = networkError
            })
        } else {
            store.updateState(State.PurchaseFailed.apply {
                error = networkError
            })
        }
    }

    private suspend fun onReceiptCreationError(
        response: Response<PLYReceiptResponse>?,
        isRestoration: Boolean,
        isSilent: Boolean,
        receipt: PLYPurchaseReceipt
    ) {
        PLYLogger.d("Network Error $response")
        // Runs for the first request only. Polling failures go through checkingReceiptError
        // instead.
        val errorMessage = getErrorMessage(response)
        val networkError =
            PLYError.Network(response?.code(), PLYApiErrorResponse.parseError(errorMessage)?.format())

        PLYLogger.w("Send receipt error $networkError")
        if (isRestoration) {
            PLYEventManager.newEvent(
                PLYEvent.RestoreFailed(networkError, store.currentPurchase?.plan?.vendorId)
            )
            store.updateState(State.RestorationFailed(isSilent).apply {
                error = networkError
            })
        } else {
            PLYEventManager.newEvent(
                PLYEvent.InAppPurchaseFailed(
                    error = networkError,
                    plan = store.currentPurchase?.plan?.vendorId,
                    offer = store.currentPurchase?.offer?.vendorId,
                    presentationViewed = PLYSessionManager.lastPurchasedActionPresentation
                )
            )
            store.updateState(State.PurchaseFailed.apply {
                error = networkError
            })
        }
    }

    private suspend fun getErrorMessage(response: Response<PLYReceiptResponse>?): String? {
        try {
            // The error body is read on Dispatchers.Default. Only an IOException is caught and
            // turned into null, and other exceptions propagate.
            return withContext(Dispatchers.Default) {
                response?.errorBody()?.string()
            }
        } catch (e: IOException) {
            PLYLogger.d("Error parsing error", e)
        }
        return null
    }

    /**
     * Runs a receipt request. A request that throws (no network, unreadable answer) gives null.
     */
    private suspend fun receiptRequest(
        request: suspend () -> Response<PLYReceiptResponse>
    ): Response<PLYReceiptResponse>? {
        return try {
            request()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            PLYLogger.d("Receipt request failed", e)
            null
        }
    }

    /**
     * Called by updateReceiptStatus on every COMPLETED receipt, which can also stop polling
     * started for another receipt.
     */
    fun cancelReceiptPolling() {
        receiptPollingJob?.cancel()
        receiptPollingJob = null
    }

    fun synchronize(
        receipt: PLYPurchaseReceipt,
        product: PLYProduct,
        auto: Boolean
    ): Job {
        // Unlike validate, this launch gives no dispatcher, so it runs on the scope's own context.
        return launch {
            synchronizeReceipt(product, receipt, auto)
        }
    }

    /**
     * Sends a receipt found in the store to the backend without a purchase in progress. Errors go
     * to the synchronize error handler only.
     */
    private suspend fun synchronizeReceipt(product: PLYProduct, receipt: PLYPurchaseReceipt, auto: Boolean) {
        val filledReceipt = PLYStoreManager.fillPurchaseReceipt(product, receipt)
        val response = receiptRequest { PLYStoreManager.syncPurchase(filledReceipt, auto) }
        val responseReceipt = response?.body()?.receipt
        if (response == null || !response.isSuccessful || responseReceipt == null) {
            val errorMessage = getErrorMessage(response)
            PLYStoreManager.notifySynchronizeError(
                PLYError.Network(response?.code(), PLYApiErrorResponse.parseError(errorMessage)?.format())
            )
            return
        }

        // The remaining flags keep their defaults (isRestoration false, isLast true, isSilent
        // false). isSynchronize routes success, polling, and errors to the synchronize paths.
        val validator = Validator(responseReceipt, filledReceipt, isSynchronize = true)
        verifyReceiptStatus(responseReceipt, response.body()?.purchases, validator)
        if (responseReceipt.validationStatus != PLYReceiptStatus.COMPLETED) {
            checkReceipt(validator)
        }
    }

    /**
     * Carries one receipt's context from the first request through polling to updateReceiptStatus
     * and the error handlers.
     */
    class Validator(
        val responseReceipt: PLYReceipt,
        val purchaseReceipt: PLYPurchaseReceipt,
        val isRestoration: Boolean = false,
        val isLast: Boolean = true,
        val isSilent: Boolean = false,
        val isSynchronize: Boolean = false
    )

    private companion object {
        /**
         * For example, 12 attempts at 5,000 ms each give about one minute of polling before the
         * timeout error.
         */
        const val RECEIPT_POLLING_INTERVAL = 5_000L
        const val RECEIPT_POLLING_ATTEMPTS = 12
    }
}

/**
 * Applies a receipt status the backend answered. A completed receipt stores the user's purchases
 * from the response, then ends the synchronization, the restoration (on its last receipt) or the
 * purchase. Any other status changes nothing: polling goes on.
 */
internal suspend fun updateReceiptStatus(
    receipt: PLYReceipt,
    validator: ReceiptValidationManager.Validator,
    manager: ReceiptValidationManager,
    purchases: PLYPurchaseResponse?
) {
    // A pending or other non-final status leaves storage, states, and polling untouched.
    if (receipt.validationStatus != PLYReceiptStatus.COMPLETED) return

    manager.refreshSubscriptionsFromReceipt(purchases)

    val purchaseReceipt = validator.purchaseReceipt
    // The first plan must match both the store product id and the base plan. If none does, the
    // lookup falls back to the store product id alone, and plan may still be null.
    val plan = PLYManager.storage.products.flatMap { it.plans }.firstOrNull {
        it.store_product_id == purchaseReceipt.productId && it.sameBasePlan(purchaseReceipt.basePlanId)
    } ?: PLYProductsManager.getPlanFromStoreProductId(purchaseReceipt.productId)

    if (validator.isSynchronize) {
        PLYStoreManager.notifySynchronizeSuccess(plan)
    } else if (!validator.isRestoration || validator.isLast) {
        PLYStoreManager.updateState(State.PurchaseComplete())
        // PurchaseComplete is set even when no plan is found. Only the result handler and the
        // posted purchase data need a plan.
        if (plan != null) {
            PLYStoreManager.purchaseResultHandler?.invoke(plan)
            // Restorations do not post to mutableDataPurchase. Only new purchases do.
            if (!validator.isRestoration) Fenteno.mutableDataPurchase.postValue(plan)
        }
    }
    // Called last and also from inside the polling coroutine, which cancels the very job running
    // this call.
    manager.cancelReceiptPolling()
}
