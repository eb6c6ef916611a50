package io.fenteno.views.presentation.views

import android.widget.TextView
import io.fenteno.common.fentenoScope
import io.fenteno.internal.presentation.models.Label
import io.fenteno.managers.PLYManager
import io.fenteno.models.PLYPlan
import io.fenteno.views.presentation.PLYPresentationViewController
import io.fenteno.views.presentation.PresentationProperties
import kotlinx.coroutines.launch
import java.text.NumberFormat
import java.util.Currency

/** The view of a [Label]: its text, or the price of the plan it is bound to once that is known. */
internal class LabelView(
    component: Label,
    properties: PresentationProperties?,
    private val textView: TextView,
) : FentenoView<Label>(component, properties, textView) {

    init {
        textView.text = component.text
    }

    /** Shows the bound plan's price, falling back to the label's own text while it is unknown. */
    fun updateText() {
        if (component.planVendorId == null) return
        fentenoScope.launch {
            val price = component.plan()?.let { formatPrice(it) }
            textView.text = price ?: component.text
            // The default plan's price being on screen lets the default plan be selected again.
            if (price != null && component.planVendorId == properties?.presentation?.defaultPlanVendorId) {
                PLYPresentationViewController.onDefaultPlanLabelDisplayed()
            }
        }
    }

    private fun formatPrice(plan: PLYPlan): String? {
        val amount = plan.amount(null) ?: return null
        val currencyCode = plan.currencyCode() ?: return null
        return NumberFormat.getCurrencyInstance(PLYManager.locale).apply {
            currency = Currency.getInstance(currencyCode)
        }.format(amount)
    }
}
