/*
 * Runs the actions attached to presentation components and guards how chains of them execute. The
 * suspend Action.start turns each action type into selection updates on
 * PLYPresentationViewController, analytics events, user attribute writes, or a
 * PLYPresentationAction passed to ActionsOrchestrator along with the caller's properties. The
 * non-suspend overload turns a trigger_event action into an internal deep link handled by
 * PLYDeeplinkManager. executeActions runs a list of actions in order through a caller-supplied
 * function and stops the rest of the list after the first ActionFailedException. A single
 * module-level mutex lets only one chain that is not close-only run at a time, and
 * resetActionChainLock can release it from outside.
 */
package io.fenteno.common

import android.net.Uri

import io.fenteno.ext.ActionType
import io.fenteno.ext.LogLevel
import io.fenteno.ext.PLYDataProcessingLegalBasis
import io.fenteno.ext.PLYDeeplinkManager
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.PLYOfferType
import io.fenteno.ext.presentation.PLYCloseReason
import io.fenteno.ext.presentation.PLYPresentationAction
import io.fenteno.internal.presentation.models.Action
import io.fenteno.internal.presentation.models.Component
import io.fenteno.internal.util.DateUtils
import io.fenteno.managers.PLYEventManager
import io.fenteno.managers.PLYManager
import io.fenteno.managers.PLYSessionManager
import io.fenteno.models.PLYWebCheckoutProvider
import io.fenteno.storage.userData.PLYUserAttributeSource
import io.fenteno.storage.userData.PLYUserAttributeType
import io.fenteno.storage.userData.PLYUserAttributeValue
import io.fenteno.storage.userData.PLYUserDataStorage
import io.fenteno.views.presentation.PLYPresentationViewController
import io.fenteno.views.presentation.PresentationProperties

import kotlinx.coroutines.sync.Mutex

/**
 * Shared by every executeActions call. A chain that finds it held is dropped rather than queued,
 * so chains that overlap never run side by side.
 */
private val actionChainLock = Mutex()

/**
 * Most branches either update selection state or enqueue one presentation action with the same
 * properties. A branch that lacks a required field returns without enqueuing anything, and action
 * types not listed here do nothing.
 */
internal suspend fun Action.start(component: Component? = null, properties: PresentationProperties? = null) {
    when(type){
        ActionType.select_plan -> {
            val planVendorId = planVendorId
            // PlanSelected is sent only when the plan differs from the one already selected.
            // Tapping the selected plan again still reapplies the selection below but sends no
            // event, and a null planVendorId sends no event while still reaching
            // applySelectedForPlan.
            if (planVendorId != null && planVendorId != properties?.selectedPlanId) {
                PLYEventManager.newEvent(PLYEvent.PlanSelected(planVendorId = planVendorId))
            }
            PLYPresentationViewController.applySelectedForPlan(component, planVendorId = planVendorId)
        }
        ActionType.select_presentation -> {
            val presentationVendorId = presentationVendorId
            // Follows the same rule as plans, and the event also records the previously selected
            // presentation as lastPresentationId.
            if (presentationVendorId != null && presentationVendorId != properties?.selectedPresentationId) {
                PLYEventManager.newEvent(
                    PLYEvent.PresentationSelected(
                        presentationId = presentationVendorId,
                        lastPresentationId = properties?.selectedPresentationId
                    )
                )
            }
            PLYPresentationViewController.applySelectedForPresentation(component,
                presentationVendorId = presentationVendorId)
        }
        ActionType.select_options -> {
            // Without a select or a select id, the options action does nothing.
            val select = select ?: return
            val selectId = select.id ?: return
            PLYPresentationViewController.applySelectedForOptions(
                selectId,
                select.options,
                properties = properties
            )
        }
        ActionType.validate_options -> {
            val select = select ?: return
            val selectId = select.id ?: return
            // Stops unless options chosen for this select are recorded in properties and the
            // presentation declares a select with the same id. The event below is sent before any
            // attribute is stored, so it goes out even when the value later fails to parse.
            val selectedOptions = properties?.selectedOptions?.get(selectId) ?: return
            val selectProperties = properties.presentation.selects?.firstOrNull { it.id == selectId } ?: return
            PLYEventManager.newEvent(
                PLYEvent.OptionsValidated(
                    selectId,
                    selectedOptions,
                    selectProperties.options?.mapNotNull { it.id } ?: emptyList(),
                    properties.presentation.toPublic()
                )
            )
            val userAttribute = selectProperties.userAttribute
            val userAttributeKey = selectProperties.userAttribute?.key
            if (userAttribute != null && userAttributeKey != null) {
                // Values follow the order in which the select declares its options, not the order
                // the user tapped them. Option values can be null. For example, if options a="1",
                // b="x" and c=null are all chosen, INT stores 1 and INT_ARRAY stores [1].
                val values = selectProperties.options?.filter { it.id in selectedOptions }
                    ?.map { it.value } ?: emptyList()
                when(userAttribute.type){
                    PLYUserAttributeType.STRING -> {
                        // Scalar types use only the first matching option's value. The other scalar
                        // types parse its text, so 3 becomes 3 for INT, while "yes" yields no
                        // BOOLEAN and nothing is stored.
                        val value = values.firstOrNull() ?: return
                        PLYUserDataStorage.setUserAttribute(userAttributeKey, PLYUserAttributeValue.StringValue(value), PLYDataProcessingLegalBasis.ESSENTIAL, source = PLYUserAttributeSource.FENTENO)
                    }
                    PLYUserAttributeType.INT -> {
                        val value = values.firstOrNull()?.toIntOrNull() ?: return
                        PLYUserDataStorage.setUserAttribute(userAttributeKey, PLYUserAttributeValue.IntValue(value), PLYDataProcessingLegalBasis.ESSENTIAL, source = PLYUserAttributeSource.FENTENO)
                    }
                    PLYUserAttributeType.FLOAT -> {
                        val value = values.firstOrNull()?.toFloatOrNull() ?: return
                        PLYUserDataStorage.setUserAttribute(userAttributeKey, PLYUserAttributeValue.FloatValue(value), PLYDataProcessingLegalBasis.ESSENTIAL, source = PLYUserAttributeSource.FENTENO)
                    }
                    PLYUserAttributeType.BOOLEAN -> {
                        val value = values.firstOrNull()?.toBooleanStrictOrNull() ?: return
                        PLYUserDataStorage.setUserAttribute(userAttributeKey, PLYUserAttributeValue.BooleanValue(value), PLYDataProcessingLegalBasis.ESSENTIAL, source = PLYUserAttributeSource.FENTENO)
                    }
                    PLYUserAttributeType.DATE -> {
                        val value = values.firstOrNull()?.let { DateUtils.toDate(it) } ?: return
                        // The value must parse with DateUtils.toDate and is stored as an ISO 8601
                        // string. An unparseable first value stores nothing.
                        PLYUserDataStorage.setUserAttribute(userAttributeKey, PLYUserAttributeValue.DateValue(DateUtils.toISO8601(value)), PLYDataProcessingLegalBasis.ESSENTIAL, source = PLYUserAttributeSource.FENTENO)
                    }
                    PLYUserAttributeType.STRING_ARRAY -> {
                        // Array types never return early. With no usable values they still call
                        // setUserAttribute with an empty list.
                        val value = values.filterNotNull()
                        PLYUserDataStorage.setUserAttribute(userAttributeKey, PLYUserAttributeValue.StringArrayValue(value), PLYDataProcessingLegalBasis.ESSENTIAL, source = PLYUserAttributeSource.FENTENO)
                    }
                    PLYUserAttributeType.INT_ARRAY -> {
                        val value = values.mapNotNull { it?.toIntOrNull() }
                        PLYUserDataStorage.setUserAttribute(userAttributeKey, PLYUserAttributeValue.IntArrayValue(value), PLYDataProcessingLegalBasis.ESSENTIAL, source = PLYUserAttributeSource.FENTENO)
                    }
                    PLYUserAttributeType.FLOAT_ARRAY -> {
                        val value = values.mapNotNull { it?.toFloatOrNull() }
                        PLYUserDataStorage.setUserAttribute(userAttributeKey, PLYUserAttributeValue.FloatArrayValue(value), PLYDataProcessingLegalBasis.ESSENTIAL, source = PLYUserAttributeSource.FENTENO)
                    }
                    PLYUserAttributeType.BOOLEAN_ARRAY -> {
                        val value = values.mapNotNull { it?.toBooleanStrictOrNull() }
                        PLYUserDataStorage.setUserAttribute(userAttributeKey, PLYUserAttributeValue.BooleanArrayValue(value), PLYDataProcessingLegalBasis.ESSENTIAL, source = PLYUserAttributeSource.FENTENO)
                    }
                    else -> {}
                }
            }
        }
        ActionType.navigate -> {
            val url = url ?: return
            // LinkOpened is sent as soon as a url exists, before the navigation is enqueued.
            PLYEventManager.newEvent(PLYEvent.LinkOpened(url))
            ActionsOrchestrator.enqueue(PLYPresentationAction.Navigate(Uri.parse(url), title), properties)
        }
        ActionType.close -> {
            ActionsOrchestrator.enqueue(PLYPresentationAction.Close(PLYCloseReason.BUTTON), properties)
        }
        ActionType.close_all -> {
            ActionsOrchestrator.enqueue(PLYPresentationAction.CloseAll(PLYCloseReason.BUTTON), properties)
        }
        ActionType.login -> {
            PLYEventManager.newEvent(PLYEvent.LoginTapped())
            ActionsOrchestrator.enqueue(PLYPresentationAction.Login, properties)
        }
        ActionType.open_presentation -> {
            // Falls back to the presentation currently selected in properties. An action without
            // its own id then opens whatever select_presentation last chose.
            val presentationVendorId = presentationVendorId ?: properties?.selectedPresentationId
            if (presentationVendorId == null) {
                PLYLogger.w( "Missing presentationVendorId for open_presentation action")
                return
            }
            ActionsOrchestrator.enqueue(
                PLYPresentationAction.OpenPresentation(presentationVendorId, transition),
                properties
            )
        }
        ActionType.open_placement -> {
            val placementVendorId = placementVendorId ?: run {
                PLYLogger.w( "Missing placementVendorId for open_placement action")
                return
            }
            ActionsOrchestrator.enqueue(
                PLYPresentationAction.OpenPlacement(placementVendorId, transition),
                properties
            )
        }
        ActionType.promo_code -> {
            PLYEventManager.newEvent(PLYEvent.PromocodeTapped())
            ActionsOrchestrator.enqueue(PLYPresentationAction.PromoCode, properties)
        }
        ActionType.purchase -> {
            // Looks the plan up from the action's planVendorId together with properties. When no
            // plan is found, the view is reset to its normal state before returning.
            val plan = PLYPresentationViewController.getPlanToPurchase(planVendorId,
                properties)
            if (plan == null) {
                PLYLogger.w( "Plan was not found for purchase with $planVendorId")
                PLYPresentationViewController.resetToNormalState(properties)
                return
            }
            val promoOffer = offerVendorId?.let { plan.getPromoOffer(it) }
            // A promo offer survives only when the plan reports PROMOTIONAL_OFFER for its store
            // offer id. Suppose offerVendorId is set but offerType returns INTRO_OFFER:
            // effectiveOffer is null, PurchaseTapped carries no promo id, and getSubscriptionOffer
            // receives null.
            val effectiveOffer = when (plan.offerType(promoOffer?.storeOfferId)) {
                PLYOfferType.PROMOTIONAL_OFFER -> promoOffer
                PLYOfferType.INTRO_OFFER -> null
                else -> null
            }
            // Must run before the event is built, because PurchaseTapped reads
            // lastPurchasedActionPresentation as its origin.
            PLYSessionManager.updateLastPurchasedActionPresentation()
            PLYEventManager.newEvent(
                PLYEvent.PurchaseTapped(
                    planVendorId = plan.vendorId,
                    promoOfferVendorId = effectiveOffer?.vendorId,
                    origin = PLYSessionManager.lastPurchasedActionPresentation
                )
            )
            val offer = plan.getSubscriptionOffer(effectiveOffer?.storeOfferId)
            ActionsOrchestrator.enqueue(PLYPresentationAction.Purchase(plan, offer, effectiveOffer), properties)
        }
        ActionType.restore -> {
            PLYSessionManager.updateLastPurchasedActionPresentation()
            PLYEventManager.newEvent(
                PLYEvent.RestoreTapped()
            )
            ActionsOrchestrator.enqueue(PLYPresentationAction.Restore, properties)
        }
        ActionType.open_flow_step -> {
            val actionId = actionId ?: run {
                PLYLogger.w( "Missing actionId for open_flow_step action")
                return
            }
            ActionsOrchestrator.enqueue(
                PLYPresentationAction.OpenFlowStep(actionId, transition, conditional),
                properties
            )
        }
        ActionType.web_checkout -> {
            // The tap event and the origin update happen before any field is checked. They are
            // recorded even when a missing provider, url, client reference id or query key then
            // ends the branch with only a warning.
            PLYEventManager.newEvent(
                PLYEvent.WebCheckoutTapped(
                    provider = webCheckoutProvider,
                    url = url
                )
            )
            PLYSessionManager.updateLastPurchasedActionPresentation()
            // fromString yields null for a missing or unrecognised provider string.
            val provider = PLYWebCheckoutProvider.fromString(webCheckoutProvider) ?: run {
                PLYLogger.w("Missing or unknown webCheckoutProvider for web_checkout action")
                return
            }
            try {
                val uri = url?.let { Uri.parse(it) } ?: run {
                    PLYLogger.w("Missing url for web_checkout action")
                    return
                }
                // Receives the raw url string, not the parsed Uri.
                val clientReferenceId = PLYManager.getWebCheckoutManager().getClientReferenceId(provider, url)
                if (clientReferenceId == null) {
                    PLYLogger.w( "Missing clientReferenceId for web_checkout action")
                    return
                }
                val queryParameterKey = webCheckoutQueryParameter ?: run {
                    PLYLogger.w( "Missing queryParameterKey for web_checkout action")
                    return
                }

                ActionsOrchestrator.enqueue(
                    PLYPresentationAction.WebCheckout(
                        url = uri,
                        clientReferenceId = clientReferenceId,
                        queryParameterKey = queryParameterKey,
                        provider = provider
                    ),
                    properties
                )
            } catch (e: Exception) {
                // Any Exception raised while parsing, fetching the reference id or enqueuing is
                // logged at INFO and not rethrown.
                PLYLogger.log(e.message ?: "Web Checkout receipt error", level = LogLevel.INFO)
            }
        }
        else -> {}
    }
}

/**
 * Acts only on trigger_event. It builds a URI with authority "ply" and path segments trigger_event
 * and the event name, and adds campaignIds joined by commas only when the list is not empty. For
 * example, campaigns [a, b] give the query campaignIds=a,b.
 */
fun Action.start(event: String, campaignIds: List<String>) {
    if (type == ActionType.trigger_event) {
        val uriBuilder = Uri.Builder()
            .scheme("")
            .authority("ply")
            .appendPath("trigger_event")
            .appendPath(event)

        if (campaignIds.isNotEmpty()) {
            uriBuilder.appendQueryParameter("campaignIds", campaignIds.joinToString(","))
        }

        val uri = uriBuilder.build()
        PLYDeeplinkManager.handle(uri)
    }
}

/**
 * Runs actions one at a time in list order, waiting for each execute call to finish. An empty list
 * returns before touching the lock.
 */
internal suspend fun executeActions(actions: List<Action>, execute: suspend (Action) -> Unit) {
    if (actions.isEmpty()) return
    // A chain made only of close and close_all skips the lock, so closing still works while
    // another chain holds it. For example, [close] runs immediately, but [close, navigate] needs
    // the lock.
    val isStopAction = actions.all { it.type == ActionType.close || it.type == ActionType.close_all }
    val useLock = !isStopAction
    // Each call gets its own owner token, so unlock(lockOwner) releases only a lock this call took. If
    // resetActionChainLock() freed it and another chain relocked it, unlock(lockOwner) throws
    // IllegalStateException instead of releasing the other chain's lock.
    val lockOwner = Any()

    // tryLock does not wait. If another chain holds the lock, this entire chain is skipped.
    if (useLock && !actionChainLock.tryLock(lockOwner)) {
        PLYLogger.d("Action chain [${actions.mapNotNull { it.type?.name }.joinToString()}] ignored — action lock is active")
        return
    }

    var failedIndex = -1
    try {
        for ((index, action) in actions.withIndex()) {
            // Set before each call so that, after a failure, it points at the action that threw.
            // With three actions and the second failing, failedIndex is 1 and only the third is
            // reported as cancelled.
            failedIndex = index
            execute(action)
        }
    } catch (e: ActionFailedException) {
        val failedAction = actions.getOrNull(failedIndex)?.type?.name ?: "unknown"
        // Only ActionFailedException is handled here. Other exceptions propagate to the caller
        // after the finally block runs.
        val cancelledActions = actions.subList(failedIndex + 1, actions.size).mapNotNull { it.type?.name }
        val msg = buildString {
            append("Action $failedAction failed: ${e.message}.")
            if (cancelledActions.isNotEmpty()) {
                append(" ${cancelledActions.size} pending action(s) cancelled: $cancelledActions")
            }
        }
        PLYLogger.i(msg)
    } finally {
        // Only a call that acquired the lock releases it, since a close-only chain never took it.
        if (useLock) {
            try {
                actionChainLock.unlock(lockOwner)
            } catch (_: IllegalStateException) {
                // Already released by resetActionChainLock(), and maybe taken by another chain
                // since: not this call's lock to release.
            }
        }
    }
}

/**
 * Called without an owner token, so it releases the lock whichever chain took it. It does nothing
 * when the lock is free.
 */
private fun forceUnlockActionChainLock() {
    try {
        actionChainLock.unlock()
    } catch (_: IllegalStateException) {
        // Mutex was not locked — safe to ignore (already unlocked or never locked).
    }
}

/**
 * Frees a held chain lock so that later chains are no longer ignored. A chain still running keeps
 * going, and its own unlock in executeActions then fails and is ignored.
 */
fun resetActionChainLock() {
    forceUnlockActionChainLock()
}
