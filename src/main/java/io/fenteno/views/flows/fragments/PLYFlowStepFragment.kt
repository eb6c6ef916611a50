package io.fenteno.views.flows.fragments

import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import io.fenteno.ext.presentation.PLYPresentationBase
import io.fenteno.models.presentation.PLYPresentationRequest
import io.fenteno.views.flows.PLYFlowManager
import io.fenteno.views.flows.PLYPushableContainer
import io.fenteno.views.onClick
import io.fenteno.views.parseColor
import io.fenteno.views.presentation.PLYPresentationView
import io.fenteno.views.presentation.PLYPresentationViewController
import io.fenteno.views.presentation.models.PLYTransition
import io.fenteno.views.presentation.models.PLYTransitionType
import io.fenteno.views.px
import io.fenteno.views.setTransitionAnimation
import kotlinx.coroutines.launch

/**
 * One step of a flow: it asks the flow listener for the step's PLYPresentationView and shows it
 * in its frame (full screen, bottom sheet or centred card). Steps pushed onto it (PUSH transition)
 * are child fragments stacked over its content.
 */
internal abstract class PLYFlowStepFragment : Fragment(), PLYPushableContainer {

    private val presentation: PLYPresentationBase.Loaded? by lazy { arguments?.getParcelable("presentation") }
    private val request: PLYPresentationRequest? by lazy { arguments?.getParcelable("request") }
    protected val transition: PLYTransition? by lazy { arguments?.getParcelable("transition") }

    override val isDismissible: Boolean = true

    override val pushedStepCount: Int
        get() = if (isAdded) childFragmentManager.backStackEntryCount else 0

    /** Puts [sheet], which holds the step's content, into the step's frame. */
    protected open fun frame(sheet: FrameLayout): View = sheet

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val sheet = FrameLayout(context).apply {
            addView(FrameLayout(context).apply { id = CONTENT_ID }, MATCH, MATCH)
            addView(FrameLayout(context).apply { id = PUSHED_ID }, MATCH, MATCH)
        }
        return frame(sheet)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val stepRequest = stepRequest()
        // A step is shown again from its own request, not the one a destroyed view left for its successor.
        if (savedInstanceState != null) PLYPresentationViewController.savedViewRequest = null
        viewLifecycleOwner.lifecycleScope.launch {
            val listener = PLYPresentationViewController.getFlowListener() ?: return@launch
            val presentationView = listener.onPresentationRequest(requireContext(), stepRequest)
            presentationView.isRestoredStep = savedInstanceState != null
            // The request is the one the view reads its loaded callback from.
            stepRequest.onLoaded = { loaded -> if (loaded) showHeaderButtons(presentationView, stepRequest) }
            view.findViewById<FrameLayout>(CONTENT_ID)?.addView(presentationView, MATCH, MATCH)
        }
    }

    /**
     * The request of this step. A loaded presentation is found again in the presentation
     * registry by its id, so it is not fetched a second time.
     */
    private fun stepRequest(): PLYPresentationRequest = request ?: presentation?.let {
        PLYPresentationRequest(
            cachedPresentationId = it.id,
            contentId = it.contentId,
            displayCloseButton = it.displayCloseButton,
            displayBackButton = it.displayBackButton,
        )
    } ?: PLYPresentationRequest()

    /** Close button unless hidden; back button from the flow's second step on. */
    private fun showHeaderButtons(view: PLYPresentationView, request: PLYPresentationRequest) {
        val loaded = view.model.presentation ?: return
        if (request.displayCloseButton != false && loaded.headerButton()?.isVisible != false) {
            view.showHeaderButton()
        }
        if (request.displayBackButton != false && loaded.backButton() != null && PLYFlowManager.queue.size > 1) {
            view.showBackButton()
        }
    }

    override fun pushStep(presentation: PLYPresentationBase.Loaded) {
        childFragmentManager.beginTransaction()
            .setTransitionAnimation(PLYTransitionType.PUSH, false)
            .add(PUSHED_ID, PLYFlowBasicFragment.newInstance(presentation))
            .addToBackStack("push_${presentation.flow?.stepId ?: System.currentTimeMillis()}")
            .commit()
    }

    override fun popPushedStep() {
        childFragmentManager.popBackStack()
    }

    /** Taps outside the sheet or card close the step, as back does. */
    protected fun closeOnOutsideTap(root: View) {
        root.onClick {
            if (isDismissible) PLYPresentationViewController.getFlowListener()?.onCloseRequested(false)
        }
    }

    /** The colour behind a drawer or pop-in: the transition's, or a translucent black. */
    protected fun scrimColor(): Int = transition?.backgroundColors?.color().parseColor(Color.argb(153, 0, 0, 0))

    companion object {
        const val MATCH = ViewGroup.LayoutParams.MATCH_PARENT
        const val WRAP = ViewGroup.LayoutParams.WRAP_CONTENT
        const val CONTENT_ID = 0x0F1E0101
        const val PUSHED_ID = 0x0F1E0102

        fun stepArguments(presentation: PLYPresentationBase.Loaded?, request: PLYPresentationRequest?, transition: PLYTransition?) =
            bundleOf().apply {
                presentation?.let { putParcelable("presentation", it) }
                request?.let { putParcelable("request", it) }
                transition?.let { putParcelable("transition", it) }
            }
    }
}

/** A full-screen step. */
internal class PLYFlowBasicFragment : PLYFlowStepFragment() {
    companion object {
        fun newInstance(presentation: PLYPresentationBase.Loaded) =
            PLYFlowBasicFragment().apply { arguments = stepArguments(presentation, null, null) }

        fun newInstance(request: PLYPresentationRequest) =
            PLYFlowBasicFragment().apply { arguments = stepArguments(null, request, null) }
    }
}

/** A full-screen step presented modally over the previous one. */
internal class PLYFlowModalFragment : PLYFlowStepFragment() {
    companion object {
        fun newInstance(presentation: PLYPresentationBase.Loaded) =
            PLYFlowModalFragment().apply { arguments = stepArguments(presentation, null, null) }

        fun newInstance(request: PLYPresentationRequest) =
            PLYFlowModalFragment().apply { arguments = stepArguments(null, request, null) }
    }
}

/** A step shown as a bottom sheet over the previous one. */
internal class PLYFlowDrawerFragment : PLYFlowStepFragment() {

    override fun frame(sheet: FrameLayout): View = FrameLayout(sheet.context).apply {
        setBackgroundColor(scrimColor())
        closeOnOutsideTap(this)
        // The sheet takes its own taps so that they do not close it.
        sheet.isClickable = true
        addView(sheet, FrameLayout.LayoutParams(MATCH, WRAP, Gravity.BOTTOM))
    }

    companion object {
        fun newInstance(presentation: PLYPresentationBase.Loaded, transition: PLYTransition?) =
            PLYFlowDrawerFragment().apply { arguments = stepArguments(presentation, null, transition) }

        fun newInstance(request: PLYPresentationRequest, transition: PLYTransition?) =
            PLYFlowDrawerFragment().apply { arguments = stepArguments(null, request, transition) }
    }
}

/** A step popping in as a centred card over the previous one. */
internal class PLYFlowDialogFragment : PLYFlowStepFragment() {

    override fun frame(sheet: FrameLayout): View = FrameLayout(sheet.context).apply {
        setBackgroundColor(scrimColor())
        closeOnOutsideTap(this)
        sheet.isClickable = true
        addView(
            sheet,
            FrameLayout.LayoutParams(MATCH, WRAP, Gravity.CENTER).apply { setMargins(px(24), px(48), px(24), px(48)) }
        )
    }

    companion object {
        fun newInstance(presentation: PLYPresentationBase.Loaded, transition: PLYTransition?) =
            PLYFlowDialogFragment().apply { arguments = stepArguments(presentation, null, transition) }

        fun newInstance(request: PLYPresentationRequest, transition: PLYTransition?) =
            PLYFlowDialogFragment().apply { arguments = stepArguments(null, request, transition) }
    }
}
