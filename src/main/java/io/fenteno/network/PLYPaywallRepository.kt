/*
 * Turns the caller's attribute maps into JSON request bodies and forwards each presentation
 * request to PLYApi. It returns the raw Retrofit response, so the caller checks the status and the
 * body. All three requests build their body through attributesBody, which puts the user and
 * built-in maps under fixed keys and lets the event request add its campaign ids. Values are
 * converted recursively by toJsonElement, so nested maps, lists and arrays keep their shape.
 */
package io.fenteno.network

import io.fenteno.internal.util.DateUtils
import io.fenteno.network.dto.PresentationResponseWrapper
import java.util.Date
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import retrofit2.Response

/**
 * Presentation requests the backend answers from the user's attributes: by placement, by event
 * (campaigns) and for conditional flow steps. Each body carries "user_attributes" and
 * "built_in_attributes".
 */
internal class PLYPaywallRepository(private val api: PLYApi) {

    /**
     * retry and displayedAt go to the API call beside the body, not into it.
     */
    suspend fun getPresentationForPlacement(
        placementId: String,
        userAttributes: Map<String, Any>,
        builtInAttribute: Map<String, Any>,
        retry: Boolean,
        displayedAt: String?,
    ): Response<PresentationResponseWrapper> =
        api.getPresentationForPlacement(placementId, retry, displayedAt, attributesBody(userAttributes, builtInAttribute))

    /**
     * campaignIds is added after the two attribute objects, as a JSON array of strings; an empty
     * list is sent as [].
     */
    suspend fun getPresentationForEvent(
        eventId: String,
        userAttributes: Map<String, Any>,
        builtInAttribute: Map<String, Any>,
        campaignIds: List<String>,
        retry: Boolean,
        displayedAt: String?,
    ): Response<PresentationResponseWrapper> =
        api.getPresentationForEvent(
            eventId, retry, displayedAt,
            attributesBody(userAttributes, builtInAttribute) { put("campaign_ids", campaignIds.toJsonElement()) },
        )

    /**
     * The API call takes its ids in the order flowId, flowVersion, flowStepId, flowActionId, which
     * is not this method's parameter order; flowActionId may be null.
     */
    suspend fun getPresentationForFlowAction(
        flowId: String,
        flowStepId: String,
        flowActionId: String?,
        flowVersion: String,
        userAttributes: Map<String, Any>,
        builtInAttribute: Map<String, Any>,
    ): Response<PresentationResponseWrapper> =
        api.getConditionalPresentationForFlowAction(
            flowId, flowVersion, flowStepId, flowActionId, attributesBody(userAttributes, builtInAttribute),
        )

    private fun attributesBody(
        userAttributes: Map<String, Any>,
        builtInAttributes: Map<String, Any>,
        more: JsonObjectBuilder.() -> Unit = {},
    ): JsonObject = buildJsonObject {
        put("user_attributes", userAttributes.toJsonElement())
        put("built_in_attributes", builtInAttributes.toJsonElement())
        // more runs last, so a key it puts replaces an attribute object of the same name.
        more()
    }

    /** Dates become ISO-8601 UTC strings; any other unknown value its string form. */
    private fun Any?.toJsonElement(): JsonElement = when (this) {
        // JsonElement is tested before Map because a JsonObject is also a Map and must pass
        // through unchanged. A null nested in a map or list becomes JSON null. For example,
        // mapOf("tags" to listOf("a", 1)) becomes {"tags":["a",1]}.
        null -> JsonNull
        is JsonElement -> this
        is String -> JsonPrimitive(this)
        is Number -> JsonPrimitive(this)
        is Boolean -> JsonPrimitive(this)
        is Date -> JsonPrimitive(DateUtils.toISO8601(this))
        is Map<*, *> -> JsonObject(entries.associate { (key, value) -> key.toString() to value.toJsonElement() })
        is Iterable<*> -> JsonArray(map { it.toJsonElement() })
        is Array<*> -> JsonArray(map { it.toJsonElement() })
        else -> JsonPrimitive(toString())
    }
}
