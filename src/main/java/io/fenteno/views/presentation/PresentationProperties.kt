package io.fenteno.views.presentation

import io.fenteno.models.Presentation
import io.fenteno.views.presentation.containers.ContainerView
import io.fenteno.views.presentation.views.FentenoView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The state of one displayed presentation: what the user selected and the views showing it.
 */
class PresentationProperties(val presentation: Presentation) {

    /** The selected plan's vendor id. */
    var selectedPlanId: String? = null

    /** The selected presentation's vendor id (select_presentation). */
    var selectedPresentationId: String? = null

    /** The selected option ids of each select, by select id. */
    val selectedOptions: MutableMap<String, List<String>> = mutableMapOf()

    private val _containers = CopyOnWriteArrayList<ContainerView<*>>()

    /** The root containers of the screen. */
    val containers: List<ContainerView<*>>
        get() = _containers

    /** Whether the screen is on display, between onDisplayed and onHidden. */
    var isDisplayed: Boolean = false
        private set

    fun addContainer(containerView: ContainerView<*>) {
        _containers.addIfAbsent(containerView)
    }

    internal fun allViews(): Sequence<FentenoView<*>> = containers.asSequence().flatMap { it.allViews() }

    /** Puts every plan-, presentation- or option-bound view in the state of the current selections. Main thread. */
    internal fun applyStates() {
        allViews().forEach { view ->
            view.boundState(this)?.let { view.updateState(it) }
        }
    }

    /** Lets the D-pad reach every button (TV) and focuses the first one. */
    fun setupFocus() {
        val buttons = allViews().filter { it.component.actions.isNotEmpty() }.map { it.componentView }.toList()
        buttons.forEach {
            it.isFocusable = true
            it.isFocusableInTouchMode = true
        }
        buttons.firstOrNull()?.requestFocus()
    }

    /** Shows the selections and prices again, e.g. when the screen comes back on top. */
    suspend fun restoreState() = withContext(Dispatchers.Main) {
        applyStates()
        containers.forEach { it.updateLabels() }
    }

    /**
     * The root view is in place: the screen reports its containers loaded, which leads to Loaded.
     * Told to this screen's own listener, which is not the top one when restored steps reload.
     */
    fun displayChild() {
        PLYPresentationViewController.listeners.lastOrNull { it.properties() === this }?.onContainersLoaded()
    }

    fun onDisplayed() {
        isDisplayed = true
    }

    fun onHidden() {
        isDisplayed = false
    }
}
