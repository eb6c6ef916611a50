package io.fenteno.models

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The flow a presentation is a step of: the flow [id], the step shown ([stepId]) and the flow
 * [version] the steps are fetched for.
 */
@Parcelize
@Serializable
data class Flow(
    val id: String? = null,
    @SerialName("step_id") val stepId: String? = null,
    val version: String? = null,
) : Parcelable
