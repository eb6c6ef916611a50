/*
 * Drives a web checkout: it posts a receipt for the chosen provider with the last presentation's
 * attribution data, returns the receipt id as the client reference, and prepares a lazy job that
 * polls the receipt until it reports COMPLETED or the attempts run out. getClientReferenceId must
 * run before startPolling, since only it creates the job. Results reach the app as PLYStoreManager
 * states and PLYEventManager events. While the app is in the background, polling parks on a
 * continuation shared through pollingContinuation, onStart resumes it, and cancelProcess tears
 * down the job, the continuation and the lifecycle observer together.
 */
package io.fenteno.billing.web_checkout

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import io.fenteno.common.PLYCoroutineScope
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.PLYReceiptStatus
import io.fenteno.ext.State
import io.fenteno.managers.PLYEventManager
import io.fenteno.managers.PLYManager
import io.fenteno.managers.PLYSessionManager
import io.fenteno.managers.PLYStoreManager
import io.fenteno.models.PLYApiErrorResponse
import io.fenteno.models.PLYError
import io.fenteno.models.PLYPurchaseResponse
import io.fenteno.models.PLYReceipt
import io.fenteno.models.PLYReceiptResponse
import io.fenteno.models.PLYWebCheckoutProvider
import io.fenteno.models.PLYWebCheckoutReceiptBody
import io.fenteno.network.PLYApiRepository
import java.io.IOException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.resume
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import retrofit2.Response

class WebCheckoutManager internal constructor(
    private val apiService: PLYApiRepository
) : PLYCoroutineScope, DefaultLifecycleObserver {
    override val job: CompletableJob = SupervisorJob()
    /**
     * Set only by prepareReceiptPolling and cleared by cancelProcess; it is created lazily, so
     * nothing polls until startPolling.
     */
    private var pollingJob: Job? = null
    /**
     * Lifecycle observers are added and removed through this handler because
     * ProcessLifecycleOwner's lifecycle must be changed on the main thread.
     */
    internal val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Holds the continuation of a polling loop parked in the background; getAndSet(null) in
     * onStart and cancelProcess lets only one of them resume or cancel it.
     */
    internal val pollingContinuation = AtomicReference<CancellableContinuation<Unit>?>(null)

    /**
     * Returns null for a blank URL, or for a failed request with an unsupported provider. For a
     * supported provider, a failed request is reported and the network error is thrown. It also
     * throws when the server says the receipt is already completed. Otherwise it returns the
     * receipt id and, for a supported provider with a receipt, arms polling without starting it.
     */
    suspend fun getClientReferenceId(
        provider: PLYWebCheckoutProvider,
        url: String?
    ): String? {
        if (url.isNullOrBlank()) {
            PLYStoreManager.updateState(
                State.PurchaseFailed.apply {
                    error = PLYError.Unknown().apply {
                        message = "Web URL is null or blank"
                    }
                }
            )

            return null
        } else {
            val response = sendReceipt(provider)

            val receiptResponse: PLYReceipt? =
                if (response.isSuccessful) {
                    // A successful response with no body gives a null receipt, so null is returned
                    // and no polling is prepared.
                    response.body()?.receipt
                } else {
                    PLYLogger.d("Network Error $response")
                    val errorResponse = getErrorMessage(response)
                    val error = PLYApiErrorResponse.parseError(errorResponse)
                    val reception = PLYError.Network(
                        response.code(),
                        error?.format()
                    )
                    PLYLogger.w("Send receipt error $reception")
                    // Only supported providers report failure and throw; other providers just get
                    // null back.
                    if (provider.isSupported()) {
                        webCheckoutFailed(provider, url)

                        throw reception
                    }

                    return null
                }

            // The complete state is published before the exception, so listeners learn of the
            // success even though the caller gets no id.
            if (receiptResponse?.validationStatus == PLYReceiptStatus.COMPLETED) {
                PLYStoreManager.updateState(State.PurchaseComplete())
                throw IllegalStateException("Web checkout receipt ${receiptResponse.id} is already completed with (status=${receiptResponse.validationStatus})")
            }

            val clientReferenceId = receiptResponse?.id

            if (receiptResponse != null && provider.isSupported()) {
                prepareReceiptPolling(receiptResponse, provider, url)
            }

            return clientReferenceId
        }
    }

    fun startPolling() {
        pollingJob?.start()
    }

    private fun prepareReceiptPolling(
        receipt: PLYReceipt,
        provider: PLYWebCheckoutProvider,
        url: String?
    ) {
        // Cancels any job from an earlier call, so only one receipt is polled at a time.
        pollingJob?.cancel()

        pollingJob = launch(Dispatchers.IO, start = CoroutineStart.LAZY) {
            PLYEventManager.newEvent(PLYEvent.ReceiptCreated(lastPurchasedActionPresentation = PLYSessionManager.lastPurchasedActionPresentation))

            val validationFrequency =
                PLYManager.storage.configuration.webCheckoutReceiptStatusPollingFrequency
            // Used as a count of remaining attempts, not seconds: with a value of 60 and a
            // frequency of 5, the loop makes up to 60 requests, one every 5 seconds, about 300
            // seconds in all.
            var validationTimeout = PLYManager.storage.configuration.webCheckoutReceiptValidationTimeout

            // When cancelProcess cancels this job after a COMPLETED status, the loop ends at its
            // next check or suspension without reaching the failure branch.
            while (isActive && validationTimeout > 0L) {
                delay(TimeUnit.SECONDS.toMillis(validationFrequency.toLong()))
                validationTimeout--
                awaitForegroundIfNeeded()
                // Runs only after awaitForegroundIfNeeded returns, so requests wait until the app
                // is visible again.
                val receiptResponse = PLYManager.network {
                    PLYManager.apiService.getWebCheckoutReceipt(provider.value, receipt.id)
                }
                withContext(Dispatchers.Main) {
                    val purchases = receiptResponse.body()
                    val currentReceipt = purchases?.receipt
                    // Failed or empty responses are ignored, and the loop tries again on the next
                    // tick, still using up an attempt.
                    if (receiptResponse.isSuccessful && purchases != null && currentReceipt != null) {
                        verifyReceiptStatus(currentReceipt, purchases, provider, url)
                    }
                }
            }

            // Polling ran out of retries without a final receipt status
            if (validationTimeout == 0L) {
                // Reached only when every attempt was used; a negative configured value skips both
                // the loop and this branch.
                withContext(Dispatchers.Main) {
                    PLYStoreManager.updateState(
                        State.PurchaseFailed.apply {
                            error = PLYError.ValidationFailed()
                        }
                    )
                    PLYEventManager.newEvent(
                        PLYEvent.WebCheckoutError(
                            provider = provider.name,
                            url = url,
                            errorMessage = PLYError.AbsentReceipt.message
                        )
                    )
                }
                // Ends this job, so a later startPolling on the same reference does nothing.
                cancel()
            }
        }
    }

    /**
     * Attribution fields come from the last presentation that led to a purchase. When there is
     * none, all of them are null except contentId, which falls back to PLYEvent.contentId.
     */
    private suspend fun sendReceipt(webCheckoutProvider: PLYWebCheckoutProvider): Response<PLYReceiptResponse> {
        val presentation = PLYSessionManager.lastPurchasedActionPresentation
        val params = PLYWebCheckoutReceiptBody(
            abTestId = presentation?.internalAbTestId,
            abTestVariantId = presentation?.internalAbTestVariantId,
            presentationId = presentation?.internalId,
            placementId = presentation?.internalPlacementId,
            campaignId = presentation?.internalCampaignId,
            flowId = presentation?.flow?.id,
            flowStepId = presentation?.flow?.stepId,
            contentId = presentation?.contentId ?: PLYEvent.contentId,
            audienceId = presentation?.internalAudienceId
        )

        return PLYManager.network {
            apiService.verifyWebCheckout(
                providerId = webCheckoutProvider.value,
                body = params
            )
        }
    }

    /**
     * Only a COMPLETED status acts; any other status returns without effect, so polling continues.
     * Cancelling from inside the polling job stops that same job once this returns.
     */
    internal suspend fun verifyReceiptStatus(
        receipt: PLYReceipt,
        purchases: PLYPurchaseResponse,
        provider: PLYWebCheckoutProvider,
        url: String?
    ): Any = withContext(Dispatchers.Main) {
        if (receipt.validationStatus == PLYReceiptStatus.COMPLETED) {
            PLYStoreManager.updateState(State.PurchaseComplete())
            cancelProcess()
        }
    }

    /**
     * Calling it again changes nothing, since the job is already null and the continuation already
     * taken. Clearing pollingJob also makes startPolling a no-op.
     */
    fun cancelProcess() {
        pollingJob?.cancel()
        pollingJob = null
        pollingContinuation.getAndSet(null)?.cancel()
        mainHandler.post {
            ProcessLifecycleOwner.get().lifecycle.removeObserver(this@WebCheckoutManager)
        }
    }

    /**
     * Reads the raw error body off the main thread; an IOException while reading gives null, which
     * the caller passes on to PLYApiErrorResponse.parseError.
     */
    private suspend fun getErrorMessage(response: Response<PLYReceiptResponse>): String? {
        return try {
            withContext(Dispatchers.Default) {
                response.errorBody()?.string()
            }

        } catch (e: IOException) {
            PLYLogger.d("Error parsing error", e)

            null
        }
    }

    /**
     * Reports failure in two ways: a PurchaseFailed state with a validation error, and a
     * WebCheckoutError event tagged with the provider and URL.
     */
    internal fun webCheckoutFailed(
        provider: PLYWebCheckoutProvider,
        url: String?
    ) {
        PLYStoreManager.updateState(
            State.PurchaseFailed.apply {
                error = PLYError.ValidationFailed()
            }
        )

        PLYEventManager.newEvent(
            PLYEvent.WebCheckoutError(
                provider = provider.name,
                url = url,
                errorMessage = PLYError.AbsentReceipt.message
            )
        )
    }

    private fun isAppInForeground(): Boolean {
        return PLYSessionManager.isApplicationVisible()
    }

    /**
     * Fires on every app start while registered but only resumes a parked poll; getAndSet ensures
     * a continuation already cancelled by cancelProcess is never resumed.
     */
    override fun onStart(owner: LifecycleOwner) {
        super.onStart(owner)

        pollingContinuation.getAndSet(null)?.let {
            if (it.isActive) {
                it.resume(Unit)
            }
        }
    }

    // Suspends until the app comes back to the foreground (resumed from onStart), giving up after 20 minutes
    private suspend fun awaitForegroundIfNeeded() {
        // A visible app polls right away without touching the lifecycle.
        if (isAppInForeground()) return
        try {
            // If the app stays in the background for 20 minutes, the whole process is cancelled
            // instead of polling being resumed.
            withTimeout(20.minutes) {
                suspendCancellableCoroutine<Unit> { continuation ->
                    pollingContinuation.set(continuation)
                    // The continuation is stored before the observer is added. If the app has
                    // already started, LifecycleRegistry sends onStart to the new observer at
                    // once, so a return to the foreground just before registering still resumes
                    // the wait.
                    mainHandler.post {
                        ProcessLifecycleOwner.get().lifecycle.addObserver(this@WebCheckoutManager)
                    }
                }
            }
        } catch (e: TimeoutCancellationException) {
            // Also cancels this job, so polling stops instead of carrying on after the timeout.
            cancelProcess()
        }
    }
}
