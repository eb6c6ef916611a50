package io.fenteno.views

import android.content.Context
import coil3.ImageLoader

/**
 * One image loader shared by every Fenteno view, built on first use. Coil finds its OkHttp network
 * fetcher (coil-network-okhttp) on its own.
 */
internal object CoilImageLoader {
    @Volatile
    private var imageLoader: ImageLoader? = null

    fun get(context: Context): ImageLoader = imageLoader ?: synchronized(this) {
        imageLoader ?: ImageLoader.Builder(context.applicationContext).build().also { imageLoader = it }
    }
}
