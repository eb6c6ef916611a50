package io.fenteno.storage

import io.fenteno.models.Presentation
import io.fenteno.views.flows.StepActionKey

/**
 * In-memory cache of the presentations fetched in this process, in registration order, and an
 * index of the flow steps already fetched for the running flow.
 */
internal object PresentationRegistry {
    private val presentations = mutableListOf<Presentation>()
    private val steps = mutableMapOf<StepActionKey, Presentation>()

    @Synchronized
    fun register(presentation: Presentation) {
        presentations.add(presentation)
    }

    /**
     * Drops every presentation that matches any of the given non-null ids.
     */
    @Synchronized
    fun remove(requestId: String?, presentationId: String?, placementId: String?) {
        presentations.removeAll {
            (requestId != null && it.requestId == requestId) ||
                (presentationId != null && it.vendorId == presentationId) ||
                (placementId != null && it.placementVendorId == placementId)
        }
    }

    @Synchronized
    fun lastOrNull(): Presentation? = presentations.lastOrNull()

    /**
     * The latest registered presentation whose vendor id is [presentationId].
     */
    @Synchronized
    fun get(presentationId: String): Presentation? = presentations.lastOrNull { it.vendorId == presentationId }

    @Synchronized
    fun registerStep(stepKey: StepActionKey, presentation: Presentation) {
        steps[stepKey] = presentation
    }

    @Synchronized
    fun resolveByStep(stepKey: StepActionKey): Presentation? = steps[stepKey]

    @Synchronized
    fun clearStepIndex() {
        steps.clear()
    }
}
