/*
 * Each event is a subclass that fixes its backend name and builds its properties once, when the
 * event is constructed. Most start from presentationProperties, which copies the given
 * presentation's ids, flow and content id and the companion's plans and carousels, and then add
 * their own fields with copy. toEventDto wraps the name and those properties with a new random id
 * for sending. Companion state (contentId, fromDeeplink, plans, carousels) must be set before an
 * event is created to show up in it. Later changes leave events already built unchanged.
 */
package io.fenteno.ext

import io.fenteno.ext.presentation.PLYPresentationBase
import io.fenteno.internal.util.DateUtils
import io.fenteno.managers.PLYSessionManager
import io.fenteno.models.PLYError
import io.fenteno.models.PLYEventProperties
import io.fenteno.models.PLYEventPropertyCarousel
import io.fenteno.models.PLYEventPropertyPlan
import io.fenteno.network.EventDto
import java.util.Collections
import java.util.UUID

/**
 * An event recorded by the SDK and sent to the backend. Its [properties] are built when the
 * event is created, from its arguments, the presentation it concerns (by default the one on
 * screen) and the session state kept in the companion.
 */
sealed class PLYEvent(val name: String) {

    /**
     * Every subclass initialises this with an eager override val, so it is fixed at construction.
     * Later changes to the session or companion state do not reach an event that already exists.
     */
    abstract val properties: PLYEventProperties

    /** How many times the event may be sent; [Int.MAX_VALUE] means no limit. */
    open val maxSendCount: Int get() = Int.MAX_VALUE

    /**
     * A new UUID is drawn on each call, so converting the same event twice gives two DTOs with
     * different ids but the same properties.
     */
    fun toEventDto(): EventDto = EventDto(
        id = UUID.randomUUID().toString(),
        name = name,
        properties = properties,
    )

    class PresentationLoaded(
        val networkInfo: Map<String, Long>?,
        val presentation: PLYPresentationBase.Loaded,
    ) : PLYEvent("PRESENTATION_LOADED") {
        // The request duration is read from the networkInfo entry "total_request_duration_ms". For
        // example, {"total_request_duration_ms": 320} gives 320; a null map or a missing key gives
        // null.
        override val properties = presentationProperties(name, presentation).copy(
            networkInformation = networkInfo,
            paywallRequestDurationInMs = networkInfo?.get("total_request_duration_ms"),
        )
    }

    class PresentationClosed(val presentation: PLYPresentationBase.Loaded?) : PLYEvent("PRESENTATION_CLOSED") {
        /**
         * All three screen fields come from displayedStartedAt, and the duration is measured at
         * construction time. Shown at 10000 ms and closed at 12500 ms gives 2500. A null start
         * leaves all three null. A null presentation is passed through as is, so the presentation
         * fields are null too.
         */
        override val properties = PLYSessionManager.displayedStartedAt.let { displayedAt ->
            presentationProperties(name, presentation).copy(
                screenDisplayedAt = displayedAt?.let { DateUtils.toISO8601(it) },
                screenDisplayedAtMs = displayedAt?.time,
                screenDuration = displayedAt?.let { System.currentTimeMillis() - it.time },
            )
        }
    }

    class PlanSelected(val planVendorId: String?) : PLYEvent("PLAN_SELECTED") {
        override val properties = presentationProperties(name).copy(selectedPlan = planVendorId)
    }

    class PresentationSelected(
        val presentationId: String,
        val lastPresentationId: String?,
    ) : PLYEvent("PRESENTATION_SELECTED") {
        override val properties = presentationProperties(name).copy(
            selectedPresentation = presentationId,
            previousSelectedPresentation = lastPresentationId,
        )
    }

    class OptionsValidated(
        val selectId: String,
        val selectedOptions: List<String>,
        val displayedOptions: List<String>,
        val presentation: PLYPresentationBase.Loaded,
    ) : PLYEvent("OPTIONS_VALIDATED") {
        override val properties = presentationProperties(name, presentation).copy(
            selectedOptionId = selectId,
            selectedOptions = selectedOptions,
            displayedOptions = displayedOptions,
        )
    }

    class LinkOpened(val url: String) : PLYEvent("LINK_OPENED") {
        override val properties = presentationProperties(name).copy(linkIdentifier = url)
    }

    class LoginTapped : PLYEvent("LOGIN_TAPPED") {
        override val properties = presentationProperties(name)
    }

    class PromocodeTapped : PLYEvent("PROMO_CODE_TAPPED") {
        override val properties = presentationProperties(name)
    }

    class RestoreTapped : PLYEvent("RESTORE_TAPPED") {
        override val properties = presentationProperties(name)
    }

    class SubscriptionContentUsed : PLYEvent("SUBSCRIPTION_CONTENT_USED") {
        /**
         * Unlike the other events, this one does not use presentationProperties. It carries no
         * presentation ids, plans, carousels or deeplink marker, and its contentId is always the
         * companion's.
         */
        override val properties = PLYEventProperties(
            eventName = name,
            isSdkStarted = Fenteno.isStarted(),
            sessionId = PLYSessionManager.sessionId,
            contentId = contentId,
        )
    }

    class PurchaseTapped(
        val planVendorId: String?,
        val promoOfferVendorId: String?,
        val origin: PLYPresentationBase.Loaded?,
    ) : PLYEvent("PURCHASE_TAPPED") {
        /**
         * An explicit null argument would replace the default parameter, so a null origin is
         * turned back into the presentation on screen here.
         */
        override val properties = presentationProperties(name, origin ?: PLYSessionManager.lastDisplayedPresentation).copy(
            plan = planVendorId,
            promoOffer = promoOfferVendorId,
        )
    }

    class WebCheckoutTapped(val provider: String?, val url: String?) : PLYEvent("WEB_CHECKOUT_TAPPED") {
        override val properties = presentationProperties(name).copy(
            webCheckoutProvider = provider,
            webCheckoutUrl = url,
        )
    }

    class WebCheckoutError(
        val provider: String,
        val url: String?,
        val errorMessage: String?,
    ) : PLYEvent("WEB_CHECKOUT_ERROR") {
        /**
         * The presentation is the one of the last purchase action, not the one on screen.
         */
        override val properties = presentationProperties(name, PLYSessionManager.lastPurchasedActionPresentation).copy(
            webCheckoutProvider = provider,
            webCheckoutUrl = url,
            errorMessage = errorMessage,
        )
    }

    class ReceiptCreated(val lastPurchasedActionPresentation: PLYPresentationBase.Loaded?) : PLYEvent("RECEIPT_CREATED") {
        /**
         * The argument is passed even when it is null, so the default is not used and a null
         * leaves every presentation field empty.
         */
        override val properties = presentationProperties(name, lastPurchasedActionPresentation)
    }

    class RestoreFailed(val error: PLYError?, val planVendorId: String?) : PLYEvent("RESTORE_FAILED") {
        override val properties = presentationProperties(name).copy(
            errorMessage = error?.message,
            plan = planVendorId,
        )
    }

    class InAppPurchaseFailed(
        val error: PLYError?,
        val plan: String?,
        val offer: String?,
        val presentationViewed: PLYPresentationBase.Loaded?,
    ) : PLYEvent("IN_APP_PURCHASE_FAILED") {
        /**
         * A null presentationViewed leaves the presentation fields empty, in the same way as
         * ReceiptCreated.
         */
        override val properties = presentationProperties(name, presentationViewed).copy(
            errorMessage = error?.message,
            plan = plan,
            promoOffer = offer,
        )
    }

    /**
     * In presentationProperties, a presentation's own contentId takes precedence over the one kept
     * here. fromDeeplink turns into methodToDisplay "deeplink". Empty plan or carousel lists are
     * sent as null rather than []. Both lists are copied inside synchronized blocks, because
     * iterating a synchronized list needs its lock.
     */
    companion object {
        /** Content id of the purchase in progress, attached to the events. */
        @Volatile
        var contentId: String? = null

        /** True while the presentation on screen was opened by a deeplink. */
        @Volatile
        var fromDeeplink: Boolean = false

        /** Carousels of the presentation on screen. */
        val carousels: MutableList<PLYEventPropertyCarousel> = Collections.synchronizedList(mutableListOf())

        /** Plans the presentation on screen offers. */
        private val plans: MutableList<PLYEventPropertyPlan> = Collections.synchronizedList(mutableListOf())

        /**
         * addPlan never removes duplicates, so the plans of the previous presentation stay in
         * every event until this empties the list.
         */
        fun clearPlans() = plans.clear()

        fun addPlan(planVendorId: String?, storeOfferId: String?, default: Boolean?) {
            // Every call appends an entry, even one whose fields are all null.
            plans.add(PLYEventPropertyPlan(planVendorId = planVendorId, storeOfferId = storeOfferId, default = default))
        }

        /**
         * Properties shared by the events of a presentation: its ids, flow, plans and carousels
         * and the session state.
         */
        private fun presentationProperties(
            name: String,
            presentation: PLYPresentationBase.Loaded? = PLYSessionManager.lastDisplayedPresentation,
        ) = PLYEventProperties(
            eventName = name,
            isSdkStarted = Fenteno.isStarted(),
            sessionId = PLYSessionManager.sessionId,
            displayedPresentation = presentation?.id,
            internalPresentationId = presentation?.internalId,
            presentationType = presentation?.type,
            placementId = presentation?.placementId,
            internalPlacementId = presentation?.internalPlacementId,
            audienceId = presentation?.audienceId,
            internalAudienceId = presentation?.internalAudienceId,
            abTestId = presentation?.abTestId,
            internalAbTestId = presentation?.internalAbTestId,
            abTestVariantId = presentation?.abTestVariantId,
            internalAbTestVariantId = presentation?.internalAbTestVariantId,
            campaignId = presentation?.campaignId,
            internalCampaignId = presentation?.internalCampaignId,
            language = presentation?.language,
            flowId = presentation?.flow?.id,
            flowStepId = presentation?.flow?.stepId,
            flowVersion = presentation?.flow?.version,
            contentId = presentation?.contentId ?: contentId,
            methodToDisplay = if (fromDeeplink) "deeplink" else null,
            purchasablePlans = synchronized(plans) { plans.toList() }.ifEmpty { null },
            carousels = synchronized(carousels) { carousels.toList() }.ifEmpty { null },
        )
    }
}
