package io.fenteno.common

import android.app.Activity
import android.app.AlertDialog
import android.app.UiModeManager
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.PackageManager
import android.content.res.Configuration
import androidx.annotation.StringRes
import io.fenteno.R
import io.fenteno.managers.PLYManager
import io.fenteno.models.PLYError
import java.net.URLEncoder

/**
 * The activity this context is, or wraps; null for an application or service context.
 */
internal fun Context.getActivity(): Activity? {
    var context: Context? = this
    while (context is ContextWrapper) {
        if (context is Activity) return context
        context = context.baseContext
    }
    return null
}

/**
 * A television (TV mode or a leanback device).
 */
internal fun Context.isTV(): Boolean {
    val uiModeManager = getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
    return uiModeManager?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION ||
        packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
}

/**
 * "TV", "TABLET" (smallest width of 600dp or more) or "PHONE".
 */
internal fun Context.getDeviceType(): String = when {
    isTV() -> "TV"
    resources.configuration.smallestScreenWidthDp >= 600 -> "TABLET"
    else -> "PHONE"
}

/**
 * The string [id] in the SDK's current locale rather than the device's.
 */
internal fun Context.plyString(@StringRes id: Int): String {
    val configuration = Configuration(resources.configuration).apply { setLocale(PLYManager.locale) }
    return createConfigurationContext(configuration).getString(id)
}

/**
 * A PLYError stays as is; any other throwable is wrapped in PLYError.Unknown.
 */
internal fun Throwable.toPLYError(): PLYError = this as? PLYError ?: PLYError.Unknown(this)

/**
 * Encodes the string for a URL query or header (UTF-8, spaces as +).
 */
internal fun String.urlEncode(): String = URLEncoder.encode(this, "UTF-8")

/**
 * Asks the user to confirm a purchase made through [store]. Cancelling, or dismissing the
 * dialog, runs [onCancelled].
 */
internal fun Activity.displayConfirmPurchaseDialog(
    store: String?,
    isSubscription: Boolean,
    onConfirm: () -> Unit,
    onCancelled: () -> Unit,
) {
    val title = if (isSubscription) R.string.ply_confirm_subscription_title else R.string.ply_confirm_purchase_title
    AlertDialog.Builder(this)
        .setTitle(plyString(title))
        .setMessage(store?.let { plyString(R.string.ply_confirm_purchase_store).format(it) })
        .setPositiveButton(plyString(R.string.ply_confirm_purchase_button)) { _, _ -> onConfirm() }
        .setNegativeButton(plyString(android.R.string.cancel)) { dialog, _ -> dialog.cancel() }
        .setOnCancelListener { onCancelled() }
        .show()
}
