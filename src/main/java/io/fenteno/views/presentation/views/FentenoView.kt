/*
 * Wraps one component's Android view. On creation it sets the background and an accessibility
 * description built from the component's actions. Later, selection state is pushed in through
 * updateState, which mirrors it onto the view and redraws the background. boundState works out the
 * state the component should have from the current plan, presentation and option selections, so a
 * caller can compare it with state before updating. The companion maps action types to the phrases
 * spoken for them.
 */
package io.fenteno.views.presentation.views

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View
import androidx.core.content.ContextCompat
import io.fenteno.R
import io.fenteno.ext.ActionType
import io.fenteno.ext.ComponentState
import io.fenteno.internal.presentation.models.Action
import io.fenteno.internal.presentation.models.Component
import io.fenteno.views.parseColor
import io.fenteno.views.presentation.PresentationProperties
import io.fenteno.views.px

/**
 * The Android view of one [component]. A component bound to a plan, a presentation or select
 * options (through its select_* action) is drawn with an outline while it is selected.
 */
open class FentenoView<T : Component> internal constructor(
    val component: T,
    internal val properties: PresentationProperties?,
    val componentView: View,
) {
    /**
     * The setter is private: only updateState changes it, which keeps the view's selected flag and
     * its background in step with it.
     */
    var state: ComponentState = ComponentState.normal
        private set

    /**
     * This runs while state is still normal, so a component with no background colour starts with
     * no background at all.
     */
    init {
        applyBackground()
        if (component.actions.isNotEmpty()) {
            // Left untouched when there are no actions. When every action is a trigger event, the
            // description becomes an empty string.
            componentView.contentDescription = buildActionDescription(component.actions)
        }
    }

    fun updateState(state: ComponentState) {
        this.state = state
        // Mirrors the state onto the Android view's own selected flag.
        componentView.isSelected = state == ComponentState.selected
        applyBackground()
    }

    /** The state this view should be in for the current selections, or null when it is not bound. */
    internal fun boundState(properties: PresentationProperties): ComponentState? {
        // Only the first select_* action decides. A component without one is unbound and gets null
        // rather than a state.
        val action = component.actions.firstOrNull { it.type in SELECT_TYPES } ?: return null
        val selected = when (action.type) {
            // A null vendor id never counts as selected, even when no plan is selected and
            // selectedPlanId is null too.
            ActionType.select_plan -> action.planVendorId != null && action.planVendorId == properties.selectedPlanId
            ActionType.select_presentation ->
                action.presentationVendorId != null && action.presentationVendorId == properties.selectedPresentationId
            else -> {
                // This branch is select_options. It is selected only when every option of the
                // action is among those chosen under its select id. Options [a, b] against chosen
                // {a, b, c} are selected; against {a} they are not. Empty or missing options never
                // select.
                val options = action.select?.options
                val selectedOptions = action.select?.id?.let { properties.selectedOptions[it] }
                !options.isNullOrEmpty() && selectedOptions != null && selectedOptions.containsAll(options)
            }
        }
        return if (selected) ComponentState.selected else ComponentState.normal
    }

    /**
     * The colour is parsed before the early return with transparent as the fallback, so a selected
     * component with no colour gets a transparent fill inside its outline.
     */
    private fun applyBackground() {
        val fill = component.backgroundColor.parseColor(Color.TRANSPARENT)
        // A normal, uncoloured component has its background removed rather than given an invisible
        // drawable.
        if (state == ComponentState.normal && component.backgroundColor == null) {
            componentView.background = null
            return
        }
        componentView.background = GradientDrawable().apply {
            setColor(fill)
            cornerRadius = px(8).toFloat()
            // Inside apply, a bare `state` would resolve to the drawable's own state, so the label
            // is needed to reach this view's state. Only the selected state adds the outline.
            if (this@FentenoView.state == ComponentState.selected) {
                setStroke(px(2), ContextCompat.getColor(componentView.context, R.color.ply_presentation_loading_color))
            }
        }
    }

    companion object {
        /**
         * The action types that bind a component to a selection; boundState looks for the first of
         * these.
         */
        private val SELECT_TYPES = setOf(ActionType.select_plan, ActionType.select_presentation, ActionType.select_options)

        /**
         * Accessibility text telling what tapping does, e.g. "Purchase, Close"; empty without
         * actions.
         */
        fun buildActionDescription(actions: List<Action>?): String =
            actions.orEmpty().mapNotNull { action ->
                when (action.type) {
                    // Untyped actions and trigger events add nothing. Several types share one
                    // phrase, and distinct keeps each phrase once, so purchase plus web_checkout
                    // reads just "Purchase".
                    null, ActionType.trigger_event -> null
                    ActionType.select_plan -> "Select plan"
                    ActionType.select_presentation -> "Select"
                    ActionType.select_options, ActionType.validate_options -> "Select option"
                    // A link speaks its own title when it has one.
                    ActionType.navigate -> action.title ?: "Open link"
                    ActionType.close, ActionType.close_all -> "Close"
                    ActionType.login -> "Log in"
                    ActionType.open_presentation, ActionType.open_placement, ActionType.open_flow_step -> "Continue"
                    ActionType.promo_code -> "Enter promo code"
                    ActionType.purchase, ActionType.web_checkout -> "Purchase"
                    ActionType.restore -> "Restore purchases"
                }
            }.distinct().joinToString(", ")
    }
}
