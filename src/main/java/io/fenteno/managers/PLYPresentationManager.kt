/*
 * Loads presentations for display and tracks their lifecycle. getPresentation picks a source: a
 * cached flow step, a bundled template, or the network through getPresentationFromNetwork and
 * presentationRequest. It then passes the result through enrichPresentation. That step fills
 * missing IDs, sets PLYManager.locale, registers the result in PresentationRegistry and emits
 * PresentationLoaded. presentationDisplayed, sessionStarted, presentationClosed and sessionClosed
 * reset or fill the shared PLYEvent and PLYSessionManager state as a screen is shown and
 * dismissed. configureNewPresentation stores the pending request and callback in requestLoaded,
 * and sendResultCallback reports the outcome.
 */
package io.fenteno.managers

import android.content.res.AssetManager
import android.content.res.Configuration
import io.fenteno.R
import io.fenteno.common.plyString
import io.fenteno.common.fentenoScope
import io.fenteno.ext.LogLevel
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.PLYPresentationAction
import io.fenteno.ext.presentation.PLYPresentationBase
import io.fenteno.ext.presentation.PLYPresentationDisplayMode
import io.fenteno.ext.presentation.PLYPresentationOutcome
import io.fenteno.ext.presentation.PLYPurchaseResult
import io.fenteno.internal.presentation.models.Component
import io.fenteno.internal.presentation.models.Label
import io.fenteno.internal.presentation.models.ParentComponent
import io.fenteno.internal.presentation.models.Scroll
import io.fenteno.models.PLYError
import io.fenteno.models.PLYPlan
import io.fenteno.models.PLYPresentationPlan
import io.fenteno.models.Presentation
import io.fenteno.models.presentation.PLYPresentationRequest
import io.fenteno.network.PLYJsonProvider
import io.fenteno.network.PLYNetworkManager
import io.fenteno.network.dto.PresentationResponseWrapper
import io.fenteno.network.dto.toDomain
import io.fenteno.storage.PresentationRegistry
import io.fenteno.storage.userData.PLYUserDataStorage
import io.fenteno.views.flows.StepActionKey
import io.fenteno.views.presentation.PLYPresentationViewController
import io.fenteno.views.presentation.PLYThemeMode
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.jetbrains.annotations.TestOnly
import retrofit2.Response
import java.util.Date
import java.util.Locale

internal object PLYPresentationManager {
    /**
     * Written only by configureNewPresentation in this object, which also attaches the result
     * callback to the request.
     */
    internal var requestLoaded: PLYPresentationRequest? = null
    /**
     * Fallback theme for isDarkModeEnabled when the currently displayed presentation has no
     * enabled preview theme.
     */
    internal var currentThemeMode: PLYThemeMode = PLYThemeMode.SYSTEM

    private suspend fun enrichPresentation(
        networkPresentation: Presentation,
        request: PLYPresentationRequest,
        networkInfo: Map<String, Long>?,
    ): Presentation {
        // The registry entry is removed using the network presentation's own placementVendorId,
        // before the fallback below is applied. The enriched copy is registered again further
        // down.
        PresentationRegistry.remove(
            requestId = networkPresentation.requestId,
            presentationId = networkPresentation.vendorId,
            placementId = networkPresentation.placementVendorId,
        )
        // Copies IDs from request for previous presentation if not present in the presentation from network
        val presentation = networkPresentation.copy(
            placementVendorId = networkPresentation.placementVendorId ?: request.previousPresentation?.placementId,
            placementId = networkPresentation.placementId ?: request.previousPresentation?.internalPlacementId,
            audienceVendorId = networkPresentation.audienceVendorId ?: request.previousPresentation?.audienceId,
            audienceId = networkPresentation.audienceId ?: request.previousPresentation?.internalAudienceId,
            abTestVendorId = networkPresentation.abTestVendorId ?: request.previousPresentation?.abTestId,
            abTestId = networkPresentation.abTestId ?: request.previousPresentation?.internalAbTestId,
            abTestVariantVendorId = networkPresentation.abTestVariantVendorId ?: request.previousPresentation?.abTestVariantId,
            abTestVariantId = networkPresentation.abTestVariantId ?: request.previousPresentation?.internalAbTestVariantId,
            campaignVendorId = networkPresentation.campaignVendorId ?: request.previousPresentation?.campaignId,
            campaignId = networkPresentation.campaignId ?: request.previousPresentation?.internalCampaignId,
            contentId = request.contentId,
            total_request_duration_ms = networkInfo?.get("total_request_duration_ms"),
        )

        // A presentation without a plan list skips this check. When any plan is missing locally,
        // the configuration is refreshed, or performed for the first time if the manager is not
        // yet configured.
        presentation.plans?.let {
            if (!isAllPlansFound(it)) {
                PLYLogger.w("Not all plans and/or offers are Found locally. Invalidating configuration cache.")

                if (PLYManager.isConfigured) {
                    PLYManager.fetchConfiguration(forceRefresh = true)
                } else {
                    PLYManager.configure()
                }
            }
        }

        // "fr-ca" splits into ["fr","ca"] and gives Locale("fr","CA"). "fr" alone keeps the
        // country of PLYManager.language. A null language falls back entirely to
        // PLYManager.language.
        presentation.language?.split("-")?.let { components ->
            PLYManager.locale = Locale(
                components[0],
                components.getOrNull(1)?.uppercase() ?: PLYManager.language.country,
            )
        } ?: run {
            PLYManager.locale = Locale(
                PLYManager.language.language,
                PLYManager.language.country,
            )
        }

        // Registered after enrichment, so later cache lookups return the copy with the filled-in
        // IDs.
        PresentationRegistry.register(presentation)

        PLYEventManager.newEvent(
            PLYEvent.PresentationLoaded(
                networkInfo,
                presentation.toPublic(),
            ),
        )

        // Runs without being awaited, so this method returns before the store enrichment has
        // finished.
        fentenoScope.launch {
            PLYStoreManager.enrichPresentation(presentation)
        }

        return presentation
    }

    /**
     * An empty list counts as found. Each presentation plan needs a local plan with the same
     * vendorId and store_product_id. When it names a storeOfferId, that plan must also carry a
     * promo offer with that ID. For example, a plan asking for offer "x" fails if the matching
     * product plan has no "x" offer.
     */
    suspend fun isAllPlansFound(presentationPlans: List<PLYPresentationPlan>): Boolean {
        if (presentationPlans.isEmpty()) return true
        val allPlans = PLYProductsManager.allProducts(false).flatMap { it.plans }
        return presentationPlans.all { plan ->
            allPlans.any {
                it.vendorId == plan.planVendorId &&
                    it.store_product_id == plan.storeProductId &&
                    (plan.storeOfferId == null || it.promoOffers.any { offer -> offer.storeOfferId == plan.storeOfferId })
            }
        }
    }

    /**
     * Returns the presentation with the recorded network timings. When the server answers 521, it
     * first tries the registry cache and then retries once. Other non-2xx codes, and a 2xx
     * response without a presentation, throw PLYError.
     */
    internal suspend fun getPresentationFromNetwork(
        displayMode: PLYPresentationDisplayMode,
        request: PLYPresentationRequest,
        async: Boolean,
        retryIfTooManyCalls: Boolean = true,
    ): Pair<Presentation, Map<String, Long>> {
        val networkInformation: Map<String, Long>
        // startRecording and stopRecording bracket the single request. The timing map from
        // stopRecording gets the measured duration added: sent at 1000 ms and received at 1250 ms
        // gives 250.
        val presentationResponse = PLYNetworkManager.startRecording().let {
            val response = PLYManager.network {
                presentationRequest(displayMode, request, async)
            }
            val duration =
                response.raw().receivedResponseAtMillis - response.raw().sentRequestAtMillis

            networkInformation = PLYNetworkManager.stopRecording()
                .apply { this["total_request_duration_ms"] = duration }

            PLYLogger.internalLog("Network Request Duration: $duration")
            response
        }

        val presentation = when (presentationResponse.code()) {
            521 -> {
                PLYLogger.internalLog("Presentation retrieved from cache")
                // Uses whatever entry lastOrNull returns, without checking it against this
                // request.
                PresentationRegistry.lastOrNull() // retrieve from cache

                // Retry once after 1.6s
                ?: if (retryIfTooManyCalls) {
                    delay(1600)
                    // The recursive call passes retryIfTooManyCalls = false, so a second 521 with
                    // an empty cache reaches the throw branch.
                    return getPresentationFromNetwork(
                        displayMode = displayMode,
                        request = request,
                        async = async,
                        retryIfTooManyCalls = false,
                    )
                } else {
                    PLYLogger.w("No presentation found in cache with ${request.presentationId}")
                    throw PLYError.Network(
                        521,
                        PLYManager.safeContext?.plyString(R.string.ply_in_app_network_error),
                    )
                } // throw exception
            }
            in 200..299 -> {
                // A 2xx response whose body or presentation is null is treated as not found rather
                // than as a network error.
                presentationResponse.body()?.presentation?.toDomain()
                    ?: run {
                        PLYLogger.w("No presentation found with ${request.presentationId}")
                        throw PLYError.ProductNotFound
                    }
            }
            else -> {
                PLYLogger.w("No presentation found with ${request.presentationId}")
                // Unlike the 521 case, this error carries no localized message.
                throw PLYError.Network(presentationResponse.code())
            }
        }

        PLYLogger.d("Presentation ${presentation.vendorId} fetched with")
        PLYLogger.d("\tPlacement: ${presentation.placementVendorId}")
        PLYLogger.d("\tAudience: ${presentation.audienceVendorId}")
        PLYLogger.d("\tABTest: ${presentation.abTestVendorId}")
        PLYLogger.d("\tABTestVariant: ${presentation.abTestVariantVendorId}")
        PLYLogger.d("\tCampaign: ${presentation.campaignVendorId}")
        PLYLogger.d("\tLanguage: ${presentation.language}")
        return Pair(presentation, networkInformation)
    }


    /**
     * The branches are tested in order and the first match wins: preview mode, then a flow step
     * with id, version and stepId all set, then a flowId, then an event with at least one
     * campaign, then a placement without a presentationId, and otherwise a plain presentation
     * fetch. A request with an eventId but no campaignIds falls through to the placement or
     * presentation branches.
     */
    internal suspend fun presentationRequest(
        displayMode: PLYPresentationDisplayMode,
        request: PLYPresentationRequest,
        async: Boolean = false,
    ): Response<PresentationResponseWrapper> {
        return when {
            displayMode == PLYPresentationDisplayMode.PREVIEW -> {
                // Preview presentation
                PLYManager.apiService.getPresentationPreview(
                    presentationId = request.presentationId,
                )
            }
            // Flow action presentation
            request.flow != null &&
            request.flow.id != null &&
            request.flow.version != null &&
            request.flow.stepId != null -> {
                val userAttributes = PLYUserDataStorage.getUserAttributes()

                // Conditional flow actions send user and session attributes so the repository can
                // resolve the next step. The unconditional path sends only the flow coordinates.
                if (request.isConditionalFlowAction) {
                    val builtInAttributes = PLYSessionManager.sessionStorageToMap()
                    PLYLogger.internalLog("Fetching conditional flow step: from step ${request.flow.stepId} with action " +
                        "${request.flowActionId} for flow ${request.flow.id} and version ${request.flow.version}")

                    PLYManager.paywallRepository.getPresentationForFlowAction(
                        flowId = request.flow.id!!,
                        flowStepId = request.flow.stepId!!,
                        flowActionId = request.flowActionId,
                        flowVersion = request.flow.version!!,
                        userAttributes = userAttributes,
                        builtInAttribute = builtInAttributes,
                    )
                } else {
                    getUnconditionalFlowStep(
                        flowId = request.flow.id!!,
                        flowStepId = request.flow.stepId!!,
                        flowActionId = request.flowActionId,
                        flowVersion = request.flow.version!!,
                    )
                }
            }
            request.flowId != null -> {
                PLYLogger.d("Fetching initial presentation of flow ${request.flowId}")
                // Only displayModeOverride is forwarded here. The async flag does not reach this
                // call.
                PLYManager.apiService.getPresentationForFlow(
                    flowId = request.flowId,
                    displayedAt = request.displayModeOverride,
                )
            }
            request.eventId != null && request.campaignIds.isNotEmpty() -> {
                // event configuration fetch presentation
                val userAttributes = PLYUserDataStorage.getUserAttributes()
                val builtInAttributes = PLYSessionManager.sessionStorageToMap()
                PLYLogger.d("Fetching presentation for event ${request.eventId}")
                PLYLogger.d("Campaigns: ${request.campaignIds}")
                PLYLogger.d("UserAttributes: $userAttributes")
                PLYLogger.d("BuiltInAttributes: $builtInAttributes")
                // The async flag is forwarded as the retry parameter here and in the two branches
                // below.
                PLYManager.paywallRepository.getPresentationForEvent(
                    eventId = request.eventId,
                    userAttributes = userAttributes,
                    builtInAttribute = builtInAttributes,
                    campaignIds = request.campaignIds,
                    retry = async,
                    displayedAt = request.displayModeOverride,
                )
            }
            request.presentationId == null && request.placementId != null -> {
                // standard placement fetch presentation
                val userAttributes = PLYUserDataStorage.getUserAttributes()
                val builtInAttributes = PLYSessionManager.sessionStorageToMap()
                PLYLogger.d("Fetching presentation for placement ${request.placementId}")
                PLYLogger.d("UserAttributes: $userAttributes")
                PLYLogger.d("BuiltInAttributes: $builtInAttributes")
                PLYManager.paywallRepository.getPresentationForPlacement(
                    placementId = request.placementId,
                    userAttributes = userAttributes,
                    builtInAttribute = builtInAttributes,
                    retry = async,
                    displayedAt = request.displayModeOverride,
                )
            }
            else -> {
                // standard fetch presentation
                PLYManager.apiService.getPresentation(
                    presentationId = request.presentationId,
                    productId = request.productId,
                    planId = request.planId,
                    retry = async,
                    queryOptions = request.queryOptions,
                    displayedAt = request.displayModeOverride,
                )
            }
        }
    }

    /**
     * The only caller in this object does not pass async, so retry is always true for
     * unconditional flow steps.
     */
    private suspend fun getUnconditionalFlowStep(
        flowId: String,
        flowStepId: String,
        flowActionId: String?,
        flowVersion: String,
        async: Boolean = true
    ): Response<PresentationResponseWrapper> {
        PLYLogger.internalLog("Fetching non-conditional flow step from network: from step $flowStepId with action $flowActionId for flow $flowId and version $flowVersion")

        return PLYManager.apiService.getPresentationForFlowAction(
            flowId = flowId,
            flowStepId = flowStepId,
            flowActionId = flowActionId,
            flowVersion = flowVersion,
            retry = async
        )
    }

    /**
     * Walks the component tree depth-first and appends every Label plan in document order. Scroll
     * is matched before ParentComponent, so a scroll is followed only through its single child.
     * Other component types add nothing.
     */
    private suspend fun findPlan(root: Component, list: MutableList<PLYPlan>) {
        when (root) {
            is Label -> {
                root.plan()?.let {
                    list.add(it)
                }
            }
            is Scroll -> findPlan(root.child, list)
            is ParentComponent -> {
                root.components().forEach {
                    findPlan(it, list)
                }
            }
            else -> {}
        }
    }

    /**
     * A null request throws. With a template, the presentation comes from assets. Otherwise a
     * non-conditional flow step is served from the step cache when possible, and anything else is
     * fetched from the network.
     */
    internal suspend fun getPresentation(
        request: PLYPresentationRequest?,
        displayMode: PLYPresentationDisplayMode,
        template: String? = null,
        async: Boolean = false,
    ): Presentation {
        if (request == null) {
            PLYLogger.w("No presentation provided")
            throw PLYError.Unknown(IllegalArgumentException("No presentation or placement provided"))
        }

        // Fetch the right presentation
        val pair = if (template == null) {
            // Return the cached presentation of a non-conditional flow step if present
            if (
                template == null &&
                request.flow?.id != null &&
                request.flow?.version != null &&
                request.flow?.stepId != null &&
                !request.isConditionalFlowAction
            ) {
                // The key includes the action ID, which may be null, so the same step reached by
                // different actions is cached separately.
                val stepKey = StepActionKey(
                    flowId = request.flow?.id!!,
                    stepId = request.flow?.stepId!!,
                    actionId = request.flowActionId,
                    flowVersion = request.flow?.version!!,
                )

                val presentation = PresentationRegistry.resolveByStep(stepKey)

                if (presentation != null) {
                    PLYLogger.internalLog("Flow step found in cache, returning cached presentation")
                    // A cached step is returned as-is and skips enrichPresentation, so no locale
                    // update, plan check or PresentationLoaded event occurs.
                    return presentation
                }
            }

            getPresentationFromNetwork(displayMode, request, async)
        } else {
            getTestPresentation(PLYManager.requireContext().assets, template)
        }

        // enrich with previous presentation
        return enrichPresentation(
            networkPresentation = pair.first,
            request = request,
            networkInfo = pair.second,
        )
    }

    /**
     * Returns a snapshot list of plans in tree order. Duplicates are kept if several labels point
     * at the same plan.
     */
    internal suspend fun fetchAllPlans(presentation: Presentation): List<PLYPlan> {
        val plans = mutableListOf<PLYPlan>()
        findPlan(presentation.rootComponent(), plans)
        return plans.toList()
    }

    @TestOnly
    internal suspend fun getTestPresentation(
        assets: AssetManager,
        file: String
    ): Pair<Presentation, HashMap<String, Long>?> {
        // Called for its side effect before the template is parsed. The returned products are
        // discarded.
        PLYProductsManager.allProducts(false) // fetch all products from store
        val presentation = openPresentationFromAssets(assets, file)
        if (presentation == null) {
            PLYLogger.w("No presentation found for $file")
            throw PLYError.ProductNotFound
        }

        // The language string is used whole, without splitting on "-". A null language becomes
        // "en".
        PLYManager.locale = Locale(presentation.language ?: "en")

        PresentationRegistry.register(presentation)

        // No network timings exist for a template, so the second value is null.
        return Pair(presentation, null)
    }

    @TestOnly
    internal fun openPresentationFromAssets(assets: AssetManager, file: String): Presentation? {
        return assets.open("templates/$file").use { inputStream ->
            try {
                val content = String(inputStream.readBytes(), charset = Charsets.UTF_8)
                PLYJsonProvider.json.decodeFromString(PresentationResponseWrapper.serializer(), content)
                    .presentation?.toDomain()
            } catch (e: Throwable) {
                PLYLogger.internalLog(e.message ?: "Open presentation from assets failed", e, LogLevel.ERROR)
                null
            }
        }
    }

    /**
     * Called when PLYPresentationViewController displays a presentation
     *
     * @param presentation The loaded and onStart presentation
     */
    internal fun presentationDisplayed(presentation: PLYPresentationBase.Loaded) {
        // Resets deeplink attribution and clears plan and carousel tracking, so state from a
        // previous screen does not leak into the new one. It also records when display started.
        PLYEvent.fromDeeplink = false

        PLYSessionManager.displayedStartedAt = Date()
        PLYSessionManager.lastDisplayedPresentation = presentation

        PLYEvent.clearPlans()
        PLYEvent.carousels.clear()

        // Skipped when no flow listener is set.
        PLYPresentationViewController.getFlowListener()?.let {
            it.onPresentationReady(presentation)
        }

        fentenoScope.launch {
            // Launched without waiting, so this method returns before the LOAD action is handled.
            PLYSessionManager.willExecuteAction(PLYPresentationAction.LOAD)
        }
    }

    /**
     * Called when PLYPresentationViewController starts a session
     *
     * @param presentation The loaded presentation
     * @see presentationClosed
     */
    fun sessionStarted(presentation: PLYPresentationBase.Loaded) {
        PLYSessionManager.lastDisplayedPresentation = presentation

        // Copies the store manager's current contentId into event tracking for this session.
        PLYEvent.contentId = PLYStoreManager.contentId

        presentation.plans.forEach {
            // Each presentation plan is tracked with its offer and default flag for later events.
            PLYEvent.addPlan(it.planVendorId, it.storeOfferId, it.default)
        }
    }

    /**
     * Called when PLYPresentationViewController closes
     * It will close the associated session and clear the memory
     *
     * @param presentation The loaded presentation
     * @see sessionStarted
     */
    internal fun presentationClosed(presentation: PLYPresentationBase.Loaded) {
        // Compares screenId with the last displayed presentation. Closing an older screen after a
        // newer one was shown emits nothing and leaves session state untouched.
        if (PLYSessionManager.lastDisplayedPresentation?.screenId != presentation.screenId) {
            // ignore events for a presentation that is not the last displayed one
            return
        }
        PLYEventManager.newEvent(PLYEvent.PresentationClosed(presentation))
        sessionClosed()
    }

    /**
     * Called as soon as a session has been closed, whether by the user or not
     */
    internal fun sessionClosed() {
        PLYEvent.fromDeeplink = false
        PLYEvent.contentId = null
        PLYSessionManager.displayedStartedAt = null
        PLYEvent.clearPlans()
        PLYEvent.carousels.clear()
    }

    internal fun isDarkModeEnabled(): Boolean {
        // Returns false before initialization, without looking at any theme.
        if (!PLYManager.isInitialized) return false
        // An enabled preview theme on the current controller takes precedence. Otherwise
        // currentThemeMode applies.
        val theme = PLYPresentationViewController.current
            ?.presentation
            ?.preview()
            ?.takeIf { it.enabled }
            ?.themeMode ?: currentThemeMode

        return when (theme) {
            PLYThemeMode.LIGHT -> false
            PLYThemeMode.DARK -> true
            // SYSTEM reads the night bits of the context's uiMode. A missing context yields 0,
            // which is treated as light mode.
            PLYThemeMode.SYSTEM -> {
                (
                    (
                        PLYManager.safeContext?.resources?.configuration?.uiMode
                            ?: 0
                        ) and Configuration.UI_MODE_NIGHT_MASK
                    ) == Configuration.UI_MODE_NIGHT_YES
            }
        }
    }

    /**
     * Sends the result callback with the current presentation and purchase result.
     */
    internal fun sendResultCallback(
        callback: ((PLYPresentationOutcome) -> Unit)?,
        presentation: PLYPresentationBase.Loaded? = null
    ) {
        // consumeOutcome is called once here. A missing outcome becomes an empty one, and a
        // missing purchase result is reported as CANCELLED. The passed presentation replaces the
        // stored one only when it is non-null.
        val outcome = (PLYPresentationViewController.consumeOutcome() ?: PLYPresentationOutcome())
            .let {
                it.copy(
                    presentation = presentation ?: it.presentation,
                    purchaseResult = it.purchaseResult ?: PLYPurchaseResult.CANCELLED,
                )
            }

        (callback ?: PLYPresentationViewController.defaultCallbackDismissHandler)?.invoke(outcome)
    }

    internal fun configureNewPresentation(
        request: PLYPresentationRequest,
        invalidateCache: Boolean = true,
        callback: ((PLYPresentationOutcome) -> Unit)?,
    ) {
        // Dropping the registry entry by request, presentation and placement IDs makes a later
        // lookup for this request miss the cache.
        if (invalidateCache) {
            PresentationRegistry.remove(request.requestId, request.presentationId, request.placementId)
        }

        // The callback is attached to the request itself, and the request becomes requestLoaded
        // for whoever displays it next.
        request.resultHandler = callback
        requestLoaded = request
    }
}
