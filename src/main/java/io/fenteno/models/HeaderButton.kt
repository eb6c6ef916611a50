package io.fenteno.models

import io.fenteno.ext.PLYHeaderButtonAlignment
import io.fenteno.internal.presentation.models.Action
import kotlinx.serialization.Serializable

/**
 * The close (header) or back button of a presentation: an optional text and icon, aligned in the
 * header, running [actions] when tapped.
 */
class HeaderButton(
    val isVisible: Boolean? = null,
    val alignment: PLYHeaderButtonAlignment? = null,
    /** Where the icon sits next to the text. */
    val iconAlignment: PLYHeaderButtonAlignment = PLYHeaderButtonAlignment.LEADING,
    val text: Text? = null,
    /** Shows the SDK's own close icon, tinted with [defaultIconTints], instead of [icon]. */
    val displayDefaultIcon: Boolean? = null,
    val defaultIconTints: PLYColors? = null,
    val icon: Icon? = null,
    /** Space between icon and text, in dp. */
    val spacerSize: Int = 0,
    private val actions: List<Action> = emptyList(),
) {
    fun actions(): List<Action> = actions

    /** The button's text; [size] in sp. */
    @Serializable
    class Text(
        val text: String? = null,
        val size: Int? = null,
        val colors: PLYColors? = null,
    )

    /** The button's icon; [size] in dp. */
    @Serializable
    class Icon(
        val url: PLYUrl? = null,
        val size: Int? = null,
    )
}
