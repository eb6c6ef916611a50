/*
 * Holds process-wide state for presentation screens. It keeps a stack of listeners whose last
 * entry is the screen on top, one interceptor per action type, and an outcome built up across
 * steps through atomic merges. Selection changes for plans, presentations and select options hop
 * to Dispatchers.Default, write into a screen's PresentationProperties, then reapply states on
 * Main. Most screen commands, such as purchase, restore, refresh and close, reach only the last
 * listener, while hideProgress reaches every listener. A screen must call addListener when it
 * appears and removeListener when it goes, so that the top of the stack stays correct.
 */
package io.fenteno.views.presentation

import android.annotation.SuppressLint
import android.app.Activity
import android.os.Build
import androidx.annotation.VisibleForTesting
import io.fenteno.common.fentenoScope
import io.fenteno.common.ExecutableAction
import io.fenteno.ext.ComponentState
import io.fenteno.ext.PLYAlertMessage
import io.fenteno.ext.PLYInterceptResult
import io.fenteno.ext.PLYInterceptorInfo
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.PLYOfferType
import io.fenteno.ext.Fenteno
import io.fenteno.ext.presentation.PLYCloseReason
import io.fenteno.ext.presentation.PLYPresentationAction
import io.fenteno.ext.presentation.PLYPresentationOutcome
import io.fenteno.internal.presentation.models.CloseSource
import io.fenteno.internal.presentation.models.Component
import io.fenteno.internal.presentation.models.ParentComponent
import io.fenteno.internal.util.DateUtils
import io.fenteno.managers.PLYManager
import io.fenteno.models.PLYError
import io.fenteno.models.PLYPlan
import io.fenteno.models.PLYPromoOffer
import io.fenteno.models.Presentation
import io.fenteno.models.Select
import io.fenteno.models.presentation.PLYPresentationRequest
import io.fenteno.storage.PresentationRegistry
import io.fenteno.storage.userData.PLYUserAttributeType
import io.fenteno.views.flows.PLYFlowListener
import io.fenteno.views.presentation.containers.ContainerView
import io.fenteno.views.presentation.models.PLYTransition
import io.fenteno.views.presentation.views.FentenoView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import java.lang.ref.WeakReference
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference
import kotlin.reflect.KClass

/**
 * Manages a stack of presentation call backs
 */
object PLYPresentationViewController {

    /**
     * A view and the state to put back on it in resetToNormalState; both resetToNormalState and
     * removeListener set it back to null.
     */
    var viewWithAction: Pair<FentenoView<*>, ComponentState>? = null

    var defaultCallbackDismissHandler: ((PLYPresentationOutcome) -> Unit)? = null

    /**
     * Map from each `PLYPresentationAction` subtype to its single interceptor.
     *
     * `OpenFlowStep` is internal and cannot be intercepted (see [registerInterceptor]).
     */
    private val actionInterceptors = ConcurrentHashMap<
        KClass<out PLYPresentationAction>,
        suspend (PLYInterceptorInfo, PLYPresentationAction) -> PLYInterceptResult,
    >()

    /** Register an interceptor for an action type. Replaces any previous one for this action. */
    fun registerInterceptor(
        actionType: KClass<out PLYPresentationAction>,
        interceptor: suspend (PLYInterceptorInfo, PLYPresentationAction) -> PLYInterceptResult,
    ) {
        // Flow navigation must always run, so this type is logged and dropped without being
        // stored.
        if (actionType == PLYPresentationAction.OpenFlowStep::class) {
            PLYLogger.e("OpenFlowStep is an internal action and cannot be intercepted. Ignoring.")
            return
        }
        // Keys are exact KClass values, so put keeps one interceptor per type and returns the one
        // it displaced. getInterceptor(action) also looks up action::class, so only an interceptor
        // registered for that exact class is found.
        val previous = actionInterceptors.put(actionType, interceptor)
        if (previous != null) {
            PLYLogger.w(
                "Interceptor for ${actionType.simpleName} replaced. " +
                    "Only one interceptor per action is allowed."
            )
        }
    }

    /** Unregister the interceptor for an action type. */
    fun removeInterceptor(actionType: KClass<out PLYPresentationAction>) {
        actionInterceptors.remove(actionType)
    }

    /** Unregister all interceptors. */
    @JvmName("removeAllInterceptors")
    fun removeAllInterceptors() {
        actionInterceptors.clear()
    }

    /** Get the registered interceptor for a given action. */
    fun getInterceptor(
        action: PLYPresentationAction,
    ): (suspend (PLYInterceptorInfo, PLYPresentationAction) -> PLYInterceptResult)? =
        actionInterceptors[action::class]

    /** Get the interceptor for a given action type. */
    fun getInterceptor(
        actionType: KClass<out PLYPresentationAction>,
    ): (suspend (PLYInterceptorInfo, PLYPresentationAction) -> PLYInterceptResult)? =
        actionInterceptors[actionType]

    /** Returns the set of action types that have registered interceptors. */
    fun interceptedActions(): Set<KClass<out PLYPresentationAction>> =
        actionInterceptors.keys.toSet()

    /**
     * The outcome being assembled for the current presentation; updateOutcome merges into it,
     * getPendingOutcome peeks at it, and consumeOutcome takes it and leaves null.
     */
    private val pendingOutcomeRef = AtomicReference<PLYPresentationOutcome?>(null)

    @JvmName("getPendingOutcome")
    fun getPendingOutcome(): PLYPresentationOutcome? = pendingOutcomeRef.get()

    /**
     * Merge `update` field-by-field into the in-flight outcome.
     * Non-null fields in `update` overwrite their counterpart in the current
     * outcome; null fields are preserved.
     */
    @SuppressLint("NewApi")
    @JvmName("updateOutcome")
    fun updateOutcome(update: PLYPresentationOutcome) {
        // updateAndGet needs API 24 (N); the else branch runs the same compare-and-set retry by
        // hand. On contention the merge can run more than once, so it must stay free of side
        // effects.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            pendingOutcomeRef.updateAndGet { current ->
                val base = current ?: PLYPresentationOutcome()
                // Null fields in update never erase stored ones. For example, a stored plan P with
                // closeReason null, merged with an update carrying only closeReason X, gives plan
                // P and closeReason X. So a field can't be cleared to null through this method.
                base.copy(
                    presentation = update.presentation ?: base.presentation,
                    purchaseResult = update.purchaseResult ?: base.purchaseResult,
                    plan = update.plan ?: base.plan,
                    closeReason = update.closeReason ?: base.closeReason,
                )
            }
        } else {
            while (true) {
                val current = pendingOutcomeRef.get()
                val base = current ?: PLYPresentationOutcome()
                val merged = base.copy(
                    presentation = update.presentation ?: base.presentation,
                    purchaseResult = update.purchaseResult ?: base.purchaseResult,
                    plan = update.plan ?: base.plan,
                    closeReason = update.closeReason ?: base.closeReason,
                )
                // compareAndSet fails if another thread swapped the value after the get, and the
                // loop then merges again onto the newer value.
                if (pendingOutcomeRef.compareAndSet(current, merged)) break
            }
        }
    }

    /**
     * Atomically read the in-flight outcome and clear it. Returns `null`
     * if no carrier data was stored, or if it was already consumed by a
     * concurrent call.
     */
    @JvmName("consumeOutcome")
    fun consumeOutcome(): PLYPresentationOutcome? = pendingOutcomeRef.getAndSet(null)

    /**
     * Unconditionally drop any in-flight outcome without reading it.
     */
    @JvmName("clearOutcome")
    fun clearOutcome() = pendingOutcomeRef.set(null)

    /**
     * Stack of live screens, where order matters: the last element counts as the current screen
     * for current, isCurrent and every lastOrNull() dispatch below.
     */
    internal val listeners = mutableListOf<Listener>()

    @Volatile
    var flowListener: WeakReference<PLYFlowListener>? = null

    var isChangingOrientation = false

    var savedViewRequest: PLYPresentationRequest? = null

    var closeSource: CloseSource = CloseSource.SYSTEM

    fun addListener(listener: Listener) {
        // A listener already in the list is not added a second time, so its position in the stack
        // does not change.
        if (!listeners.contains(listener)) {
            listeners.add(listener)
        }
    }

    /**
     * True only for the top listener; with an empty stack, lastOrNull() is null and matches no
     * listener.
     */
    fun isCurrent(listener: Listener) = listeners.lastOrNull() == listener

    val current: PresentationProperties?
        get() = listeners.lastOrNull()?.properties()

    val mutex = Mutex()

    /**
     * viewWithAction is cleared whichever listener is removed, not only when it belongs to this
     * one.
     */
    fun removeListener(listener: Listener) {
        viewWithAction = null
        listeners.remove(listener)
    }

    fun addContainer(containerView: ContainerView<*>, properties: PresentationProperties?) {
        properties?.addContainer(containerView)
    }


    /**
     * These wrappers move the work off the caller's thread; each *Work method switches to Main
     * itself before touching views.
     */
    suspend fun applySelectedForPlan(component: Component?, planVendorId: String?, reset: Boolean = false) = withContext(Dispatchers.Default) {
        applySelectedForPlanWork(planVendorId, component, reset)
    }

    suspend fun applySelectedForPresentation(component: Component?, presentationVendorId: String?, reset: Boolean = false) = withContext(Dispatchers.Default) {
        applySelectedForPresentationWork(presentationVendorId, component, reset)
    }
    suspend fun applySelectedForOptions(selectId: String?, options: List<String>?, isDefault: Boolean = false, properties: PresentationProperties? = null) = withContext(Dispatchers.Default) {
        applySelectedForOptionsWork(selectId, properties, options, isDefault)
    }

    suspend fun restoreDefaultSelectionState(properties: PresentationProperties?) = withContext(Dispatchers.Default) {
        restoreDefaultSelectionStateWork(properties)
    }

    suspend fun applyDimensionsConstraints(properties: PresentationProperties?) = withContext(Dispatchers.Default) {
        applyDimensionsConstraintsWork(properties)
    }

    /**
     * Restores the saved action view, or else reapplies default selections on the given screen.
     */
    fun resetToNormalState(properties: PresentationProperties?) {

        // The view is first forced to normal and then given the saved state, so a saved state of
        // normal also ends in normal.
        viewWithAction?.let { viewWithAction ->
            viewWithAction.first.updateState(ComponentState.normal)
            viewWithAction.second.let {
                viewWithAction.first.updateState(state = it)
            }
            // Clearing it means the next call takes the default-selection branch.
            PLYPresentationViewController.viewWithAction = null
        } ?: run {
            // The call launches and does not wait, so it returns before states are reapplied.
            fentenoScope.launch(Dispatchers.Default) {
                restoreDefaultSelectionState(properties) // defaultSelected in state system
            }
        }
    }

    fun updateAllLabels(properties: PresentationProperties?) {
        properties?.containers?.forEach {
            it.updateLabels()
        }
    }

    fun setupFocus(properties: PresentationProperties?) {
        properties?.setupFocus()
    }

    suspend fun restoreState(properties: PresentationProperties?) {
        properties?.restoreState()
    }

    /** Fire a synthetic Close action to the registered Close interceptor. */
    internal fun sendDummyClose(
        closeReason: PLYCloseReason,
        properties: PresentationProperties?,
    ) {
        // With no Close interceptor registered, nothing is sent and no coroutine is started.
        val interceptor = getInterceptor(PLYPresentationAction.Close::class) ?: return
        fentenoScope.launch {
            sendDummyCloseAction(properties, interceptor, closeReason)
        }
    }

    private suspend fun sendDummyCloseAction(
        properties: PresentationProperties?,
        interceptor: suspend (PLYInterceptorInfo, PLYPresentationAction) -> PLYInterceptResult,
        closeReason: PLYCloseReason,
    ) {
        // The screen is already gone, so the interceptor's answer changes nothing.
        interceptor(PLYInterceptorInfo(properties?.presentation?.toPublic()), PLYPresentationAction.Close(closeReason))
    }

    /** The presentation already fetched with this vendor id, if any; it is displayed without a fetch. */
    internal fun getCachedPresentation(presentationId: String): Presentation? =
        PresentationRegistry.get(presentationId)

    /**
     * Selects [planVendorId] on the current screen. Without one the current selection stays, or
     * with [reset] the presentation's default plan is selected again.
     */
    private suspend fun applySelectedForPlanWork(planVendorId: String?, component: Component?, reset: Boolean) {
        // These plan and presentation selections act only on the top screen, never on a passed-in
        // one.
        val properties = current ?: return
        // Order of choice: with "b" passed, "b" is selected. With null and reset false, the
        // current "a" stays. With null and reset true, or with no selection yet, the
        // presentation's default plan is selected.
        properties.selectedPlanId = planVendorId
            ?: properties.selectedPlanId.takeUnless { reset }
            ?: properties.presentation.defaultPlanVendorId
        PLYLogger.internalLog("Plan ${properties.selectedPlanId} selected from ${component?.id}")
        withContext(Dispatchers.Main) { properties.applyStates() }
    }

    private suspend fun applySelectedForPresentationWork(presentationVendorId: String?, component: Component?, reset: Boolean) {
        val properties = current ?: return
        // Unlike plans there is no default fallback, so a null id with reset clears the selection
        // to null.
        properties.selectedPresentationId = presentationVendorId ?: properties.selectedPresentationId.takeUnless { reset }
        PLYLogger.internalLog("Presentation ${properties.selectedPresentationId} selected from ${component?.id}")
        withContext(Dispatchers.Main) { properties.applyStates() }
    }

    /** Sets the selected options of a select; default options never replace a selection already made. */
    private suspend fun applySelectedForOptionsWork(
        selectId: String?,
        properties: PresentationProperties?,
        options: List<String>?,
        isDefault: Boolean,
    ) {
        // An explicitly passed screen wins over the top one, so options can be set on a screen
        // that is not on top.
        val target = properties ?: current ?: return
        val id = selectId ?: return
        // Default options are applied only while the select has no entry yet.
        if (isDefault && target.selectedOptions.containsKey(id)) return
        // A null options list removes the entry, so a later default can fill it in again.
        if (options == null) target.selectedOptions.remove(id) else target.selectedOptions[id] = options
        withContext(Dispatchers.Main) { target.applyStates() }
    }

    private suspend fun restoreDefaultSelectionStateWork(properties: PresentationProperties?) {
        val target = properties ?: current ?: return
        withContext(Dispatchers.Main) { target.applyStates() }
    }

    /** Needs measured sizes: components side by side (e.g. plan cards) get the height of the tallest. */
    private suspend fun applyDimensionsConstraintsWork(properties: PresentationProperties?) {
        // Unlike the other *Work methods, there is no fallback to current here.
        val target = properties ?: return
        withContext(Dispatchers.Main) {
            // Only containers whose component is a horizontal ParentComponent are changed. For
            // example, children measured at 120 and 80 both get minimumHeight 120. If the run
            // comes before layout, measured heights are 0 and nothing grows.
            target.allViews().filterIsInstance<ContainerView<*>>()
                .filter { (it.component as? ParentComponent)?.horizontal == true }
                .forEach { row ->
                    val height = row.children.maxOfOrNull { it.componentView.measuredHeight } ?: return@forEach
                    row.children.forEach { it.componentView.minimumHeight = height }
                }
        }
    }

    internal fun getPlanToPurchase(
        planVendorId: String?,
        properties: PresentationProperties?
    ): PLYPlan? {
        // An explicit vendor id wins over the screen's selection; then every plan of every stored
        // product is searched and the first match wins.
        val planToBuy = planVendorId ?: properties?.selectedPlanId
        val plan = PLYManager.storage.products.flatMap { it.plans }
            .firstOrNull { it.vendorId == planToBuy }

        if (plan == null) {
            // A missing plan is shown as ProductNotFound on the top screen only, and the caller
            // gets null.
            listeners.lastOrNull()?.onDisplayError(PLYAlertMessage.InAppError(PLYError.ProductNotFound))
            return null
        }
        return plan
    }

    /**
     * isDefault is true here, so an option the user has already picked is kept.
     */
    suspend fun applyDefaultSelectedOptions(select: Select, presentation: Presentation, properties: PresentationProperties?) {
        applySelectedForOptions(
            selectId = select.id,
            options = getDefaultOptions(select, presentation),
            true,
            properties
        )
    }

    @VisibleForTesting
    internal suspend fun getDefaultOptions(select: Select, presentation: Presentation): List<String>? {
        // This select is answered from intro-offer data rather than user attributes, as a single
        // "true" or "false" string. In preview that comes from the preview flag; otherwise it is
        // true if any plan offers an intro offer.
        if (select.id == "ply_intro_offer_eligibility") {
            if (presentation.preview().enabled) {
                return listOf(presentation.preview().introOffer.toString())
            } else {
                val hasIntroOffers =
                    presentation.plans().any { it.offerType() == PLYOfferType.INTRO_OFFER }
                return listOf(hasIntroOffers.toString())
            }
        }


        // In preview, user attributes are ignored.
        if (presentation.preview().enabled) {
            // in preview mode, use only default
            return select.default
        }

        // without a user attribute key, fall back to the default
        val userAttributeKey = select.userAttribute?.key ?: return select.default

        // If the attribute is unset, the select's default is used.
        val userAttributeValue =
            Fenteno.userAttribute(userAttributeKey) ?: return select.default

        // Attribute values become strings so they can be compared with option values; for example,
        // INT 3 becomes "3".
        val values: List<String> = when (select.userAttribute?.type) {
            PLYUserAttributeType.STRING,
            PLYUserAttributeType.BOOLEAN,
            PLYUserAttributeType.INT,
            PLYUserAttributeType.FLOAT,
                -> {
                listOf(userAttributeValue.toString())
            }

            PLYUserAttributeType.DATE -> {
                // A Date is written as ISO 8601; any other value stored under a DATE type falls
                // back to toString().
                listOf((userAttributeValue as? Date)?.let { DateUtils.toISO8601(it) } ?: userAttributeValue.toString())
            }

            // Each array element becomes one string. A value that is not an Array gives an empty
            // list, and that ends in the default below.
            PLYUserAttributeType.STRING_ARRAY,
            PLYUserAttributeType.INT_ARRAY,
            PLYUserAttributeType.FLOAT_ARRAY,
            PLYUserAttributeType.BOOLEAN_ARRAY,
                -> {
                (userAttributeValue as? Array<*>)?.map { it.toString() } ?: listOf()

            }

            else -> listOf()
        }

        // Returns the ids of options whose value is among values. For example, values ["a","c"]
        // with options (id1,"a") and (id2,"b") give ["id1"]. No match gives an empty list, which
        // turns into select.default.
        return select.options?.filter { it.value in values }?.mapNotNull { it.id }
            ?.ifEmpty { null } ?: select.default
    }

    /**
     * Implemented by each displayed screen; the controller calls it through the listeners stack,
     * mostly on the top entry only.
     */
    interface Listener {
        val activity: Activity?

        /**
         * The Presentation model bound to this listener, if any.
         */
        fun presentation(): Presentation?

        fun properties(): PresentationProperties?

        fun onRefresh()

        fun onPurchase(plan: PLYPlan, offer: PLYPromoOffer?, action: ExecutableAction)

        fun onRestore(action: ExecutableAction)

        fun onWebCheckout(action: ExecutableAction)

        fun selfClose(all: Boolean)

        fun hideProgress()

        fun onOpenPresentation()

        fun onOpenFlowStep()

        fun onOpenPlacement()

        fun onOpenExternalDeepLink(url: String)

        fun onDisplayError(alertMessage: PLYAlertMessage)

        fun onContainersLoaded()
        fun onDefaultPlanLabelDisplayed()

        fun restoreState()
    }

    fun getFlowListener(): PLYFlowListener? = flowListener?.get()

    /**
     * Stored as a weak reference, so the controller does not keep the flow listener alive; null
     * clears and drops the reference.
     */
    fun setFlowListener(listener: PLYFlowListener?) {
        listener?.let {
            this.flowListener = WeakReference(it)
        } ?: run {
            this.flowListener?.clear()
            this.flowListener = null
        }
    }

    internal fun getCurrentActivity(): Activity? {
        return listeners.lastOrNull()?.activity
    }

    /**
     * Only the top screen is told to close; all is passed through for that screen to act on.
     */
    internal fun selfClose(all: Boolean = false) {
        listeners.lastOrNull()?.selfClose(all)
    }

    internal fun refreshScreen() {
        listeners.lastOrNull()?.onRefresh()
    }

    internal fun hideProgress() {
        // Unlike the other dispatches, every stacked screen hides its progress.
        listeners.forEach { it.hideProgress() }
    }

    internal fun onWebCheckout(action: ExecutableAction) {
        listeners.lastOrNull()?.onWebCheckout(action)
    }

    internal fun purchase(plan: PLYPlan, offer: PLYPromoOffer?, action: ExecutableAction) {
        listeners.lastOrNull()?.onPurchase(plan, offer, action)
    }

    internal fun restore(action: ExecutableAction) {
        listeners.lastOrNull()?.onRestore(action)
    }

    internal fun notifyOpenPresentation() {
        listeners.lastOrNull()?.onOpenPresentation()
    }

    internal fun notifyOpenPlacement() {
        listeners.lastOrNull()?.onOpenPlacement()
    }

    internal fun onNextFlowStepRequested(
        actionId: String,
        isConditional: Boolean,
        transition: PLYTransition?
    ) {
        // The top screen is notified first, then the flow listener, if one is still reachable,
        // gets the step request.
        listeners.lastOrNull()?.onOpenFlowStep()
        getFlowListener()?.onNextStepRequest(actionId, isConditional, transition)
    }

    fun onContainersLoaded() {
        listeners.lastOrNull()?.onContainersLoaded()
    }

    fun onDefaultPlanLabelDisplayed() {
        listeners.lastOrNull()?.onDefaultPlanLabelDisplayed()
    }
}
