package io.fenteno.views.debug

import android.app.AlertDialog
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import io.fenteno.ext.presentation.PLYPresentationBase
import io.fenteno.views.onClick
import io.fenteno.views.px

/** What the debug overlay shows about the SDK and the screen on display. */
internal data class DebugData(
    val sdkVersion: String,
    val vendorId: String?,
    val anonymousId: String,
    val presentation: PLYPresentationBase.Loaded?,
) {
    fun describe(): String = buildString {
        appendLine("SDK version: $sdkVersion")
        appendLine("Vendor user id: ${vendorId ?: "-"}")
        appendLine("Anonymous id: $anonymousId")
        appendLine("Screen: ${presentation?.screenId ?: "-"}")
        presentation?.flow?.let {
            appendLine("Flow: ${it.id} v${it.version}, step ${it.stepId}")
        }
    }
}

private const val DEBUG_BUTTON_TAG = "ply_debug_button"

/**
 * Adds the debug button on top of this view group when [show] is true (once), removes it
 * otherwise. Tapping it shows [buildDebugData]; when [isToggleable], the dialog can also turn
 * debug mode off, reported through [onToggleDisabled].
 */
internal fun ViewGroup.attachOrDetachDebugButton(
    show: Boolean,
    isToggleable: Boolean,
    buildDebugData: () -> DebugData,
    onToggleDisabled: (Boolean) -> Unit,
) {
    findViewWithTag<TextView>(DEBUG_BUTTON_TAG)?.let { removeView(it) }
    if (!show) return

    val button = TextView(context).apply {
        tag = DEBUG_BUTTON_TAG
        text = "DEBUG"
        setTextColor(Color.WHITE)
        textSize = 12f
        setPadding(px(10), px(6), px(10), px(6))
        background = GradientDrawable().apply {
            cornerRadius = px(12).toFloat()
            setColor(Color.argb(200, 0, 0, 0))
        }
        elevation = px(8).toFloat()
    }
    button.onClick {
        val builder = AlertDialog.Builder(context)
            .setTitle("Fenteno debug")
            .setMessage(buildDebugData().describe())
            .setPositiveButton(android.R.string.ok, null)
        if (isToggleable) {
            builder.setNeutralButton("Disable debug mode") { _, _ -> onToggleDisabled(false) }
        }
        builder.show()
    }
    val params = FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT,
        Gravity.BOTTOM or Gravity.END,
    ).apply { setMargins(px(16), px(16), px(16), px(32)) }
    addView(button, params)
}
