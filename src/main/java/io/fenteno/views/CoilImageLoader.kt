package io.fenteno.views

import android.content.Context
import coil3.ImageLoader
import coil3.Uri
import coil3.decode.DataSource
import coil3.decode.ImageSource
import coil3.fetch.FetchResult
import coil3.fetch.Fetcher
import coil3.fetch.SourceFetchResult
import coil3.request.Options
import okhttp3.OkHttpClient
import okhttp3.Request
import okio.FileSystem
import java.io.IOException

/**
 * One image loader shared by every Fenteno view, built on first use. coil-core has no network
 * fetcher, so http(s) images are downloaded with OkHttp.
 */
internal object CoilImageLoader {
    @Volatile
    private var imageLoader: ImageLoader? = null

    private val client by lazy { OkHttpClient() }

    fun get(context: Context): ImageLoader = imageLoader ?: synchronized(this) {
        imageLoader ?: ImageLoader.Builder(context.applicationContext)
            .components { add(HttpFetcher.Factory(), Uri::class) }
            .build()
            .also { imageLoader = it }
    }

    private class HttpFetcher(private val url: String) : Fetcher {
        override suspend fun fetch(): FetchResult {
            val response = client.newCall(Request.Builder().url(url).build()).execute()
            if (!response.isSuccessful) {
                response.close()
                throw IOException("HTTP ${response.code} while loading $url")
            }
            val body = response.body ?: throw IOException("Empty body while loading $url")
            return SourceFetchResult(
                source = ImageSource(body.source(), FileSystem.SYSTEM),
                mimeType = body.contentType()?.let { "${it.type}/${it.subtype}" },
                dataSource = DataSource.NETWORK,
            )
        }

        class Factory : Fetcher.Factory<Uri> {
            override fun create(data: Uri, options: Options, imageLoader: ImageLoader): Fetcher? =
                if (data.scheme == "http" || data.scheme == "https") HttpFetcher(data.toString()) else null
        }
    }
}
