package io.fenteno.models

import android.os.Parcelable
import io.fenteno.managers.PLYPresentationManager
import kotlinx.parcelize.Parcelize
import kotlinx.serialization.Serializable

/**
 * A colour for the light and the dark theme, as "#RRGGBB" or "#AARRGGBB".
 */
@Parcelize
@Serializable
data class PLYColors(
    val light: String? = null,
    val dark: String? = null,
) : Parcelable {
    /** The colour of the current theme; the light one when no dark one is set. */
    fun color(): String? = if (PLYPresentationManager.isDarkModeEnabled()) dark ?: light else light
}

/**
 * An image URL for the light and the dark theme.
 */
@Serializable
data class PLYUrl(
    val light: String? = null,
    val dark: String? = null,
) {
    /** The URL of the current theme; the light one when no dark one is set. */
    fun url(): String? = if (PLYPresentationManager.isDarkModeEnabled()) dark ?: light else light
}
