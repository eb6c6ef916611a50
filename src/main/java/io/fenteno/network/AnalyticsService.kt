/*
 * Caches one Retrofit PLYApi for sending events, built lazily with double-checked locking so
 * concurrent callers share a single instance. The base URL and Fenteno.networkTimeOut are read
 * only when it is built, so a change to either takes effect after reset.
 */
package io.fenteno.network

import io.fenteno.ext.Fenteno
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

/**
 * The events' own client: the SDK headers, then the optional analytics and debug interceptors.
 * Built on first use at the current base URL; [reset] makes the next send build it again.
 */
internal class AnalyticsService(
    private val networkInterceptor: NetworkInterceptor,
    private val analyticsInterceptor: Interceptor?,
    private val floconInterceptor: Interceptor?,
    private val chuckerInterceptor: Interceptor?,
    private val json: Json,
) {
    /**
     * Volatile, so an instance written inside the lock is seen by threads that read it outside the
     * lock.
     */
    @Volatile
    private var api: PLYApi? = null

    /**
     * The second null check inside the lock stops two threads that both saw null from each
     * building a client.
     */
    fun api(): PLYApi = api ?: synchronized(this) {
        api ?: build().also { api = it }
    }

    /**
     * Not locked: a caller already holding the old instance keeps using it.
     */
    fun reset() {
        api = null
    }

    private fun build(): PLYApi {
        // OkHttp runs interceptors in the order added, so the SDK headers are in place before the
        // optional interceptors see the request.
        val client = OkHttpClient.Builder()
            .addInterceptor(networkInterceptor)
            .apply { listOfNotNull(analyticsInterceptor, floconInterceptor, chuckerInterceptor).forEach { addInterceptor(it) } }
            .connectTimeout(Fenteno.networkTimeOut, TimeUnit.SECONDS)
            .readTimeout(Fenteno.networkTimeOut, TimeUnit.SECONDS)
            .writeTimeout(Fenteno.networkTimeOut, TimeUnit.SECONDS)
            .build()
        return Retrofit.Builder()
            .baseUrl(PLYNetworkManager.baseUrl())
            .client(client)
            .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
            .build()
            .create(PLYApi::class.java)
    }
}
