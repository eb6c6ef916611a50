package io.fenteno.views.presentation.containers

import android.view.View
import io.fenteno.internal.presentation.models.Component
import io.fenteno.views.presentation.PresentationProperties
import io.fenteno.views.presentation.views.FentenoView
import io.fenteno.views.presentation.views.LabelView

/** The view of a stack or a scroll, holding the views of its [children]. */
open class ContainerView<T : Component> internal constructor(
    component: T,
    properties: PresentationProperties?,
    componentView: View,
    internal val children: List<FentenoView<*>>,
) : FentenoView<T>(component, properties, componentView) {

    /** This view and every view under it, depth first. */
    internal fun allViews(): Sequence<FentenoView<*>> = sequence {
        yield(this@ContainerView)
        children.forEach { child ->
            if (child is ContainerView<*>) yieldAll(child.allViews()) else yield(child)
        }
    }

    /** Shows again the price of every plan-bound label under this container. */
    fun updateLabels() {
        allViews().filterIsInstance<LabelView>().forEach { it.updateText() }
    }
}
