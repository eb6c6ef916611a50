package io.fenteno.ext

import androidx.annotation.StringRes
import io.fenteno.R
import io.fenteno.models.PLYError

/**
 * An alert a presentation shows to the user. Texts are string resources; [contentMessage],
 * when set, replaces the content text.
 */
sealed class PLYAlertMessage(
    @StringRes val titleKey: Int,
    @StringRes val contentKey: Int,
    @StringRes val buttonKey: Int,
) {
    open val contentMessage: String? = null

    /**
     * Called once the alert is dismissed (or could not be shown), so that the actions waiting
     * on it go on. Set by whoever raises the alert.
     */
    var onDismiss: () -> Unit = {}

    /** An in-app purchase error, e.g. a plan with no store product. */
    class InAppError(val error: PLYError) : PLYAlertMessage(
        R.string.ply_alert_error_title,
        R.string.ply_alert_error_content,
        R.string.ply_alert_button_ok,
    ) {
        override val contentMessage: String? get() = error.message
    }
}
