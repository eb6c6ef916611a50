/*
 * Turns a domain Component tree into Android views, recursing through stacks and scrolls. Each
 * native view is wrapped in a FentenoView or ContainerView that also keeps the component and its
 * properties. Children are built before their container, so the container receives finished child
 * wrappers. Once the view exists, any component with actions gets a click handler that stores the
 * tapped view and its state on PLYPresentationViewController and runs the actions on fentenoScope.
 */
package io.fenteno.views

import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import coil3.request.ImageRequest
import coil3.request.target
import io.fenteno.common.executeActions
import io.fenteno.common.fentenoScope
import io.fenteno.common.start
import io.fenteno.internal.presentation.models.Component
import io.fenteno.internal.presentation.models.Image
import io.fenteno.internal.presentation.models.Label
import io.fenteno.internal.presentation.models.ParentComponent
import io.fenteno.internal.presentation.models.Scroll
import io.fenteno.views.presentation.PLYPresentationViewController
import io.fenteno.views.presentation.PresentationProperties
import io.fenteno.views.presentation.containers.ContainerView
import io.fenteno.views.presentation.views.FentenoView
import io.fenteno.views.presentation.views.LabelView
import kotlinx.coroutines.launch

/**
 * Builds the view tree of [component] for a screen shown in [parent]: a [ContainerView] for
 * stacks and scrolls, a [FentenoView] for labels and images. A component with actions is a
 * button: tapping it runs them in order.
 */
internal fun getComponentView(
    parent: FrameLayout,
    component: Component,
    properties: PresentationProperties?,
): FentenoView<*> {
    val context = parent.context
    val view: FentenoView<*> = when (component) {
        is ParentComponent -> {
            val layout = LinearLayout(context).apply {
                orientation = if (component.horizontal) LinearLayout.HORIZONTAL else LinearLayout.VERTICAL
            }
            // Every child is built with the same parent FrameLayout, not with this LinearLayout;
            // here parent only supplies the context.
            val children = component.components().map { getComponentView(parent, it, properties) }
            children.forEach { child ->
                layout.addView(
                    child.componentView,
                    if (component.horizontal) {
                        // In a horizontal stack each child gets width 0 and weight 1, so the row
                        // is split evenly: with three children, each takes a third of the width.
                        LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                    } else {
                        LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    }
                )
            }
            ContainerView(component, properties, layout, children)
        }
        is Scroll -> {
            val child = getComponentView(parent, component.child, properties)
            // The scroll direction follows the child. Only a horizontal ParentComponent gives a
            // HorizontalScrollView; a label, an image or a vertical stack scrolls vertically.
            val horizontal = (component.child as? ParentComponent)?.horizontal == true
            val scroll: ViewGroup = if (horizontal) HorizontalScrollView(context) else ScrollView(context)
            // The child wraps its content along the scroll axis and fills the other axis, so the
            // content can run past the viewport and be scrolled.
            scroll.addView(
                child.componentView,
                ViewGroup.LayoutParams(
                    if (horizontal) ViewGroup.LayoutParams.WRAP_CONTENT else ViewGroup.LayoutParams.MATCH_PARENT,
                    if (horizontal) ViewGroup.LayoutParams.MATCH_PARENT else ViewGroup.LayoutParams.WRAP_CONTENT,
                )
            )
            ContainerView(component, properties, scroll, listOf(child))
        }
        is Label -> {
            val textView = TextView(context).apply {
                setPadding(px(8), px(4), px(8), px(4))
                // Assigning textSize calls setTextSize(float), which reads the value in sp.
                component.textSize?.let { textSize = it.toFloat() }
                // currentTextColor is the TextView's default color at this point and is handed to
                // parseColor with the color string.
                component.textColor?.let { setTextColor(it.parseColor(currentTextColor)) }
            }
            LabelView(component, properties, textView).also { it.updateText() }
        }
        is Image -> {
            val imageView = ImageView(context).apply {
                adjustViewBounds = true
                scaleType = ImageView.ScaleType.FIT_CENTER
            }
            // No request is made without a url. The image loads asynchronously through the shared
            // loader, so this view is returned before the image arrives.
            component.url?.let { url ->
                CoilImageLoader.get(context).enqueue(ImageRequest.Builder(context).data(url).target(imageView).build())
            }
            FentenoView(component, properties, imageView)
        }
    }
    // This runs after every branch, so a stack, a scroll, a label or an image with actions all
    // become buttons.
    if (component.actions.isNotEmpty()) {
        view.componentView.isClickable = true
        view.componentView.onClick {
            // The tapped view and its state are recorded so a failed action can restore it.
            PLYPresentationViewController.viewWithAction = view to view.state
            // The actions run in a coroutine, so the click handler returns at once. executeActions
            // receives the list in its given order and starts each action with this component and
            // its properties.
            fentenoScope.launch {
                executeActions(component.actions) { it.start(component, properties) }
            }
        }
    }
    return view
}
