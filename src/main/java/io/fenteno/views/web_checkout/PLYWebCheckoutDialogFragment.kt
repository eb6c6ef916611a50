package io.fenteno.views.web_checkout

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import io.fenteno.views.px

/**
 * Shown while the user pays in the browser. Continue opens the checkout page again, cancel
 * abandons the web checkout. Once the purchase is being transmitted, continue goes away.
 */
internal class PLYWebCheckoutDialogFragment : DialogFragment() {

    private var onContinue: (() -> Unit)? = null
    private var onCancel: (() -> Unit)? = null
    private var messageView: TextView? = null
    private var progressView: ProgressBar? = null
    private var isTransmitting = false

    fun setOnContinue(block: () -> Unit) {
        onContinue = block
    }

    fun setOnCancel(block: () -> Unit) {
        onCancel = block
    }

    /** Switches the dialog to its waiting state: a spinner and only the cancel button. */
    fun onPurchaseTransmitting() {
        isTransmitting = true
        applyTransmittingState()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = requireContext()
        // Lambdas do not survive recreation, so a restored dialog has nothing to call back.
        isCancelable = onContinue == null && onCancel == null
        val message = TextView(context).apply { text = MESSAGE_CHECKOUT }
        val progress = ProgressBar(context).apply {
            isIndeterminate = true
            visibility = View.GONE
        }
        messageView = message
        progressView = progress
        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(px(24), px(16), px(24), 0)
            addView(message)
            addView(progress)
        }
        return AlertDialog.Builder(context)
            .setView(content)
            .setPositiveButton(BUTTON_CONTINUE, null)
            .setNegativeButton(android.R.string.cancel, null)
            .create()
            .apply {
                // Continue does not dismiss the dialog: the user comes back to it from the browser.
                setOnShowListener {
                    getButton(AlertDialog.BUTTON_POSITIVE)?.setOnClickListener { onContinue?.invoke() }
                    getButton(AlertDialog.BUTTON_NEGATIVE)?.setOnClickListener {
                        onCancel?.invoke() ?: dismissAllowingStateLoss()
                    }
                    applyTransmittingState()
                }
            }
    }

    private fun applyTransmittingState() {
        if (!isTransmitting) return
        messageView?.text = MESSAGE_TRANSMITTING
        progressView?.visibility = View.VISIBLE
        // Cancel stays: the user may have left the checkout without paying.
        (dialog as? AlertDialog)?.getButton(AlertDialog.BUTTON_POSITIVE)?.visibility = View.GONE
    }

    override fun onDestroyView() {
        messageView = null
        progressView = null
        super.onDestroyView()
    }

    private companion object {
        const val MESSAGE_CHECKOUT = "Complete your purchase in the browser, then come back to the app."
        const val MESSAGE_TRANSMITTING = "Your purchase is being confirmed…"
        const val BUTTON_CONTINUE = "Continue"
    }
}
