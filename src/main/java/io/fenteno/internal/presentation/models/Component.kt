package io.fenteno.internal.presentation.models

import io.fenteno.ext.Fenteno
import io.fenteno.models.PLYPlan

/**
 * A node of a presentation's component tree, built from the presentation JSON and rendered by
 * getComponentView. A component with [actions] is a button: tapping it runs them in order.
 */
sealed class Component(
    val id: String?,
    val actions: List<Action>,
    val backgroundColor: String?,
)

/**
 * A vertical or horizontal stack of components.
 */
class ParentComponent(
    id: String? = null,
    actions: List<Action> = emptyList(),
    backgroundColor: String? = null,
    val horizontal: Boolean = false,
    private val children: List<Component> = emptyList(),
) : Component(id, actions, backgroundColor) {
    fun components(): List<Component> = children
}

/**
 * A scrolling container holding a single child.
 */
class Scroll(
    val child: Component,
    id: String? = null,
    actions: List<Action> = emptyList(),
    backgroundColor: String? = null,
) : Component(id, actions, backgroundColor)

/**
 * A text. When bound to a plan ([planVendorId]) it shows that plan's price.
 */
class Label(
    id: String? = null,
    actions: List<Action> = emptyList(),
    backgroundColor: String? = null,
    val text: String? = null,
    val planVendorId: String? = null,
    val textColor: String? = null,
    val textSize: Int? = null,
) : Component(id, actions, backgroundColor) {
    /** The plan this label is bound to, or null when it names none or the plan is unknown. */
    suspend fun plan(): PLYPlan? = Fenteno.plan(planVendorId)
}

/**
 * An image loaded from [url].
 */
class Image(
    id: String? = null,
    actions: List<Action> = emptyList(),
    backgroundColor: String? = null,
    val url: String? = null,
) : Component(id, actions, backgroundColor)
