package io.fenteno.views

import android.content.res.Resources
import android.graphics.Color
import android.view.View
import androidx.annotation.ColorInt
import androidx.fragment.app.FragmentTransaction
import io.fenteno.views.presentation.models.PLYTransitionType
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.roundToInt

/** Runs [action] on each tap of this view. */
internal fun View.onClick(action: () -> Unit) {
    setOnClickListener { action() }
}

/**
 * Parses a colour such as "#RRGGBB" or "#AARRGGBB"; null or unparseable input gives [default].
 */
@ColorInt
internal fun String?.parseColor(@ColorInt default: Int): Int {
    if (this.isNullOrBlank()) return default
    return try {
        Color.parseColor(this.trim())
    } catch (e: IllegalArgumentException) {
        default
    }
}

/** Converts density-independent pixels to pixels (16dp at density 3 gives 48px). */
internal fun px(dp: Int): Int = (dp * Resources.getSystem().displayMetrics.density).roundToInt()

/**
 * Sets the enter/exit animations of a flow step for its transition type. A drawer following a
 * drawer cross-fades instead of playing the open transition again.
 */
internal fun FragmentTransaction.setTransitionAnimation(
    type: PLYTransitionType?,
    isDrawerToDrawer: Boolean,
): FragmentTransaction = when {
    isDrawerToDrawer -> setCustomAnimations(
        android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out
    )
    type == PLYTransitionType.PUSH -> setCustomAnimations(
        android.R.anim.slide_in_left, android.R.anim.slide_out_right, android.R.anim.slide_in_left, android.R.anim.slide_out_right
    )
    type == PLYTransitionType.POPIN -> setCustomAnimations(
        android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out
    )
    // Modal, drawer and the default full screen use the platform's open/close transition.
    else -> setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
}

/**
 * Converts a JSON object to a map, recursively: nested objects become maps, arrays become lists,
 * and JSON nulls are dropped.
 */
internal fun JSONObject.toMap(): Map<String, Any> = keys().asSequence().mapNotNull { key ->
    jsonValue(opt(key))?.let { key to it }
}.toMap()

private fun jsonValue(value: Any?): Any? = when (value) {
    null, JSONObject.NULL -> null
    is JSONObject -> value.toMap()
    is JSONArray -> (0 until value.length()).mapNotNull { jsonValue(value.opt(it)) }
    else -> value
}
