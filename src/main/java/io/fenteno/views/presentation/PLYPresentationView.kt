/*
 * Hosts one server-described presentation screen inside a FrameLayout and runs it from attach to
 * teardown. On attach it builds a PLYPresentationViewModel from a saved or argument request,
 * collects the model's stateFlow into onStateChanged, and waits for Fenteno.isReady before calling
 * refreshPresentation. refreshPresentation gets a cached or fetched Presentation, hands client
 * screens to PLYFlowManager, and otherwise starts the session and calls display to build the
 * component tree. A later Loaded state waits for the tree's layout and runs onLoaded, which
 * reveals the content, informs the flow manager and callbacks, and applies default selections.
 * Lifecycle callbacks park alerts and hide or show the screen, and teardown runs once per
 * attachment through onDetachedFromWindow and onViewDestroyed, using static state in
 * PLYPresentationViewController and PLYPresentationManager.
 */
package io.fenteno.views.presentation

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.content.res.Resources
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Space
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.children
import androidx.core.view.isVisible
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

import coil3.request.ImageRequest
import coil3.request.target

import io.fenteno.R
import io.fenteno.common.coroutinesExceptionHandler
import io.fenteno.common.displayConfirmPurchaseDialog
import io.fenteno.common.getActivity
import io.fenteno.common.getDeviceType
import io.fenteno.common.isTV
import io.fenteno.common.plyString
import io.fenteno.common.fentenoScope
import io.fenteno.ext.DistributionType
import io.fenteno.ext.LogLevel
import io.fenteno.ext.PLYAlertMessage
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.PLYHeaderButtonAlignment
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.Fenteno
import io.fenteno.ext.State
import io.fenteno.ext.presentation.PLYCloseReason
import io.fenteno.ext.presentation.PLYPresentationAction
import io.fenteno.ext.presentation.PLYPresentationDisplayMode
import io.fenteno.ext.presentation.PLYPresentationOutcome
import io.fenteno.ext.toLog
import io.fenteno.internal.presentation.models.CloseSource
import io.fenteno.internal.util.DateUtils
import io.fenteno.managers.PLYManager
import io.fenteno.managers.PLYPresentationManager
import io.fenteno.managers.PLYProductsManager
import io.fenteno.managers.PLYSessionManager
import io.fenteno.managers.PLYStoreManager
import io.fenteno.models.HeaderButton
import io.fenteno.models.PLYError
import io.fenteno.models.PLYPlan
import io.fenteno.models.PLYPromoOffer
import io.fenteno.models.Presentation
import io.fenteno.models.presentation.PLYPresentationRequest
import io.fenteno.storage.userData.PLYUserDataStorage
import io.fenteno.views.CoilImageLoader
import io.fenteno.views.flows.PLYFlowManager
import io.fenteno.views.getComponentView
import io.fenteno.views.onClick
import io.fenteno.views.parseColor
import io.fenteno.views.presentation.containers.ContainerView
import io.fenteno.views.presentation.models.PLYTransitionType
import io.fenteno.views.presentation.views.FentenoView
import io.fenteno.views.px
import io.fenteno.views.web_checkout.PLYWebCheckoutDialogFragment

import java.util.Date

import kotlin.coroutines.CoroutineContext
import kotlin.math.max
import kotlin.time.TimeSource

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.parcelize.Parcelize

/**
 * @suppress
 */
class PLYPresentationView @JvmOverloads constructor(
    context: Context,
    private val arguments: Bundle? = null,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0
) : FrameLayout(context, attrs, defStyleAttr, defStyleRes), DefaultLifecycleObserver, CoroutineScope {

    /**
     * Set by onViewDestroyed and reset by the next attach. It guards both teardown paths against
     * running twice for the same attachment.
     */
    private var closed: Boolean = false
    /**
     * A SupervisorJob keeps a failing child coroutine from cancelling its siblings or the view's
     * scope.
     */
    private val job = SupervisorJob()
    /**
     * Every launch in this view runs on the main thread unless it names another dispatcher, as
     * display and onLoaded do with Dispatchers.Default; uncaught failures go to
     * coroutinesExceptionHandler.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job + coroutinesExceptionHandler
    /**
     * False from the start of a refresh until onLoaded. display and onLoaded return early while it
     * is true, and the isReady collector skips refreshing while it is true.
     */
    internal var viewLoaded = false

    /** A flow step shown again after its activity's recreation: the flow has it queued already. */
    internal var isRestoredStep = false

    /**
     * These lookups run on first use, after init has inflated the layout. The content frame and
     * spinner are force-unwrapped, so both layouts must define them, while the header-button views
     * are nullable and their code does nothing when a view is absent.
     */
    internal val contentLayout: FrameLayout by lazy { findViewById<FrameLayout>(R.id.content)!! }
    internal val contentLoadingProgress: ProgressBar by lazy { findViewById<ProgressBar>(R.id.contentLoadingProgress)!! }
    internal val buttonContainer: LinearLayout? by lazy { findViewById<LinearLayout?>(R.id.button_container) }
    internal val buttonIcon: ImageView? by lazy { findViewById<ImageView?>(R.id.button_icon) }
    internal val buttonText: TextView? by lazy { findViewById<TextView?>(R.id.button_text) }
    internal val backButtonContainer: LinearLayout? by lazy { findViewById<LinearLayout?>(R.id.back_button_container) }
    internal val backButtonIcon: ImageView? by lazy { findViewById<ImageView?>(R.id.back_button_icon) }
    internal val backButtonText: TextView? by lazy { findViewById<TextView?>(R.id.back_button_text) }

    /**
     * Holds the background colour, spinner colour and presentation id. onAttachedToWindow uses
     * each of them only when the request gives no value of its own.
     */
    @Parcelize
    private class SavedState(
        private val parcelable: Parcelable?,
        val backgroundColor: String? = null,
        val progressColor: String? = null,
        val presentationId: String? = null,
    ) : BaseSavedState(parcelable)

    /**
     * Created again on every onAttachedToWindow. The public button methods and purgeViewModelState
     * may run before the first attach, so they check isInitialized first.
     */
    internal lateinit var model: PLYPresentationViewModel
    /**
     * Both marks are used only for elapsed-time logs. launchedTime is reset on each attach and
     * renderingTime when display starts building the tree.
     */
    internal var launchedTime = TimeSource.Monotonic.markNow()
    internal var renderingTime = TimeSource.Monotonic.markNow()

    /**
     * The three callbacks are taken from PLYPresentationManager.requestLoaded on attach and
     * cleared in onViewDestroyed. callbackPaywallLoaded is invoked with true or false and then
     * nulled, so it fires at most once per attachment.
     */
    internal var callbackPaywallLoaded: ((Boolean) -> Unit)? = null
    private var callbackPaywallCloseRequested: (() -> Unit)? = null
    private var callbackResultHandler: ((PLYPresentationOutcome) -> Unit)? = null
    /**
     * Both jobs are cancelled in onDetachedFromWindow. readyJob can otherwise collect
     * Fenteno.isReady without end.
     */
    private var collectJob: Job? = null
    private var readyJob: Job? = null
    /**
     * The web checkout dialog on display, if any. DismissWebCheckoutDialog dismisses and clears
     * it, and UpdateWebCheckoutDialog tells it a purchase is being sent.
     */
    private var checkoutDialog: PLYWebCheckoutDialogFragment? = null

    /**
     * The generated id is passed as containerViewId when a client screen is requested.
     */
    init {
        id = ViewCompat.generateViewId()
        // TV devices get their own layout. Both layouts must contain the ids that the lazy lookups
        // above resolve.
        if (context.isTV()) {
            inflate(context, R.layout.ply_template_tv_view, this)
        } else {
            inflate(context, R.layout.ply_template_view, this)
        }
    }

    /**
     * Shared teardown, run once per attachment. The result callback goes out only when no flow is
     * on display and no flow close callback is set, so inside a flow this view sends no result.
     */
    private fun onViewDestroyed() {
        if (closed) return
        closed = true
        // Clearing the start time lets the next onLoaded set it again, because onLoaded writes it
        // only while it is null.
        fentenoScope.launch {
            PLYSessionManager.displayedStartedAt = null
        }

        // Only the root presentation sends the result, closes the session and drops requestLoaded.
        // Nested presentations leave these to the root.
        if (isRootView) {
            if (PLYFlowManager.currentDisplayedFlow == null && PLYFlowManager.closeCallback == null) {
                PLYPresentationManager.sendResultCallback(callbackResultHandler, model.properties()?.presentation?.toPublic())
            }

            // We should not close the session if the view is being recreated (configuration change)
            if (activity?.isChangingConfigurations != true) {
                PLYPresentationManager.sessionClosed()
            }
            // Once requestLoaded is cleared, a later attach has no request callbacks to pick up
            // unless a new request sets them.
            PLYPresentationManager.requestLoaded = null
        }

        // These must be nulled because onAttachedToWindow only fills callbacks that are still null
        // from requestLoaded. Left set, a reattached view would keep stale handlers.
        callbackPaywallCloseRequested = null
        callbackPaywallLoaded = null
        callbackResultHandler = null

        // The last presentation still in the stack is notified in the background
        if (PLYPresentationViewController.listeners.isNotEmpty()) {
            PLYPresentationViewController.listeners.lastOrNull()?.let { last ->
                last.properties()?.let { properties ->
                    properties.presentation?.let { presentation ->
                        fentenoScope.launch {
                            PLYPresentationManager.sessionStarted(presentation.toPublic())
                        }
                    }
                }
            }
        }
    }

    /**
     * Needs model to be set by onAttachedToWindow first. A non-null cache skips
     * model.getPresentation, and template and displayMode come from the arguments, with
     * displayMode "DEFAULT" when absent. An unknown displayMode name makes valueOf throw. If no
     * presentation comes back, the method returns with the spinner showing and viewLoaded still
     * false.
     */
    internal suspend fun refreshPresentation(cache: Presentation?) {
        viewLoaded = false
        PLYLogger.internalLog("Refresh started in ${launchedTime.elapsedNow()}")
        // Views are touched only while attached. A detached view also makes display return early.
        if (isAttachedToWindow) {
            contentLayout.apply {
                visibility = INVISIBLE
            }
            contentLoadingProgress.apply {
                isVisible = true
            }
        }

        val presentation = cache ?: model.getPresentation(
            template = arguments?.getString("template"),
            displayMode = PLYPresentationDisplayMode.valueOf(arguments?.getString("displayMode") ?: "DEFAULT")
        ) ?: return

        // A client screen is drawn by the app, not by this view. The generated view id is handed
        // over as the container, and the method returns before isReady, the session start and
        // display.
        if (presentation.isClient == true) {
            PLYFlowManager.requestCustomScreen(
                containerViewId = this.id,
                presentation = presentation.toPublic(),
                flowListener = PLYPresentationViewController.getFlowListener()
            )
            return
        }
        // From here on a non-client presentation has been obtained. Any plans collected earlier
        // are cleared before the new tree registers its own.
        isReady = true
        PLYEvent.clearPlans()

        PLYPresentationViewController.getFlowListener()?.onPresentationReady(presentation.toPublic())

        // The model keeps the presentation and fresh properties for it. The request's
        // presentationId becomes the vendor id, but only when a request exists.
        model.presentation = presentation
        model.properties = PresentationProperties(presentation)
        model.viewRequest = model.viewRequest?.copy(presentationId = presentation.vendorId)

        // Only a warning is logged here; display still goes ahead without a flow listener.
        if (presentation.flow != null && PLYPresentationViewController.getFlowListener() == null) {
            "You are opening a Fenteno Flow without the correct implementation. You must call presentation.display() of presentation.getFragment() to display the Flow correctly.".toLog(
                "https://sdk-docs.example/su/flows",
                LogLevel.WARN
            )
        }

        // The session is started, and this call is awaited, before the tree is built.
        PLYPresentationManager.sessionStarted(presentation.toPublic())

        // Dropping the shared saved state stops a later attach from reusing its colours or
        // presentation id.
        savedState = null
        display(presentation)
    }

    /**
     * True when the controller holds no listeners. If reading them throws, the view counts as
     * root, so teardown takes the full root path.
     */
    private val isRootView: Boolean
        get() = try {
            PLYPresentationViewController.listeners.isEmpty()
        } catch (e: Throwable) {
            true
        }

    /**
     * Order matters here. The model must exist before the request is stored, the state collector
     * starts, or the ready job calls refreshPresentation. closed is reset so that teardown can run
     * again for this attachment.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        closed = false

        (context as? LifecycleOwner)?.lifecycle?.addObserver(this)

        PLYSessionManager.startSDK()

        model = PLYPresentationViewModel(context.applicationContext)

        activity?.let {
            model.activity = it
        }

        launchedTime = TimeSource.Monotonic.markNow()

        // API 33 adds a typed getParcelable, and older versions use the untyped overload. In both
        // cases a request saved in the controller wins over the arguments.
        val request = if (Build.VERSION.SDK_INT >= 33) {
            PLYPresentationViewController.savedViewRequest ?: arguments?.getParcelable(
                "request",
                PLYPresentationRequest::class.java
            )
        } else {
            PLYPresentationViewController.savedViewRequest ?: arguments?.getParcelable(
                "request"
            )
        }
        model.viewRequest = request

        // Then clear the saved request
        PLYPresentationViewController.savedViewRequest = null

        // Each state is handled on the main thread until collectJob is cancelled on detach.
        collectJob = launch {
            model.stateFlow.collect {
                onStateChanged(it)
            }
        }

        // The content stays hidden behind the spinner until onLoaded reveals it.
        contentLayout.apply {
            visibility = INVISIBLE
        }
        contentLoadingProgress.apply {
            isVisible = true
        }

        (model.viewRequest?.backgroundColor ?: savedState?.backgroundColor)?.let {
            setBackgroundColor(it.parseColor(Color.WHITE))
        }

        // The spinner tint is the request's colour, else the saved colour, parsed with the theme's
        // loading colour as fallback. With neither, the theme's loading colour is used directly.
        val tint = (model.viewRequest?.progressColor ?: savedState?.progressColor)?.let { color ->
            ColorStateList.valueOf(
                color.parseColor(
                    ResourcesCompat.getColor(
                        resources,
                        R.color.ply_presentation_loading_color,
                        activity?.theme
                    )
                )
            )
        } ?: ColorStateList.valueOf(
            ResourcesCompat.getColor(resources, R.color.ply_presentation_loading_color, activity?.theme)
        )
        contentLoadingProgress.indeterminateTintList = tint

        // The Elvis operator keeps any callback that is already set. After onViewDestroyed all
        // three are null, so they are taken from requestLoaded again.
        this.callbackPaywallCloseRequested = this.callbackPaywallCloseRequested ?: PLYPresentationManager.requestLoaded?.onCloseRequested
        this.callbackPaywallLoaded = this.callbackPaywallLoaded ?: PLYPresentationManager.requestLoaded?.onLoaded
        this.callbackResultHandler = this.callbackResultHandler ?: PLYPresentationManager.requestLoaded?.resultHandler

        // The lookup id is the cached id or the saved one, but the request keeps its own
        // presentationId when it has one. For example, a request with presentationId "a" and no
        // cached or saved id refreshes with no cache and keeps "a".
        val presentationId = model.viewRequest?.cachedPresentationId ?: savedState?.presentationId
        model.viewRequest = model.viewRequest?.copy(presentationId = model.viewRequest?.presentationId ?: presentationId)

        // If the SDK is already ready, this refreshes once. Otherwise every emission of true while
        // nothing is loaded triggers a refresh, and collection stops only when readyJob is
        // cancelled.
        readyJob = launch {
            if (Fenteno.isReady.value) {
                refreshPresentation(presentationId?.let { PLYPresentationViewController.getCachedPresentation(it) })
            } else {
                Fenteno.isReady.collect {
                    if (it == true && viewLoaded.not()) {
                        refreshPresentation(presentationId?.let { PLYPresentationViewController.getCachedPresentation(it) })
                    }
                }
            }
        }
    }

    /**
     * Maps each model state to a view action. All of these run on the main thread from the
     * collector started in onAttachedToWindow.
     */
    internal fun onStateChanged(newState: PresentationViewState) {
        when (newState) {
            is PresentationViewState.ConfirmPurchase -> {
                confirmPurchase(newState.name, newState.plan, newState.offer, newState.onCancelled)
            }
            is PresentationViewState.DisplayAlert -> {
                displayAlert(newState.alert)
            }
            is PresentationViewState.Loaded -> {
                // onLoaded is run only once the root component has finished a layout, so sizes are
                // known. The listener removes itself, so it fires once. With no root view, only a
                // log line is written and the spinner stays.
                contentLayout.children.firstOrNull()?.let { view ->
                    if (view.isLaidOut && !view.isLayoutRequested) {
                        onLoaded()
                    } else {
                        view.addOnLayoutChangeListener(object : OnLayoutChangeListener {
                            override fun onLayoutChange(
                                v: View?,
                                left: Int,
                                top: Int,
                                right: Int,
                                bottom: Int,
                                oldLeft: Int,
                                oldTop: Int,
                                oldRight: Int,
                                oldBottom: Int
                            ) {
                                v?.removeOnLayoutChangeListener(this)
                                onLoaded()
                            }
                        })
                    }
                } ?: run {
                    PLYLogger.d("Loaded state received but no root view in contentLayout")
                }
            }
            is PresentationViewState.DefaultPlanLoaded -> {
                // Clears the selected plan and selects the presentation's default plan again
                // without a reset.
                launch {
                    applySelectedForPlan(false)
                }
            }
            is PresentationViewState.OpenPresentation -> {
                openPresentation()
            }
            is PresentationViewState.OpenPlacement -> {
                openPlacement()
            }
            is PresentationViewState.OpenFlowStep -> {
                flowOpenStep()
            }
            is PresentationViewState.RefreshPresentation -> {
                launch {
                    refreshPresentation(null)
                }
            }
            is PresentationViewState.RestoreState -> {
                restoreState()
            }
            is PresentationViewState.SelfClose -> {
                // Inside a flow, the flow listener decides how to close. Otherwise close removes
                // this view or calls the close-requested callback.
                val flowListener = PLYPresentationViewController.getFlowListener()
                if (flowListener != null) {
                    flowListener.onCloseRequested(
                        PLYPresentationViewController.closeSource.closeAll
                    )
                } else {
                    close()
                }
            }
            is PresentationViewState.LoadFailure -> {
                // The loaded callback hears false and is cleared, so a later onLoaded in the same
                // attachment reports nothing through it.
                callbackPaywallLoaded?.invoke(false)
                callbackPaywallLoaded = null
                val message = newState.reason ?: "Presentation failed to load"
                PLYFlowManager.notifyPresentationLoadFailed(
                    PLYError.Unknown(IllegalStateException(message))
                )
            }
            PresentationViewState.Empty -> {}
            is PresentationViewState.OpenExternalDeepLink -> {
                // Any failure to start the activity is caught and logged in launchIntent.
                launchIntent(Intent(Intent.ACTION_VIEW, Uri.parse(newState.url)), newState.url)
            }
            is PresentationViewState.Purchase -> {
                // The current activity, which may be null, is passed to the model for the
                // purchase.
                model.preparePurchase(activity, newState.plan, newState.offer)
            }
            is PresentationViewState.ShowWebCheckoutDialog -> {
                // The URL is opened at once and again each time Continue is tapped in the dialog.
                // Cancel dismisses the dialog and cancels the checkout flow.
                model.onOpenExternalDeepLink(newState.url)
                displayWebCheckoutDialog(
                    activity = activity,
                    onContinue = { model.onOpenExternalDeepLink(newState.url) },
                    onCancel = {
                        model.cancelWebCheckoutFlow()
                    }
                )
            }
            is PresentationViewState.DismissWebCheckoutDialog -> {
                checkoutDialog?.let {
                    // Dismissing while allowing state loss also works after the activity has saved
                    // its state.
                    it.dismissAllowingStateLoss()
                    checkoutDialog = null
                }
            }
            is PresentationViewState.UpdateWebCheckoutDialog -> {
                checkoutDialog?.onPurchaseTransmitting()
            }
        }
    }

    /**
     * Does nothing when the activity is null or finishing. The dialog needs a FragmentActivity's
     * fragment manager; without one, the failure is logged and onCancel runs so the caller can
     * unwind.
     */
    fun displayWebCheckoutDialog(activity: Activity?, onContinue: () -> Unit = {}, onCancel: () -> Unit = {}) {
        activity?.let { unwrappedActivity ->
            if (unwrappedActivity.isFinishing) {
                return@let
            }
            checkoutDialog = PLYWebCheckoutDialogFragment().apply {
                setOnContinue {
                    onContinue()
                }
                setOnCancel {
                    // The dialog is dismissed before the caller's cancel action runs.
                    checkoutDialog?.dismiss()
                    onCancel()
                }
            }
            (unwrappedActivity as? FragmentActivity)?.let { fragmentActivity ->
                checkoutDialog?.show(
                    fragmentActivity.supportFragmentManager,
                    PLYWebCheckoutDialogFragment::class.java.simpleName
                )
            } ?: run {
                PLYLogger.e("Unable to show web checkout dialog: fragmentActivity is null")
                onCancel()
            }
        }
    }

    private fun close() {
        // When a close-requested callback exists, invoke returns Unit and the view stays in place
        // for the callback to handle. Only when there is no callback does the view remove itself
        // from its parent, which leads to onDetachedFromWindow.
        callbackPaywallCloseRequested?.invoke() ?: (parent as? ViewGroup)?.removeView(this)
    }

    /**
     * isLoaded is set in applyLoaded and isReady in refreshPresentation; neither is set back to
     * false in this class.
     */
    var isLoaded = false
    var isReady = false

    /**
     * The selected plan id is cleared first, so the controller selects the presentation's default
     * plan as if nothing had been chosen. No component is passed, and reset is handed on
     * unchanged.
     */
    private suspend fun applySelectedForPlan(reset: Boolean = false) {
        model.properties()?.selectedPlanId = null
        PLYPresentationViewController.applySelectedForPlan(
            component = null,
            planVendorId = model.presentation?.defaultPlanVendorId,
            reset = reset
        )
    }

    private fun display(presentation: Presentation) = launch {

        // Returns when detached or when a tree is already loaded, so a second refresh cannot build
        // over a loaded screen.
        if (isAttachedToWindow.not() || viewLoaded) return@launch

        PLYLogger.internalLog("Display called in ${launchedTime.elapsedNow()}")
        setBackgroundColor(presentation.backgroundColor().parseColor(Color.WHITE))
        contentLayout.setBackgroundColor(
            presentation.backgroundColor().parseColor(
                Color.WHITE
            )
        )

        // Old children are removed so that a refresh replaces the tree instead of stacking on it.
        contentLayout.removeAllViews()

        renderingTime = TimeSource.Monotonic.markNow()
        // The root component is turned into a view inside contentLayout. With no root component
        // nothing is added, and a later Loaded state only logs.
        val child = presentation.rootComponent()?.let {
            getComponentView(contentLayout, it, model.properties())
        }
        child?.componentView?.let { component ->
            component.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            // Containers are registered with the controller, which works on them later, for
            // example for dimension constraints and focus.
            if (child is ContainerView) {
                PLYPresentationViewController.addContainer(child, model.properties())
            }
            contentLayout.addView(component)

            // displayChild runs off the main thread.
            launch(Dispatchers.Default) {
                model.properties()?.displayChild()
            }
        }
        // Only a warning is logged; nothing stops display when no Login interceptor is registered
        // for an anonymous user.
        if (Fenteno.isAnonymous() && PLYPresentationViewController.getInterceptor(PLYPresentationAction.Login::class) == null) {
            PLYLogger.w("Your app is showing paywalls to anonymous users but doesn't listen to Login tapped button event. You should use `Fenteno.interceptAction(PLYPresentationAction.Login::class) { ... }` to listen to that event and display your login view or identify your user using `Fenteno.userLogin()`")
        }
    }

    /**
     * Has three outcomes. When the view is detached or hidden, onDismiss runs at once so the
     * action chain goes on. When the activity is stopped, the alert is parked in the model for
     * onStart, and a later alert replaces a parked one. Otherwise the alert is shown.
     */
    private fun displayAlert(alert: PLYAlertMessage) {

        if (!isAttachedToWindow || !isVisible) {
            PLYLogger.d("Unable to display alert because presentation view is not attached or not visible; continuing action chain")
            alert.onDismiss()
            return
        }

        if (!isActivityStarted) {
            PLYLogger.d("Unable to display alert because activity is not started")
            model.waitingAlertMessage = alert
            return
        }

        val title = context.plyString(alert.titleKey)
        val button = context.plyString(alert.buttonKey)
        // A literal content message takes precedence over the content key.
        val message = alert.contentMessage ?: context.plyString(alert.contentKey)

        val dialogDismissed: () -> Unit = {
            alert.onDismiss()
        }

        // With a uiHandler, the progress is hidden and the handler receives the alert plus a
        // lambda that shows the default dialog. Whether that dialog appears is up to the handler.
        Fenteno.uiHandler?.let { uiHandler ->
            model.hideProgress()
            uiHandler.onAlert(
                alert = alert,
                presentationView = this@PLYPresentationView,
                activity = activity
            ) {
                displayMessage(title = title, message = message, button = button, block = dialogDismissed)
            }
        } ?: run {
            displayMessage(title = title, message = message, button = button, block = dialogDismissed)
        }
    }

    /**
     * Shows a dialog that cannot be cancelled, so only the button closes it, and block runs before
     * the dismiss. Nothing is shown when the view is detached or has no activity.
     */
    private fun displayMessage(
        title: String? = null,
        message: String? = null,
        button: String? = null,
        block: (() -> Unit)? = null
    ) {
        val host = activity
        if (!isAttachedToWindow || host == null) return
        AlertDialog.Builder(host)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(button ?: context.plyString(android.R.string.ok)) { dialog, _ ->
                block?.invoke()
                dialog.dismiss()
            }.setCancelable(false).create().show()
    }

    /**
     * Without an activity the cancel path runs at once. Every plan type other than the
     * non-consumable and consumable types counts as a subscription for the dialog, so CONSUMABLE
     * gives false. The purchase starts on confirm only if the activity is not finishing.
     */
    private fun confirmPurchase(
        store: String?,
        plan: PLYPlan,
        offer: PLYPromoOffer?,
        onCancelled: (() -> Unit)? = null
    ) {
        val host = activity ?: run {
            onCancelled?.invoke()
            return
        }
        val isSubscription = plan.type != DistributionType.NON_CONSUMABLE && plan.type != DistributionType.CONSUMABLE
        host.displayConfirmPurchaseDialog(
            store = store,
            isSubscription = isSubscription,
            onConfirm = {
                if (!host.isFinishing) {
                    PLYManager.purchase(host, plan, offer)
                } else {
                    PLYLogger.e("No activity found as host of Fenteno paywall view")
                }
            },
            onCancelled = {
                onCancelled?.invoke()
            }
        )
    }

    /**
     * Runs when another step opens over this screen. On TV, focus is blocked so the remote cannot
     * reach this hidden view, the properties hear they are hidden, and the store state is reset to
     * Empty.
     */
    private fun flowOpenStep() {
        if (!isAttachedToWindow) return

        if (context.isTV()) {
            isFocusable = false
            isFocusableInTouchMode = false
            descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
        }

        model.properties()?.onHidden()

        PLYStoreManager.updateState(State.Empty)
    }

    /**
     * Takes the same hide steps as flowOpenStep, for the OpenPresentation state.
     */
    private fun openPresentation() {
        if (!isAttachedToWindow) return
        if (context.isTV()) {
            isFocusable = false
            isFocusableInTouchMode = false
            descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
        }

        model.properties()?.onHidden()

        PLYStoreManager.updateState(State.Empty)
    }

    /**
     * Takes the same hide steps as flowOpenStep, for the OpenPlacement state.
     */
    private fun openPlacement() {
        if (!isAttachedToWindow) return
        if (context.isTV()) {
            isFocusable = false
            isFocusableInTouchMode = false
            descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
        }

        model.properties()?.onHidden()

        PLYStoreManager.updateState(State.Empty)
    }

    /**
     * Reverses the hide steps. On TV, focus is allowed again and requested so the remote lands
     * back here, and the properties hear they are displayed.
     */
    private fun restoreState() {
        if (!isAttachedToWindow) return
        if (context.isTV()) {
            isFocusable = true
            isFocusableInTouchMode = true
            descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
            requestFocus()
        }
        model.properties()?.onDisplayed()
    }

    internal fun onLoaded() {
        // Runs once per loaded tree; refreshPresentation makes another run possible by resetting
        // viewLoaded.
        if (viewLoaded) return

        PLYLogger.internalLog("onLoaded called in ${launchedTime.elapsedNow()}")

        // Only the first display since the start time was cleared sets it, so it marks when the
        // screen first appeared.
        if (PLYSessionManager.displayedStartedAt == null) {
            PLYSessionManager.displayedStartedAt = Date()
        }

        viewLoaded = true
        contentLayout.isVisible = true
        contentLoadingProgress.isVisible = false

        model.presentation?.let {
            val presentation = it.toPublic()

            // A presentation that belongs to a flow updates the flow manager, but a restored step
            // is not queued again. Without a flow, the flow manager is paused.
            it.flow?.let {
                PLYFlowManager.update(presentation, addToQueue = !isRestoredStep)
                PLYFlowManager.flowDisplayed(presentation.flow)
            } ?: run {
                PLYFlowManager.pause()
            }
            PLYFlowManager.notifyPresentationLoaded(presentation)
        }

        // Steps run in order on the main thread: dimension constraints, displayed state, default
        // plan with reset, then default options for each select. After that, applyLoaded and the
        // callbacks are started, missing store products are retried, and TV focus is set up.
        launch {
            PLYPresentationViewController.applyDimensionsConstraints(model.properties)
            model.properties()?.onDisplayed()
            applySelectedForPlan(true)
            model.presentation?.let { presentation ->
                presentation.selects?.forEach { select ->
                    PLYPresentationViewController.applyDefaultSelectedOptions(
                        select = select,
                        presentation = presentation,
                        properties = model.properties()
                    )
                }
            }

            PLYLogger.internalLog("Finished apply selected for Plan after ${launchedTime.elapsedNow()}")

            // applyLoaded touches no view, so it runs on Dispatchers.Default.
            launch(Dispatchers.Default) {
                applyLoaded()
            }

            // This launch is queued on the main dispatcher, so the loaded callback runs after the
            // current coroutine yields or ends, not in line.
            launch {
                callbackPaywallLoaded?.invoke(true)
                callbackPaywallLoaded = null
                PLYFlowManager.notifyPresentationLoaded(null)
            }

            // Retry to get products from store if empty
            if (PLYStoreManager.hasStore() && !PLYProductsManager.hasStoreProducts() && model.presentation()?.plans()?.isNotEmpty() == true) {
                PLYLogger.w("Trying again to retrieve ${PLYStoreManager.storeType} products to purchase")
                PLYProductsManager.allProducts(true)
                if (PLYProductsManager.hasStoreProducts()) {
                    PLYPresentationViewController.updateAllLabels(model.properties())
                } else {
                    PLYLogger.w("No products were found in ${PLYStoreManager.storeType} to purchase")
                }
            }
            // Focus setup runs only when the device type is "TV".
            if (context.getDeviceType() == "TV") {
                PLYPresentationViewController.setupFocus(model.properties)
            }
        }
    }

    /**
     * The screen is on display: it is marked loaded, its timings are logged and the session
     * manager hears that a presentation was loaded. Runs off the main thread and touches no view.
     */
    private suspend fun applyLoaded() {
        isLoaded = true
        PLYLogger.internalLog("Presentation displayed after ${launchedTime.elapsedNow()}, rendered in ${renderingTime.elapsedNow()}")
        // A campaign's presentation on display counts for the campaign built-in attributes.
        model.presentation?.takeIf { it.campaignId != null }?.let {
            PLYUserDataStorage.onCampaignDisplayed(
                PLYEvent.PresentationLoaded(null, it.toPublic()), DateUtils.getCurrentDate(),
            )
        }
        PLYSessionManager.willExecuteAction(io.fenteno.ext.PLYPresentationAction.LOAD)
    }

    /**
     * The container is shown even before a model exists. After that, displayCloseButton is set to
     * true and the header button is drawn with force, ignoring its own visibility flag.
     */
    fun showHeaderButton() {
        buttonContainer?.isVisible = true
        if (!this::model.isInitialized) return
        model.viewRequest = model.viewRequest?.copy(
            displayCloseButton = true
        )
        model.presentation?.headerButton()?.let {
            displayHeaderButton(
                headerButton = it,
                container = buttonContainer,
                iconView = buttonIcon,
                textView = buttonText,
                forceDisplay = true
            )
        }
    }

    /**
     * Sets displayCloseButton to false, so a later displayHeaderButton call without force keeps
     * the close button hidden.
     */
    fun hideHeaderButton() {
        buttonContainer?.isVisible = false
        if (!this::model.isInitialized) return
        model.viewRequest = model.viewRequest?.copy(
            displayCloseButton = false
        )
    }

    /**
     * The back-button version of showHeaderButton, using displayBackButton and the presentation's
     * back button.
     */
    fun showBackButton() {
        backButtonContainer?.isVisible = true
        if (!this::model.isInitialized) return
        model.viewRequest = model.viewRequest?.copy(
            displayBackButton = true
        )
        model.presentation?.backButton()?.let {
            displayHeaderButton(
                headerButton = it,
                container = backButtonContainer,
                iconView = backButtonIcon,
                textView = backButtonText,
                forceDisplay = true,
                isBackButton = true
            )
        }
    }

    /**
     * The back-button version of hideHeaderButton.
     */
    fun hideBackButton() {
        backButtonContainer?.isVisible = false
        if (!this::model.isInitialized) return
        model.viewRequest = model.viewRequest?.copy(
            displayBackButton = false
        )
    }

    /**
     * Unless forced, the button is GONE when it is marked invisible or when the request's matching
     * flag is false. A flag of null leaves it shown: null?.not() == true is false. For example, a
     * displayCloseButton of false without force gives GONE.
     */
    private fun displayHeaderButton(
        headerButton: HeaderButton,
        container: LinearLayout?,
        iconView: ImageView?,
        textView: TextView?,
        forceDisplay: Boolean = false,
        isBackButton: Boolean = false
    ) {
        val button = container ?: return
        val isHidden = if (isBackButton)
            model.viewRequest?.displayBackButton?.not() == true
        else
            model.viewRequest?.displayCloseButton?.not() == true
        if (!forceDisplay && (headerButton.isVisible == false || isHidden)) {
            button.visibility = View.GONE
            return
        }

        (button.layoutParams as LayoutParams).apply {
            gravity = when (headerButton.alignment) {
                PLYHeaderButtonAlignment.LEADING -> Gravity.START
                PLYHeaderButtonAlignment.TRAILING -> Gravity.END
                else -> Gravity.CENTER_HORIZONTAL
            }
        }.also {
            button.layoutParams = it
        }

        // The model runs the button's actions and reports whether the screen should close. If it
        // should, the button and content are removed and both header buttons are hidden.
        button.onClick {
            launch {
                val closeScreen = model.onButtonInteraction(actions = headerButton.actions())
                if (!closeScreen) return@launch

                removeView(button)
                contentLayout.removeAllViews()
                hideBackButton()
                hideHeaderButton()
                contentLayout.setOnClickListener(null)
            }
        }

        // The accessibility text joins any non-blank button text with the action description. For
        // example, text "Skip" and description D give "Skip, D". With an empty description, the
        // existing contentDescription is left alone.
        val actionLabel = FentenoView.buildActionDescription(headerButton.actions())
        if (actionLabel.isNotEmpty()) {
            val buttonText = headerButton.text?.text?.let {
                if (it.isNotBlank()) it else null
            }
            button.contentDescription = if (buttonText != null) {
                "$buttonText, $actionLabel"
            } else {
                actionLabel
            }
        }

        // Apply the window insets to the container to avoid overlapping with the status bar
        ViewCompat.setOnApplyWindowInsetsListener(button) { _, insets ->
            val (statusBarHeight, navigationBarWidth) = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                insets.getInsets(WindowInsetsCompat.Type.systemBars()).top to
                    insets.getInsets(WindowInsetsCompat.Type.navigationBars()).right
            } else {
                insets.systemWindowInsetTop to insets.systemWindowInsetRight
            }

            val padding = try {
                // Falls back to 16 dp converted to pixels when the dimension resource is missing.
                resources.getDimensionPixelSize(R.dimen.ply_header_button_padding)
            } catch (exception: Resources.NotFoundException) {
                px(16)
            }

            val topMargin = when (model.presentation?.displayMode?.type) {
                PLYTransitionType.MODAL,
                PLYTransitionType.DRAWER,
                PLYTransitionType.POPIN ->
                    0

                else ->
                    max(0, statusBarHeight - padding) // Prevent negative margin.
            }

            val boxLayoutParams = button.layoutParams as LayoutParams
            boxLayoutParams.topMargin = topMargin
            boxLayoutParams.marginEnd = navigationBarWidth
            boxLayoutParams.marginStart = navigationBarWidth

            button.layoutParams = boxLayoutParams
            insets
        }
        // Asks for insets now, so the listener runs without waiting for the next insets pass.
        ViewCompat.requestApplyInsets(button)

        headerButton.text?.let {
            textView?.text = it.text
            // setTextSize with a float uses SP units, and 14 is used when no size is given.
            textView?.textSize = it.size?.toFloat() ?: 14f
            textView?.setTextColor(it.colors?.color().parseColor(Color.BLACK))
        }

        // The default icon image comes from the layout and is only tinted, black by default. A
        // custom icon is loaded by Coil at its size in pixels, or 24 when none is given.
        if (headerButton.displayDefaultIcon == true) {
            iconView?.imageTintList = ColorStateList.valueOf(
                headerButton.defaultIconTints?.color().parseColor(Color.BLACK)
            )
        } else {
            headerButton.icon?.let {
                if (iconView != null) {
                    val imageRequest = ImageRequest.Builder(iconView.context)
                        .data(it.url?.url())
                        .target(iconView)

                    imageRequest.size(it.size?.let { px(it) } ?: px(24))

                    CoilImageLoader.get(this.context).enqueue(imageRequest.build())
                }
            }
        }

        // The children are rebuilt in order: icon first for LEADING, text first for TRAILING or
        // CENTER, with the spacer between them. Removing them first lets the same icon and text
        // views be added again.
        button.removeAllViews()

        val space = Space(context).apply {
            minimumWidth = px(headerButton.spacerSize)
        }

        listOf<View?>(
            when (headerButton.iconAlignment) {
                PLYHeaderButtonAlignment.LEADING -> iconView
                PLYHeaderButtonAlignment.TRAILING, PLYHeaderButtonAlignment.CENTER -> textView
            },
            space,
            when (headerButton.iconAlignment) {
                PLYHeaderButtonAlignment.LEADING -> textView
                PLYHeaderButtonAlignment.TRAILING, PLYHeaderButtonAlignment.CENTER -> iconView
            }
        ).forEach {
            if (it != null) {
                button.addView(it)
            }
        }

        // Text shows only when text is set, and the icon shows when a default or custom icon is
        // set. The spacer shows only when both do.
        textView?.visibility = if (headerButton.text != null) View.VISIBLE else View.GONE
        iconView?.visibility =
            if (headerButton.displayDefaultIcon == true || headerButton.icon != null) View.VISIBLE else View.GONE

        space.visibility =
            if (headerButton.text != null && (headerButton.displayDefaultIcon == true || headerButton.icon != null)) View.VISIBLE else View.GONE

        button.visibility = VISIBLE
    }

    /**
     * Teardown entry point. The closed flag makes this a no-op after the first run, apart from the
     * parent's detach, so the direct call from onPause and the later system detach don't destroy
     * the model or send results twice.
     */
    override fun onDetachedFromWindow() {
        if (closed) return super.onDetachedFromWindow()

        (context as? LifecycleOwner)?.lifecycle?.removeObserver(this)

        // Tells model.destroy whether the activity is being recreated.
        val isConfigChange = activity?.isChangingConfigurations ?: false
        model.destroy(isConfigChange)

        collectJob?.cancel()
        readyJob?.cancel()

        // A system close outside a flow records BACK_SYSTEM as the reason, but only when the
        // pending outcome has no reason yet.
        if (PLYPresentationViewController.closeSource == CloseSource.SYSTEM && PLYFlowManager.currentDisplayedFlow == null) {
            if (PLYPresentationViewController.getPendingOutcome()?.closeReason == null) {
                PLYPresentationViewController.updateOutcome(
                    update = PLYPresentationOutcome(closeReason = PLYCloseReason.BACK_SYSTEM)
                )
            }
        }

        // The result callback and session close in onViewDestroyed happen before the close-source
        // reactions below.
        onViewDestroyed()

        when (val source = PLYPresentationViewController.closeSource) {
            is CloseSource.SDK -> {
                // An SDK close that asks to close everything, outside a flow, closes the other
                // presentations through the controller.
                if (source.closeAll && PLYFlowManager.currentDisplayedFlow == null) {
                    PLYPresentationViewController.selfClose(true)
                }
            }
            CloseSource.SYSTEM -> {
                // A system close outside a flow sends a close with BACK_SYSTEM and this view's
                // properties.
                if (PLYFlowManager.currentDisplayedFlow == null) {
                    PLYPresentationViewController.sendDummyClose(
                        closeReason = PLYCloseReason.BACK_SYSTEM,
                        properties = model.properties()
                    )
                }
            }
        }

        // Only the root resets the close source to SYSTEM. The next screen's close then counts as
        // a system close unless SDK code sets another source.
        if (isRootView) {
            PLYPresentationViewController.closeSource = CloseSource.SYSTEM
        }

        super.onDetachedFromWindow()
    }

    /**
     * Destroys the model state only while attached and after a model exists, and tells it whether
     * the activity is being recreated.
     */
    fun purgeViewModelState() {
        if (isAttachedToWindow && this::model.isInitialized) {
            model.destroy(activity?.isChangingConfigurations == true)
        }
    }

    /**
     * The activity reported by onCreate takes precedence over the one unwrapped from the context.
     */
    private val activity: Activity?
        get() = lifecycleActivity ?: context.getActivity()

    @SuppressLint("MissingSuperCall")
    override fun onSaveInstanceState(): Parcelable? {
        return super.onSaveInstanceState()
    }

    override fun onCreate(owner: LifecycleOwner) {
        super.onCreate(owner)

        // Only an Activity owner is kept; other lifecycle owners leave this null.
        if (owner is Activity) {
            lifecycleActivity = owner
        }
    }
    /**
     * Starts true, so alerts are shown when no owner ever reports a stop.
     */
    private var isActivityStarted = true
    private var lifecycleActivity: Activity? = null

    override fun onStart(owner: LifecycleOwner) {
        super.onStart(owner)
        isActivityStarted = true

        if (this::model.isInitialized) {
            // A parked alert is shown now that the activity is started, then cleared.
            model.waitingAlertMessage?.let {
                displayAlert(it)
                model.waitingAlertMessage = null
            }
            model.properties()?.onDisplayed()
        }
    }

    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
    }

    override fun onPause(owner: LifecycleOwner) {
        super.onPause(owner)

        val isFinishing = activity?.isFinishing == true

        // An activity that is finishing may not detach this view in time, so teardown runs now.
        // The closed flag then makes the later system detach only call super.
        if (isFinishing && savedState == null) {
            PLYLogger.d("Lifecycle onPause with activity finishing detected, Fenteno screen will close")
            onDetachedFromWindow()
        }
    }

    override fun onStop(owner: LifecycleOwner) {
        super.onStop(owner)

        // After this, alerts are parked until onStart.
        model.properties()?.onHidden()
        isActivityStarted = false
    }

    override fun onDestroy(owner: LifecycleOwner) {
        super.onDestroy(owner)

        // Drops both activity references so neither the view nor the model holds a destroyed
        // activity.
        lifecycleActivity = null
        model.activity = null
    }

    private fun launchIntent(intent: Intent, errorInfo: String? = null) {
        try {
            activity?.run {
                startActivity(intent)
            } ?: run {
                // Starting an activity from a non-activity context requires
                // FLAG_ACTIVITY_NEW_TASK.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                context.startActivity(intent)
            }
        } catch (e: Throwable) {
            // Failures such as no app handling the intent are logged with errorInfo and not
            // rethrown.
            PLYLogger.e("Unable to open $errorInfo", e)
        }
    }

    companion object {
        /**
         * Shared by every instance through the companion. It is read on attach and in onPause, and
         * cleared by refreshPresentation.
         */
        private var savedState: SavedState? = null
    }
}
