package io.fenteno.network

import io.fenteno.models.PLYConfiguration
import io.fenteno.models.PLYPurchaseReceipt
import io.fenteno.models.PLYPurchaseResponse
import io.fenteno.models.PLYReceiptResponse
import io.fenteno.models.PLYWebCheckoutReceiptBody
import io.fenteno.network.dto.PresentationResponseWrapper
import kotlinx.serialization.json.JsonObject
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryMap

/**
 * The backend's endpoints, relative to [PLYNetworkManager.baseUrl]. NetworkInterceptor adds the
 * headers; it withholds the vendor id on the configuration, events, flows and presentation paths
 * when identification is disallowed. The user is the one named by those headers.
 */
internal interface PLYApi {

    /** A "no-cache" [cacheControl] asks the backend for a fresh configuration. */
    @GET("configuration")
    suspend fun getConfiguration(@Header("Cache-Control") cacheControl: String?): Response<PLYConfiguration>

    @GET("presentations_preview")
    suspend fun getPresentationPreview(@Query("presentation_id") presentationId: String?): Response<PresentationResponseWrapper>

    @GET("presentations/")
    suspend fun getPresentation(
        @Query("presentation_id") presentationId: String?,
        @Query("product_id") productId: String?,
        @Query("plan_id") planId: String?,
        @Query("retry") retry: Boolean,
        @Query("displayed_at") displayedAt: String?,
        @QueryMap queryOptions: Map<String, String>,
    ): Response<PresentationResponseWrapper>

    /** [body] holds "user_attributes" and "built_in_attributes". */
    @POST("presentations/placements/{placement_id}")
    suspend fun getPresentationForPlacement(
        @Path("placement_id") placementId: String,
        @Query("retry") retry: Boolean,
        @Query("displayed_at") displayedAt: String?,
        @Body body: JsonObject,
    ): Response<PresentationResponseWrapper>

    /** [body] holds "user_attributes", "built_in_attributes" and "campaign_ids". */
    @POST("presentations/events/{event_id}")
    suspend fun getPresentationForEvent(
        @Path("event_id") eventId: String,
        @Query("retry") retry: Boolean,
        @Query("displayed_at") displayedAt: String?,
        @Body body: JsonObject,
    ): Response<PresentationResponseWrapper>

    /** The first step of a flow. */
    @GET("flows/{flow_id}/presentations/")
    suspend fun getPresentationForFlow(
        @Path("flow_id") flowId: String,
        @Query("displayed_at") displayedAt: String?,
    ): Response<PresentationResponseWrapper>

    /** The step reached from [flowStepId] by [flowActionId], the same for every user. */
    @GET("flows/{flow_id}/versions/{version}/steps/{step_id}/presentations/")
    suspend fun getPresentationForFlowAction(
        @Path("flow_id") flowId: String,
        @Path("version") flowVersion: String,
        @Path("step_id") flowStepId: String,
        @Query("action_id") flowActionId: String?,
        @Query("retry") retry: Boolean,
    ): Response<PresentationResponseWrapper>

    /** The step reached from [flowStepId] by [flowActionId], chosen by the attributes in [body]. */
    @POST("flows/{flow_id}/versions/{version}/steps/{step_id}/presentations/")
    suspend fun getConditionalPresentationForFlowAction(
        @Path("flow_id") flowId: String,
        @Path("version") flowVersion: String,
        @Path("step_id") flowStepId: String,
        @Query("action_id") flowActionId: String?,
        @Body body: JsonObject,
    ): Response<PresentationResponseWrapper>

    @POST("events")
    suspend fun sendEvents(@Body batch: EventBatch): Response<EventResponse>

    @POST("receipts")
    suspend fun verifyReceipt(@Body receipt: PLYPurchaseReceipt, @Query("restore") restore: Boolean): Response<PLYReceiptResponse>

    @POST("receipts/synchronize")
    suspend fun syncReceipt(@Body receipt: PLYPurchaseReceipt, @Query("auto") auto: Boolean): Response<PLYReceiptResponse>

    /** The user's active and expired subscriptions. */
    @GET("subscriptions")
    suspend fun getSubscriptions(): Response<PLYPurchaseResponse>

    /** Creates the receipt that a web checkout will complete. */
    @POST("web_checkout/{provider_id}/receipts")
    suspend fun verifyWebCheckout(
        @Path("provider_id") providerId: String,
        @Body body: PLYWebCheckoutReceiptBody,
    ): Response<PLYReceiptResponse>

    /** The web-checkout receipt's current status, with the user's purchases. */
    @GET("web_checkout/{provider_id}/receipts")
    suspend fun getWebCheckoutReceipt(
        @Path("provider_id") providerId: String,
        @Query("receipt_id") receiptId: String?,
    ): Response<PLYPurchaseResponse>

    @POST("logs")
    suspend fun sendLogs(@Body logs: RequestBody): Response<Unit>
}
