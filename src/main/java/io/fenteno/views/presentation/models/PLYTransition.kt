package io.fenteno.views.presentation.models

import android.os.Parcelable
import io.fenteno.models.PLYColors
import kotlinx.parcelize.Parcelize
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * How a screen is presented: its [type], and the colour behind it while it is shown.
 */
@Parcelize
@Serializable
data class PLYTransition(
    val type: PLYTransitionType? = null,
    @SerialName("background_colors")
    val backgroundColors: PLYColors? = null,
) : Parcelable
