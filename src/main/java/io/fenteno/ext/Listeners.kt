package io.fenteno.ext

import android.app.Activity
import io.fenteno.ext.presentation.PLYPresentationAction
import io.fenteno.ext.presentation.PLYPresentationBase
import io.fenteno.models.PLYPlan
import io.fenteno.models.PLYProduct
import io.fenteno.models.PLYSubscriptionData
import io.fenteno.storage.userData.PLYUserAttributeSource
import io.fenteno.storage.userData.PLYUserAttributeType
import io.fenteno.views.presentation.PLYPresentationView

/**
 * Hears every event the SDK records (see [Fenteno.eventListener]).
 */
interface EventListener {
    fun onEvent(event: PLYEvent)
}

/**
 * Purchase handler set by the app (see [Fenteno.purchaseListener]).
 */
interface PurchaseListener

/**
 * Hears the user attributes set or removed, by the app or by Fenteno.
 */
interface UserAttributeListener {
    fun onUserAttributeSet(key: String, type: PLYUserAttributeType, value: Any, source: PLYUserAttributeSource)
    fun onUserAttributeRemoved(key: String, source: PLYUserAttributeSource)
}

/**
 * Lets the app show the SDK's alerts itself.
 */
interface PLYUIHandler {
    /**
     * Show [alert] for [presentationView]; call [fallback] to let the SDK show its own dialog.
     */
    fun onAlert(alert: PLYAlertMessage, presentationView: PLYPresentationView, activity: Activity?, fallback: () -> Unit)
}

interface ProductsListener {
    fun onSuccess(products: List<PLYProduct>)
    fun onFailure(error: Throwable)
}

interface ProductListener {
    fun onSuccess(product: PLYProduct?)
    fun onFailure(error: Throwable)
}

interface PlanListener {
    fun onSuccess(plan: PLYPlan?)
    fun onFailure(error: Throwable)
}

interface SubscriptionsListener {
    fun onSuccess(subscriptions: List<PLYSubscriptionData>)
    fun onFailure(error: Throwable)
}

/**
 * Receives the SDK's log messages (see [Fenteno.addLogger]), filtered by [Fenteno.logLevel].
 */
interface PLYLogging {
    fun log(message: String, e: Throwable?, level: LogLevel)
}

/**
 * Java-friendly action interceptor: call [completion] once with the result.
 */
interface PLYActionInterceptorCallback {
    fun onIntercept(info: PLYInterceptorInfo, action: PLYPresentationAction, completion: (PLYInterceptResult) -> Unit)
}

/**
 * What an interceptor is told about an action: the presentation it comes from.
 */
class PLYInterceptorInfo(val presentation: PLYPresentationBase.Loaded?)

/**
 * An interceptor's answer.
 */
enum class PLYInterceptResult {
    /** The SDK runs its default behaviour for the action. */
    CONTINUE,
    /** The app handled the action; the chain of actions goes on. */
    HANDLED,
    /** The action failed; the rest of the chain of actions is cancelled. */
    FAILED,
}

/**
 * Gives the views of Custom Screen flow steps.
 */
interface PLYCustomScreenProvider {
    fun onCustomScreenRequested(presentation: PLYPresentationBase.Loaded): PLYCustomScreen?
}

/**
 * A Custom Screen step, as a view or as a fragment.
 */
sealed class PLYCustomScreen {
    class View(val view: android.view.View) : PLYCustomScreen()
    class Fragment(val fragment: androidx.fragment.app.Fragment) : PLYCustomScreen()
}
