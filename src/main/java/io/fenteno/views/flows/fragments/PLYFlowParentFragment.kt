/*
 * Hosts a multi-step flow as a fragment that stacks each step as a child fragment inside its own
 * container. Its arguments carry either a loaded presentation or a presentation request, plus an
 * optional transition. onViewCreated shows the first step; later steps arrive through the
 * PLYFlowListener callbacks once this fragment is registered as the flow listener. Each step is
 * either pushed into the current PLYPushableContainer or added as a new child fragment chosen by
 * transition type. Back presses pop pushed steps first, then the child back stack, then this
 * fragment. Shared flow state lives in PLYFlowManager, which is saved and restored with the
 * instance state, and prefetched next steps are cached in PresentationRegistry for the request
 * path to reuse.
 */
package io.fenteno.views.flows.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.activity.addCallback
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentContainerView
import androidx.lifecycle.lifecycleScope
import io.fenteno.ext.ActionType
import io.fenteno.ext.PLYCustomScreen
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.Fenteno
import io.fenteno.ext.presentation.PLYPresentationBase
import io.fenteno.ext.presentation.PLYPresentationDisplayMode
import io.fenteno.managers.PLYManager
import io.fenteno.managers.PLYPresentationManager
import io.fenteno.managers.PLYSessionManager
import io.fenteno.managers.PLYStoreManager
import io.fenteno.models.presentation.PLYPresentationRequest
import io.fenteno.storage.PresentationRegistry
import io.fenteno.views.debug.DebugData
import io.fenteno.views.debug.attachOrDetachDebugButton
import io.fenteno.views.flows.PLYFlowActivity
import io.fenteno.views.flows.PLYFlowListener
import io.fenteno.views.flows.PLYFlowManager
import io.fenteno.views.flows.PLYPushableContainer
import io.fenteno.views.flows.StepActionKey
import io.fenteno.views.presentation.PLYPresentationView
import io.fenteno.views.presentation.PLYPresentationViewController
import io.fenteno.views.presentation.models.PLYTransition
import io.fenteno.views.presentation.models.PLYTransitionType
import io.fenteno.views.setTransitionAnimation
import kotlinx.coroutines.launch

/**
 * A "parent" fragment meant to be added
 * to the fragment back stack inside
 * another activity or fragment.
 *
 * It is responsible for creating a child
 * fragment back stack all of which start
 * with the [initialPresentation], and
 * optionally going to other screens based
 * on the user's next step responses.
 */
internal class PLYFlowParentFragment : Fragment(), PLYFlowListener {

    /**
     * Read lazily from the arguments written by newInstance; null when no loaded presentation was
     * passed.
     */
    private val initialPresentation: PLYPresentationBase.Loaded? by lazy {
        arguments?.getParcelable("presentation")
    }

    /**
     * Stored only by the request-based newInstance, and used only when initialPresentation is
     * null.
     */
    private val initialRequest: PLYPresentationRequest? by lazy {
        arguments?.getParcelable("request")
    }

    /**
     * Optional for both factory methods; for a loaded presentation a missing transition falls back
     * to its displayMode in onViewCreated.
     */
    private val initialTransition: PLYTransition? by lazy {
        arguments?.getParcelable("transition")
    }

    /**
     * Id of the child FragmentContainerView; 0 until onCreateView assigns it. It is kept in saved
     * state so that restored child fragments find their container again.
     */
    private var fragmentContainerId = 0
    /**
     * Set in onSaveInstanceState and cleared in onStart, so onDestroy can tell a destroy that
     * follows a state save from a real dismissal.
     */
    private var wasStateSaved: Boolean = false

    override fun onStart() {
        super.onStart()
        wasStateSaved = false
    }

    override fun onResume() {
        super.onResume()
        // Re-registers because another parent may have taken the listener while this one was
        // paused. The visible step is re-applied without being queued again.
        PLYPresentationViewController.setFlowListener(this)
        // With an empty queue there is no visible step to re-apply.
        val lastStep = PLYFlowManager.queue.lastOrNull() ?: return
        PLYFlowManager.update(lastStep, addToQueue = false)

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        // Bound to this fragment's lifecycle, so it receives back presses while the fragment is
        // started.
        requireActivity().onBackPressedDispatcher.addCallback(this) {
            // The topmost child fragment is the container of the current step.
            val lastFragment = childFragmentManager.fragments.lastOrNull()
            // Back presses are consumed without dismissing when the current container
            // is not dismissible and has no pushed steps in its stack.
            if (lastFragment is PLYPushableContainer &&
                !lastFragment.isDismissible &&
                lastFragment.pushedStepCount == 0) {
                return@addCallback
            }
            handleBackPressed()
        }

        // Paired with flowRemoved in onDestroyView, so each view creation and destruction
        // registers and unregisters the flow once.
        initialPresentation?.let { PLYFlowManager.flowDisplayed(it.flow) }

        // Child steps are added into a dedicated FragmentContainerView inside this root layout.
        val frameLayout = FrameLayout(requireContext()).apply {
            layoutParams = ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
        // A saved non-zero id is reused so that child fragments restored by the FragmentManager,
        // which refer to their container by id, attach to the new view. A missing or 0 value gets
        // a freshly generated id.
        fragmentContainerId = savedInstanceState?.getInt(KEY_FRAGMENT_CONTAINER_ID)?.takeIf { it != 0 } ?: View.generateViewId()
        frameLayout.addView(
            FragmentContainerView(requireContext()).apply {
                id = fragmentContainerId
                layoutParams = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )

            }
        )

        return frameLayout
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        PLYPresentationViewController.setFlowListener(this)

        PLYLogger.d("PLYFlowParentFragment.onViewCreated: initialPresentation=${initialPresentation != null}, initialRequest=${initialRequest != null}, initialTransition=${initialTransition?.type}")
        if (savedInstanceState != null) {
            // We have saved instance state, so we need to restore the flow
            PLYFlowManager.restoreState(savedInstanceState)
            // The child fragments are restored by childFragmentManager from the saved state, so no
            // step is shown again here.
            syncDebugButtonOverlay()
            return
        }

        // Two paths:
        //  - initialPresentation != null → already loaded, show it directly.
        //  - initialRequest != null      → the child fragment loads the presentation itself from the request.
        initialPresentation?.let {
            val effectiveTransition = initialTransition ?: it.displayMode
            // The first step is left out of the child back stack only when the host is a
            // PLYFlowActivity. A back press on it then reaches the last branch of
            // handleBackPressed, which closes the flow and finishes the activity.
            showStep(it, effectiveTransition, (activity is PLYFlowActivity).not())
        } ?: initialRequest?.let {
            showStep(it, initialTransition, (activity is PLYFlowActivity).not())
        }

        syncDebugButtonOverlay()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Removes any result listener registered under "flow_next_step" on the child fragment
        // manager once the view is gone.
        childFragmentManager.clearFragmentResultListener("flow_next_step")
        initialPresentation?.flow?.let {
            PLYFlowManager.flowRemoved(it)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        wasStateSaved = true
        // Read back in onCreateView when the fragment is recreated.
        outState.putInt(KEY_FRAGMENT_CONTAINER_ID, fragmentContainerId)
        // The manager writes into the same bundle that onViewCreated later passes to restoreState.
        PLYFlowManager.saveState(outState)
    }

    override fun onDestroy() {
        super.onDestroy()
        // A configuration change or a destroy after a state save keeps the flow alive, so the
        // recreated fragment can restore it.
        if (activity?.isChangingConfigurations == true || wasStateSaved) {
            return
        }
        // Another parent fragment has registered itself as the listener since then, so the flow is
        // left to it and not stopped here.
        if (PLYPresentationViewController.getFlowListener() !== this) {
            return
        }
        PLYPresentationViewController.setFlowListener(null)
        PLYFlowManager.cancelPresentationDeferred()
        if (PLYFlowManager.closeCallback != null) {
            PLYFlowManager.isRunning = true
        }
        PLYFlowManager.stop()
    }

    /**
     * Builds the next step's request from the running flow and the chosen action. The close and
     * back button flags are inherited from the last queued step and default to true when the queue
     * is empty. fromActionId is set on the manager before the step is shown.
     */
    override fun onNextStepRequest(actionId: String, isConditional: Boolean, transition: PLYTransition?) {
        PLYFlowManager.fromActionId = actionId
        val lastStep = PLYFlowManager.queue.lastOrNull()
        val flow = PLYFlowManager.runningFlow
        showStep(
            PLYPresentationRequest(
                flow = flow,
                flowActionId = actionId,
                isConditionalFlowAction = isConditional,
                displayCloseButton = lastStep?.displayCloseButton ?: true,
                displayBackButton = lastStep?.displayBackButton ?: true,
                previousPresentation = lastStep,
                backgroundColor = transition?.backgroundColors?.color(),
            ),
            transition
        )
    }

    override fun onCloseRequested(all: Boolean) {
        // The fragment managers used below need an attached fragment, so requests are ignored once
        // it is leaving or detached.
        if (!isAdded || isRemoving || isDetached) {
            return
        }
        if (all) {
            // One pop is queued per child back stack entry; for example, 3 entries lead to 3
            // popBackStack calls, which empty the child stack before this fragment is popped from
            // its parent.
            repeat(childFragmentManager.backStackEntryCount) {
                childFragmentManager.popBackStack()
            }
            parentFragmentManager.popBackStack()
            PLYFlowManager.stop()
            // Only a dedicated flow activity is finished; any other host stays open.
            if (activity is PLYFlowActivity) {
                activity?.supportFinishAfterTransition()
            }
        } else {
            handleBackPressed()
        }
    }

    /**
     * Supplies a view for a step requested by the flow. A null request is replaced by a default
     * PLYPresentationRequest, and its contentId is copied to PLYStoreManager before
     * configureNewPresentation runs. The view then receives the request and the DEFAULT display
     * mode through its bundle.
     */
    override suspend fun onPresentationRequest(
        context: Context,
        request: PLYPresentationRequest?,
    ): PLYPresentationView {
        val finalRequest = request ?: PLYPresentationRequest()
        PLYStoreManager.contentId = finalRequest.contentId
        PLYPresentationManager.configureNewPresentation(finalRequest, true, null)
        return PLYPresentationView(
            context,
            bundleOf(
                "request" to finalRequest,
                "displayMode" to "DEFAULT",
            ),
        )
    }

    override fun onPresentationReady(presentation: PLYPresentationBase.Loaded) {
        // Runs in lifecycleScope, so an unfinished prefetch is cancelled when the fragment is
        // destroyed.
        lifecycleScope.launch {
            prefetchNextSteps(presentation)
        }
    }

    /**
     * True only for a DRAWER transition while the topmost child is already a drawer fragment; the
     * result is passed to setTransitionAnimation.
     */
    private fun isDrawerToDrawer(transitionType: PLYTransitionType?): Boolean =
        transitionType == PLYTransitionType.DRAWER &&
            childFragmentManager.fragments.lastOrNull() is PLYFlowDrawerFragment

    private fun showStep(
        presentation: PLYPresentationBase.Loaded,
        transition: PLYTransition?,
        addToBackStack: Boolean = true
    ) {
        val transitionType = transition?.type
        // Recorded on the manager as the enum name, or null when there is no transition.
        PLYFlowManager.transitionType = transitionType?.name
        val currentChild = childFragmentManager.fragments.lastOrNull()

        // A PUSH onto a pushable container adds no fragment and no back stack entry, but the next
        // steps of the pushed presentation are still prefetched.
        if (transitionType == PLYTransitionType.PUSH && currentChild is PLYPushableContainer) {
            // Don't segment on push transitions, just stack children within existing container.
            currentChild.pushStep(presentation)
            lifecycleScope.launch {
                prefetchNextSteps(presentation)
            }
            return
        }

        val isD2D = isDrawerToDrawer(transitionType)
        // A null transition, or any other type such as PUSH without a pushable child, falls back
        // to PLYFlowBasicFragment.
        val stepFragment: Fragment = when (transitionType) {
            PLYTransitionType.DRAWER -> PLYFlowDrawerFragment.newInstance(presentation, transition)
            PLYTransitionType.POPIN -> PLYFlowDialogFragment.newInstance(presentation, transition)
            PLYTransitionType.MODAL -> PLYFlowModalFragment.newInstance(presentation)
            else -> PLYFlowBasicFragment.newInstance(presentation)
        }

        val transaction = childFragmentManager.beginTransaction()
            .setTransitionAnimation(transitionType, isD2D)
        // We push each fragment step to the back stack
        // so that the back button behaves as expected.
        if (addToBackStack) {
            // Names the entry after the step id, so a step id abc gives "step_abc". Without a flow
            // step id the current time in milliseconds is used instead.
            val stepId = presentation.flow?.stepId ?: System.currentTimeMillis()
            transaction.addToBackStack("step_$stepId")
        }
        // add keeps the previous step's fragment in the container under the new one, so popping
        // the entry shows it again.
        transaction
            .add(fragmentContainerId, stepFragment)
            .commit()
    }

    private fun showStep(
        request: PLYPresentationRequest,
        transition: PLYTransition?,
        addToBackStack: Boolean = true
    ) {
        val transitionType = transition?.type
        PLYFlowManager.transitionType = transitionType?.name
        val isD2D = isDrawerToDrawer(transitionType)
        // Resolve the fresh presentation if it's cached, but keep request as fallback
        val resolvedPresentation = PresentationRegistry.resolveByStep(
            StepActionKey(
                flowId = request.flow?.id ?: "",
                stepId = request.flow?.stepId ?: "",
                actionId = request.flowActionId,
                flowVersion = request.flow?.version ?: ""
            )
        )?.toPublic()

        // Don't segment on push transitions, just stack children within existing container.
        if (transitionType == PLYTransitionType.PUSH && resolvedPresentation != null) {
            val currentChild = childFragmentManager.fragments.lastOrNull()
            if (currentChild is PLYPushableContainer) {
                showStep(resolvedPresentation, transition, addToBackStack)
                return
            }
        }
        // Each container gets the cached presentation when one exists; otherwise it gets the
        // request and loads the presentation itself.
        val stepFragment: Fragment = when (transitionType) {
            PLYTransitionType.DRAWER -> {
                if (resolvedPresentation != null) PLYFlowDrawerFragment.newInstance(resolvedPresentation, transition)
                else PLYFlowDrawerFragment.newInstance(request, transition)
            }
            PLYTransitionType.POPIN -> {
                if (resolvedPresentation != null) PLYFlowDialogFragment.newInstance(resolvedPresentation, transition)
                else PLYFlowDialogFragment.newInstance(request, transition)
            }
            PLYTransitionType.MODAL -> {
                if (resolvedPresentation != null) PLYFlowModalFragment.newInstance(resolvedPresentation)
                else PLYFlowModalFragment.newInstance(request)
            }
            else -> {
                if (resolvedPresentation != null) PLYFlowBasicFragment.newInstance(resolvedPresentation)
                else PLYFlowBasicFragment.newInstance(request)
            }
        }

        val transaction = childFragmentManager.beginTransaction()
            .setTransitionAnimation(transitionType, isD2D)
        // We push each fragment step to the back stack
        // so that the back button behaves as expected.
        if (addToBackStack) {
            val stepId = request.flow?.stepId ?: System.currentTimeMillis()
            transaction.addToBackStack("step_$stepId")
        }
        transaction
            .add(fragmentContainerId, stepFragment)
            .commit()
    }

    /**
     * Handles each unconditional open_flow_step action of the presentation in turn. The target
     * step is fetched and cached under the flow id, this step's id, the action id and the flow
     * version, so showStep with a request can find it later. Fetches run one after another, and
     * the first failure is logged and ends the remaining ones.
     */
    private suspend fun prefetchNextSteps(presentation: PLYPresentationBase.Loaded) {
        try {
            presentation.actions.forEach { action ->
                if (action.type == ActionType.open_flow_step && !action.conditional) {

                    val fetchedPresentation = PLYPresentationManager.getPresentation(
                        request = PLYPresentationRequest(
                            flow = presentation.flow,
                            flowActionId = action.actionId,
                            displayCloseButton = presentation.displayCloseButton,
                            displayBackButton = presentation.displayBackButton,
                            previousPresentation = presentation,
                        ),
                        displayMode = PLYPresentationDisplayMode.DEFAULT
                    )
                    val flowId = presentation.flow?.id
                    val stepId = presentation.flow?.stepId
                    val flowVersion = presentation.flow?.version
                    // When any flow field is null the fetch still happens, but its result is not
                    // cached.
                    if (flowId != null && stepId != null && flowVersion != null) {
                        PresentationRegistry.registerStep(
                            stepKey = StepActionKey(
                                flowId = flowId,
                                stepId = stepId,
                                actionId = action.actionId,
                                flowVersion = flowVersion
                            ),
                            fetchedPresentation
                        )
                    }
                }
            }
        } catch (t: Throwable) {
            PLYLogger.e("Error while prefetching flow next steps:", t)
        }
    }

    /**
     * Puts a client-supplied custom screen into the visible step's view, then reports the step as
     * displayed.
     */
    override fun onCustomScreenLoaded(
        containerViewId: Int,
        customScreen: PLYCustomScreen?,
        presentation: PLYPresentationBase.Loaded,
    ) {
        // When steps are pushed inside the current container, target its topmost child.
        // Falls back to the child's root view when no matching container is found.
        val active = childFragmentManager.fragments.lastOrNull() ?: return
        // With a container holding 2 pushed steps, the target is its last child fragment. With 0
        // pushed steps, or with a child that is not pushable, the target is the child itself. It
        // returns when a pushing container has no child fragments.
        val deepestFragment = if ((active as? PLYPushableContainer)?.pushedStepCount?.let { it > 0 } == true) {
            active.childFragmentManager.fragments.lastOrNull() ?: return
        } else {
            active
        }
        val rootView = deepestFragment.view ?: return
        // When the id is not found, the root view is used if it is a ViewGroup; otherwise nothing
        // is shown.
        val container: ViewGroup = rootView.findViewById(containerViewId)
            ?: (rootView as? ViewGroup ?: return)
        // Clears any earlier content so that only the new custom screen remains in the container.
        container.removeAllViews()

        when (customScreen) {
            is PLYCustomScreen.View -> container.addView(customScreen.view)
            is PLYCustomScreen.Fragment -> {
                // The transaction is committed asynchronously, so the fragment appears after this
                // method returns.
                deepestFragment.childFragmentManager.beginTransaction().replace(container.id, customScreen.fragment).commit()
            }
            else -> {
                PLYLogger.w("No custom screen provided")
            }
        }
        Fenteno.clientPresentationDisplayed(presentation)
        // A PLYPresentationView marked as a restored step is not queued again; any other container
        // adds the presentation to the queue.
        PLYFlowManager.update(presentation, addToQueue = (container as? PLYPresentationView)?.isRestoredStep != true)
    }

    /**
     * Handles a back press in three levels: a pushed step, then a child back stack entry, then
     * this whole fragment.
     */
    private fun handleBackPressed() {
        if (!isAdded || isRemoving || isDetached) {
            return
        }
        val currentChild = childFragmentManager.fragments.lastOrNull()
        if (currentChild is PLYPushableContainer && currentChild.pushedStepCount > 0) {
            // There are pushed steps, pop them first
            val hasStepsToPop = PLYFlowManager.popLastStep()
            if (!hasStepsToPop) {
                PLYFlowManager.stop()
            }
            currentChild.popPushedStep()
        } else if (childFragmentManager.backStackEntryCount > 0) {
            // No pushed steps, pop the child back stack
            val hasStepsToPop = PLYFlowManager.popLastStep()
            if (!hasStepsToPop) {
                PLYFlowManager.stop()
            }
            childFragmentManager.popBackStack()
        } else {
            // With no child entries left, this fragment is removed from its parent and the flow
            // stops.
            parentFragmentManager.popBackStack()
            PLYFlowManager.stop()
            if (activity is PLYFlowActivity) {
                requireActivity().supportFinishAfterTransition()
            }
        }
    }

    /**
     * Attach or detach the debug button on this fragment's root view.
     *
     * - `show`: the presentation debug feature is enabled and this is a presentation
     *   preview or debug mode is enabled.
     * - `isToggleable`: debug mode is enabled.
     */
    private fun syncDebugButtonOverlay() {
        // Reads the settings on every call; the toggle callback calls this method again so that
        // the button reflects the new debug mode.
        val debugMode = PLYSessionManager.debugModeEnabled
        val featureEnabled = PLYManager.storage.configuration.presentationDebugFeatureEnabled
        // Is false on the request path, where there is no initial presentation.
        val preview = initialPresentation?.preview ?: false
        (view as? ViewGroup)?.let { viewParent ->
            viewParent.attachOrDetachDebugButton(
                show = featureEnabled && (preview || debugMode),
                isToggleable = PLYSessionManager.debugModeEnabled,
                buildDebugData = {
                    val clientDisplayed = PLYFlowManager.queue.lastOrNull()
                        ?: PLYSessionManager.lastDisplayedPresentation
                    DebugData(
                        sdkVersion = Fenteno.sdkVersion,
                        vendorId = PLYManager.storage.vendorUserId,
                        anonymousId = Fenteno.anonymousUserId,
                        presentation = clientDisplayed,
                    )
                },
                onToggleDisabled = { isEnabled ->
                    PLYSessionManager.debugModeEnabled = isEnabled
                    syncDebugButtonOverlay()
                }
            )
        }
    }


    companion object {
        /**
         * Key shared by onSaveInstanceState and onCreateView for the container id.
         */
        private const val KEY_FRAGMENT_CONTAINER_ID = "ply_flow_fragment_container_id"

        /**
         * Null arguments are simply not stored, so the lazy properties read null. With no
         * presentation, no request is stored either, and onViewCreated shows no first step.
         */
        fun newInstance(
            presentation: PLYPresentationBase.Loaded? = null,
            transition: PLYTransition? = null
        ): PLYFlowParentFragment = PLYFlowParentFragment().apply {
            arguments = bundleOf().apply {
                presentation?.let { putParcelable("presentation", it) }
                transition?.let { putParcelable("transition", it) }
            }
        }

        /**
         * The request is always stored; onViewCreated loads the first step from it, because the
         * presentation argument is absent.
         */
        fun newInstance(
            request: PLYPresentationRequest,
            transition: PLYTransition? = null,
        ): PLYFlowParentFragment = PLYFlowParentFragment().apply {
            arguments = bundleOf().apply {
                putParcelable("request", request)
                transition?.let { putParcelable("transition", it) }
            }
        }
    }

}
