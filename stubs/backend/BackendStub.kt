// The backend's replacement for tests and the example: a local HTTP server that answers exactly the
// requests the SDK makes, from the data files next to this one (configuration.json,
// presentations.json, flows.json) and from what it was sent. It is never part of the SDK.
package io.fenteno.stubs.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/**
 * Serves on the loopback address at an ephemeral port. [start] points the SDK at it (System
 * property "fenteno.baseUrl", read when the SDK builds its network layer); [close] stops it.
 * Every request needs an API key and is answered for the user its headers name (vendor id, else
 * anonymous id).
 */
class BackendStub(dataDir: File = File("stubs/backend")) : AutoCloseable {

    /** A request as received; header names are lower-case. */
    class Received(
        val method: String,
        val path: String,
        val query: Map<String, String>,
        val headers: Map<String, String>,
        val body: String,
    )

    /** Every request received, in order. */
    val requests: MutableList<Received> = CopyOnWriteArrayList()

    /** The events acknowledged so far. */
    val events: MutableList<JsonObject> = CopyOnWriteArrayList()

    /** The log texts the SDK sent. */
    val logs: MutableList<String> = CopyOnWriteArrayList()

    /** Values a test sets in place of configuration.json's, by key. */
    val configurationChanges: MutableMap<String, JsonElement> = ConcurrentHashMap()

    /** When set, every request is answered with this HTTP status and an error message. */
    @Volatile
    var errorStatus: Int? = null

    private val configuration = readJson(dataDir, "configuration.json").jsonObject
    private val presentations = readJson(dataDir, "presentations.json").jsonObject
    private val flows = readJson(dataDir, "flows.json").jsonObject.getValue("flows").jsonArray

    /** The store receipts each user sent, by purchase token. */
    private val receipts = ConcurrentHashMap<String, ConcurrentHashMap<String, JsonObject>>()

    /** Web-checkout receipts by id, with the user they belong to. */
    private val webReceipts = ConcurrentHashMap<String, Pair<String, JsonObject>>()

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { handle(it) }
    }

    val url: String
        get() = URI("http", null, server.address.address.hostAddress, server.address.port, "/", null, null).toString()

    fun start(): BackendStub {
        server.start()
        System.setProperty("fenteno.baseUrl", url)
        return this
    }

    override fun close() {
        server.stop(0)
        System.clearProperty("fenteno.baseUrl")
    }

    /** The web provider reports [receiptId] paid: its status becomes COMPLETED. */
    fun completeWebCheckout(receiptId: String) {
        webReceipts.computeIfPresent(receiptId) { _, (user, receipt) ->
            user to JsonObject(receipt + ("validation_status" to JsonPrimitive("COMPLETED")))
        }
    }

    private fun handle(exchange: HttpExchange) {
        val request = Received(
            method = exchange.requestMethod,
            path = exchange.requestURI.path,
            query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
                it.substringBefore('=').decode() to it.substringAfter('=', "").decode()
            },
            headers = exchange.requestHeaders.entries.associate { it.key.lowercase() to it.value.joinToString(",") },
            body = exchange.requestBody.readBytes().decodeToString(),
        )
        requests += request
        val (status, body) = try {
            answer(request)
        } catch (e: Exception) {
            400 to error(e.message ?: e.toString())
        }
        val bytes = body?.toString()?.toByteArray() ?: ByteArray(0)
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun answer(request: Received): Pair<Int, JsonElement?> {
        errorStatus?.let { return it to error("error $it asked for by the test") }
        if (request.headers["x-api-key"].isNullOrBlank()) return 401 to error("missing API key")
        val user = request.headers["x-user-vendor-id"] ?: request.headers["x-user-anonymous-id"]
            ?: return 400 to error("no user")
        val path = request.path.trim('/').split('/')
        val post = request.method == "POST"
        return when {
            path == listOf("configuration") -> 200 to JsonObject(configuration + configurationChanges)
            path == listOf("events") && post -> 200 to receiveEvents(request.json())
            path == listOf("presentations") || path == listOf("presentations_preview") ->
                presentationAnswer(request.query["presentation_id"])
            path.size == 3 && path[0] == "presentations" && path[1] == "placements" && post -> {
                val target = presentations.stringMap("placements")[path[2]]
                val placement = arrayOf("placement_vendor_id" to JsonPrimitive(path[2]), "placement_id" to JsonPrimitive("plc_${path[2]}"))
                if (flows.any { it.jsonObject.text("id") == target }) flowStep(target!!, null, null, null, *placement)
                else presentationAnswer(target, *placement)
            }
            path.size == 3 && path[0] == "presentations" && path[1] == "events" && post -> {
                // The first of the sent campaigns that the event triggers.
                val campaigns = presentations.getValue("campaigns").jsonObject
                val campaign = request.json().getValue("campaign_ids").jsonArray.map { it.text() }
                    .firstOrNull { (campaigns[it] as? JsonObject)?.text("event") == path[2] }
                val entry = campaign?.let { campaigns.getValue(it).jsonObject }
                presentationAnswer(
                    entry?.text("presentation"), "campaign_vendor_id" to JsonPrimitive(campaign), "campaign_id" to entry?.get("id"),
                )
            }
            path.size == 3 && path[0] == "flows" -> flowStep(path[1], null, null, null)
            path.size == 7 && path[0] == "flows" ->
                flowStep(path[1], path[5], request.query["action_id"], if (post) request.json() else null)
            path == listOf("receipts") || path == listOf("receipts", "synchronize") -> {
                val received = JsonObject(request.json() + ("received_at" to JsonPrimitive(Instant.now().toString())))
                planFor(received) ?: return 422 to error("no plan sells ${received.text("product_id")}")
                receipts.getOrPut(user) { ConcurrentHashMap() }.putIfAbsent(received.text("purchase_token").orEmpty(), received)
                val receipt = buildJsonObject {
                    put("id", UUID.randomUUID().toString())
                    put("validation_status", "COMPLETED")
                }
                200 to JsonObject(mapOf("receipt" to receipt, "purchases" to purchases(user)))
            }
            path == listOf("subscriptions") -> 200 to purchases(user)
            path.size == 3 && path[0] == "web_checkout" && post -> {
                val receipt = buildJsonObject {
                    put("id", UUID.randomUUID().toString())
                    put("validation_status", "PENDING")
                    put("provider", path[1])
                    put("purchase", request.json())
                }
                webReceipts[receipt.text("id")!!] = user to receipt
                200 to JsonObject(mapOf("receipt" to receipt))
            }
            path.size == 3 && path[0] == "web_checkout" -> {
                val (owner, receipt) = request.query["receipt_id"]?.let { webReceipts[it] } ?: return 404 to error("no such receipt")
                if (owner != user) return 404 to error("no such receipt")
                200 to JsonObject(purchases(user) + ("receipt" to receipt))
            }
            path == listOf("logs") && post -> {
                logs += request.body
                200 to null
            }
            else -> 404 to error("no endpoint ${request.method} ${request.path}")
        }
    }

    /** Keeps the well-formed events (an id, and properties naming the same event) and names the others. */
    private fun receiveEvents(batch: JsonObject): JsonObject {
        val unacknowledged = batch.getValue("events").jsonArray.map { it.jsonObject }.filter { event ->
            val name = event.text("name")
            val accepted = event.text("id") != null && name != null &&
                (event["properties"] as? JsonObject)?.text("event_name") == name
            if (accepted) events += event
            !accepted
        }
        return buildJsonObject {
            put("unacknowledged_events", buildJsonArray {
                unacknowledged.forEach { add(buildJsonObject { put("event_id", it.text("id").orEmpty()) }) }
            })
            put("unacknowledged_events_count", unacknowledged.size)
        }
    }

    /** The presentation whose vendor id is [presentationId], with a new request id and the [ids] of the request. */
    private fun presentationAnswer(presentationId: String?, vararg ids: Pair<String, JsonElement?>): Pair<Int, JsonElement> {
        val presentation = presentations.getValue("presentations").jsonArray.map { it.jsonObject }
            .firstOrNull { presentationId != null && it.text("vendor_id") == presentationId }
            ?: return 404 to error("no presentation $presentationId")
        val extra = ids.mapNotNull { (key, value) -> value?.let { key to it } } + ("request_id" to JsonPrimitive(UUID.randomUUID().toString()))
        return 200 to JsonObject(mapOf("presentation" to JsonObject(presentation + extra)))
    }

    /**
     * The step of flow [flowId] reached from [stepId] by [actionId]; its first step when [stepId] is
     * null (also the answer for a placement that names the flow). An action's target is a step id,
     * or for conditional steps {"user_attribute", "equals", "then", "else"} tested on the sent user
     * attributes.
     */
    private fun flowStep(
        flowId: String, stepId: String?, actionId: String?, body: JsonObject?, vararg ids: Pair<String, JsonElement?>,
    ): Pair<Int, JsonElement> {
        val flow = flows.map { it.jsonObject }.firstOrNull { it.text("id") == flowId } ?: return 404 to error("no flow")
        val steps = flow.getValue("steps").jsonArray.map { it.jsonObject }
        val next = (if (stepId == null) {
            steps.firstOrNull()
        } else {
            val step = steps.firstOrNull { it.text("id") == stepId } ?: return 404 to error("no step")
            val target = actionId?.let { (step["actions"] as? JsonObject)?.get(it) } ?: return 404 to error("no action")
            val nextId = if (target is JsonObject) {
                val attributes = body?.get("user_attributes") as? JsonObject
                if (target.text("user_attribute")?.let { attributes?.get(it) } == target["equals"]) target.text("then") else target.text("else")
            } else {
                target.text()
            }
            steps.firstOrNull { it.text("id") == nextId }
        }) ?: return 404 to error("no step")
        val flowIds = buildJsonObject {
            put("id", flowId)
            put("step_id", next.text("id"))
            put("version", flow.text("version"))
        }
        return presentationAnswer(next.text("presentation_id"), "flow" to flowIds, *ids)
    }

    /**
     * The [user]'s purchases: one subscription per receipt sent, for the configuration's plan with
     * that store product and base plan. Per store product, the receipt sent last is auto-renewing;
     * the earlier ones it replaced are expired.
     */
    private fun purchases(user: String): JsonObject {
        val sent = receipts[user]?.values.orEmpty().sortedBy { Instant.parse(it.text("received_at")) }
        val (expired, subscriptions) = sent.mapNotNull { receipt ->
            val plan = planFor(receipt) ?: return@mapNotNull null
            val replaced = sent.last { it.text("product_id") == receipt.text("product_id") } !== receipt
            replaced to buildJsonObject {
                put("plan_id", plan.text("public_id"))
                put("environment", "SANDBOX")
                put("offer_identifier", receipt.text("store_offer_id"))
                put("subscription_status", if (replaced) "EXPIRED" else "AUTO_RENEWABLE")
                put("original_purchased_at", receipt.text("received_at"))
            }
        }.partition { it.first }
        return JsonObject(
            mapOf(
                "subscriptions" to JsonArray(subscriptions.map { it.second }),
                "non_consumables" to JsonArray(emptyList()),
                "expired_subscriptions" to JsonArray(expired.map { it.second }),
            )
        )
    }

    /** The configured plan with the receipt's store product and base plan. */
    private fun planFor(receipt: JsonObject): JsonObject? = configuration.getValue("products").jsonArray
        .flatMap { it.jsonObject.getValue("plans").jsonArray.map { plan -> plan.jsonObject } }
        .firstOrNull {
            it.text("store_product_id") == receipt.text("product_id") &&
                (receipt.text("base_plan_id") == null || it.text("base_plan_id") == receipt.text("base_plan_id"))
        }

    private fun Received.json(): JsonObject = Json.parseToJsonElement(body).jsonObject

    private fun JsonObject.stringMap(key: String): Map<String, String> =
        (this[key] as? JsonObject).orEmpty().mapValues { it.value.text().orEmpty() }

    private fun JsonObject.text(key: String?): String? = key?.let { this[it] }?.text()

    private fun JsonElement.text(): String? = (this as? JsonPrimitive)?.takeUnless { it is JsonNull }?.content

    private fun String.decode(): String = URLDecoder.decode(this, Charsets.UTF_8)

    private fun error(message: String): JsonObject = buildJsonObject { put("message", message) }

    private fun readJson(dir: File, name: String): JsonElement = Json.parseToJsonElement(File(dir, name).readText())
}
