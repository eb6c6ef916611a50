/*
 * Thin suspend wrappers over PLYApi that adapt arguments: a refresh flag becomes a Cache-Control
 * header, null query options an empty map, log text a plain-text body, and parameters are
 * reordered to the endpoint's signature. Each call returns the raw Retrofit Response, so callers
 * check the status and body themselves.
 */
package io.fenteno.network

import io.fenteno.models.PLYConfiguration
import io.fenteno.models.PLYPurchaseReceipt
import io.fenteno.models.PLYPurchaseResponse
import io.fenteno.models.PLYReceiptResponse
import io.fenteno.models.PLYWebCheckoutReceiptBody
import io.fenteno.network.dto.PresentationResponseWrapper
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Response

/**
 * The backend requests the SDK makes, other than the attribute-based presentation requests
 * ([PLYPaywallRepository]) and the events (AnalyticsService).
 */
internal class PLYApiRepository(private val api: PLYApi) {

    /** [forceRefresh] bypasses any cached configuration. */
    suspend fun getConfiguration(forceRefresh: Boolean = false): Response<PLYConfiguration> =
        api.getConfiguration(if (forceRefresh) "no-cache" else null)

    suspend fun getPresentationPreview(presentationId: String?): Response<PresentationResponseWrapper> =
        api.getPresentationPreview(presentationId)

    /**
     * A null displayedAt omits the displayed_at parameter.
     */
    suspend fun getPresentationForFlow(flowId: String, displayedAt: String?): Response<PresentationResponseWrapper> =
        api.getPresentationForFlow(flowId, displayedAt)

    suspend fun getPresentation(
        presentationId: String?,
        productId: String?,
        planId: String?,
        retry: Boolean,
        queryOptions: Map<String, String>?,
        displayedAt: String?,
    ): Response<PresentationResponseWrapper> =
        api.getPresentation(presentationId, productId, planId, retry, displayedAt, queryOptions.orEmpty())

    /**
     * Takes the step and action before the version but passes the version second, as the path
     * needs; a null flowActionId drops action_id.
     */
    suspend fun getPresentationForFlowAction(
        flowId: String,
        flowStepId: String,
        flowActionId: String?,
        flowVersion: String,
        retry: Boolean,
    ): Response<PresentationResponseWrapper> =
        api.getPresentationForFlowAction(flowId, flowVersion, flowStepId, flowActionId, retry)

    /**
     * providerId is a path segment, e.g. "stripe" gives web_checkout/stripe/receipts.
     */
    suspend fun getWebCheckoutReceipt(providerId: String, receiptId: String?): Response<PLYPurchaseResponse> =
        api.getWebCheckoutReceipt(providerId, receiptId)

    /**
     * Creates the receipt whose status getWebCheckoutReceipt later reads under the same
     * providerId.
     */
    suspend fun verifyWebCheckout(providerId: String, body: PLYWebCheckoutReceiptBody): Response<PLYReceiptResponse> =
        api.verifyWebCheckout(providerId, body)

    /**
     * restore is sent as the restore query parameter.
     */
    suspend fun verifyPurchaseRequest(receipt: PLYPurchaseReceipt, restore: Boolean): Response<PLYReceiptResponse> =
        api.verifyReceipt(receipt, restore)

    /** [auto] tells a synchronization the SDK started itself from one the app asked for. */
    suspend fun syncPurchaseRequest(receipt: PLYPurchaseReceipt, auto: Boolean): Response<PLYReceiptResponse> =
        api.syncReceipt(receipt, auto)

    /**
     * Returns the subscriptions of the user named by the request headers.
     */
    suspend fun getSubscriptions(): Response<PLYPurchaseResponse> = api.getSubscriptions()

    /**
     * Logs are posted as a raw text/plain body, not through the JSON converter.
     */
    suspend fun sendLogsResponse(logs: String): Response<Unit> =
        api.sendLogs(logs.toRequestBody("text/plain".toMediaType()))
}
