package io.fenteno.network

import io.fenteno.ext.Fenteno
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.util.concurrent.ConcurrentHashMap
import okhttp3.Call
import okhttp3.EventListener
import okhttp3.Handshake
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

/**
 * Builds the backend API and records the connection timings of the requests made between
 * [startRecording] and [stopRecording].
 */
internal object PLYNetworkManager {

    /**
     * The System property "fenteno.baseUrl" when set (tests and the example point it at the local
     * backend replacement), else the URL of [Fenteno.environment]. Read when the network layer is built.
     */
    fun baseUrl(): String = System.getProperty("fenteno.baseUrl") ?: Fenteno.environment.url

    fun api(client: OkHttpClient): PLYApi = Retrofit.Builder()
        .baseUrl(baseUrl())
        .client(client.newBuilder().eventListener(timings).build())
        .addConverterFactory(PLYJsonProvider.json.asConverterFactory("application/json".toMediaType()))
        .build()
        .create(PLYApi::class.java)

    @Volatile
    private var recorded: MutableMap<String, Long>? = null
    private val started = ConcurrentHashMap<String, Long>()

    fun startRecording() {
        started.clear()
        recorded = ConcurrentHashMap()
    }

    /**
     * The durations recorded since [startRecording], in ms, keyed "dns_duration_ms",
     * "connect_duration_ms" and "tls_duration_ms" (a reused connection records none).
     */
    fun stopRecording(): MutableMap<String, Long> {
        val result = HashMap(recorded.orEmpty())
        recorded = null
        return result
    }

    private fun start(phase: String) {
        if (recorded != null) started[phase] = System.currentTimeMillis()
    }

    private fun end(phase: String) {
        val begin = started.remove(phase) ?: return
        recorded?.put("${phase}_duration_ms", System.currentTimeMillis() - begin)
    }

    private val timings = object : EventListener() {
        override fun dnsStart(call: Call, domainName: String) = start("dns")
        override fun dnsEnd(call: Call, domainName: String, inetAddressList: List<InetAddress>) = end("dns")
        override fun connectStart(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy) = start("connect")
        override fun connectEnd(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy, protocol: Protocol?) = end("connect")
        override fun secureConnectStart(call: Call) = start("tls")
        override fun secureConnectEnd(call: Call, handshake: Handshake?) = end("tls")
    }
}
