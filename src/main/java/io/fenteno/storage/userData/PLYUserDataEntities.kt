/*
 * Keeps per-screen, per-placement, per-A/B-test and per-campaign display history and derives
 * built-in attributes from it. Each entity's companion either builds a new entity for a first
 * event or returns an updated copy for a later one. Entities are immutable, so the caller must put
 * the returned copy back into PLYUserData's map. The getters at the end lock on the PLYUserData
 * instance while reading. They compare dates as strings, so their order is right only when the
 * stored strings sort lexically in time order.
 */
package io.fenteno.storage.userData

import io.fenteno.ext.PLYEvent
import kotlinx.serialization.Serializable

/**
 * What the user saw of one presentation (screen). Dates are the currentDate strings the storage
 * receives; a PresentationClosed event counts as a dismissal, any other event as a display.
 */
@Serializable
data class PLYScreenEntity(
    val internalId: String,
    val displayCount: Int = 0,
    val dismissCount: Int = 0,
    val lastDisplayDate: String,
    val lastDismissDate: String? = null,
    val convertedDates: List<String> = emptyList(),
    val lastDisplaySessionNumber: Int = 0,
) {
    companion object {
        /**
         * A dismissal raises dismissCount and sets lastDismissDate, leaving the display fields
         * alone. Any other event counts as one display: displayCount 2 becomes 3, and
         * lastDisplaySessionNumber becomes appSessions. convertedDates is never changed here.
         */
        fun updatedScreenEntityFromEvent(
            screen: PLYScreenEntity,
            event: PLYEvent,
            currentDate: String,
            appSessions: Int
        ): PLYScreenEntity = if (event is PLYEvent.PresentationClosed) {
            screen.copy(dismissCount = screen.dismissCount + 1, lastDismissDate = currentDate)
        } else {
            screen.copy(
                displayCount = screen.displayCount + 1,
                lastDisplayDate = currentDate,
                lastDisplaySessionNumber = appSessions
            )
        }

        /**
         * Starts at one display whatever the event is, a PresentationClosed included. A
         * presentation id missing from the event becomes an empty internalId.
         */
        fun newScreenEntityFromEvent(event: PLYEvent, currentDate: String, appSessions: Int) = PLYScreenEntity(
            internalId = event.properties.internalPresentationId.orEmpty(),
            displayCount = 1,
            lastDisplayDate = currentDate,
            lastDisplaySessionNumber = appSessions
        )
    }
}

/**
 * Display history of one placement. [abTests] is only read to migrate older files.
 */
@Serializable
data class PLYPlacementEntity(
    val internalId: String,
    val displayCount: Int = 0,
    val dismissCount: Int = 0,
    val lastDisplayDate: String,
    val convertedDate: String? = null,
    val abTests: List<PLYABTestEntity> = emptyList(),
) {
    companion object {
        /**
         * Unlike a screen, a placement records no date on dismissal. convertedDate and abTests are
         * carried over unchanged.
         */
        fun updatedPlacementEntityFromEvent(
            placement: PLYPlacementEntity,
            event: PLYEvent,
            currentDate: String
        ): PLYPlacementEntity = if (event is PLYEvent.PresentationClosed) {
            placement.copy(dismissCount = placement.dismissCount + 1)
        } else {
            placement.copy(displayCount = placement.displayCount + 1, lastDisplayDate = currentDate)
        }

        /**
         * A missing internalPlacementId gives an empty internalId.
         */
        fun newPlacementEntityFromEvent(event: PLYEvent, currentDate: String) = PLYPlacementEntity(
            internalId = event.properties.internalPlacementId.orEmpty(),
            displayCount = 1,
            lastDisplayDate = currentDate
        )
    }
}

/**
 * The variant the user was shown for one A/B test, and when it was last shown.
 */
@Serializable
data class PLYABTestEntity(
    val internalId: String,
    val internalVariantId: String,
    val date: String,
) {
    companion object {
        /**
         * Null when the event carries another variant: the caller then records a new entity.
         */
        fun updateABTest(abTest: PLYABTestEntity, event: PLYEvent, currentDate: String): PLYABTestEntity? =
            if (event.properties.internalAbTestVariantId == abTest.internalVariantId) abTest.copy(date = currentDate) else null

        /**
         * Missing ids become empty strings, so an event without A/B test data still produces an
         * entity.
         */
        fun newAbTest(event: PLYEvent, currentDate: String) = PLYABTestEntity(
            internalId = event.properties.internalAbTestId.orEmpty(),
            internalVariantId = event.properties.internalAbTestVariantId.orEmpty(),
            date = currentDate
        )
    }
}

/**
 * Every field is required, unlike the other entities, so a stored campaign missing any of them
 * fails to decode.
 */
@Serializable
data class PLYCampaignEntity(
    val internalCampaignId: String,
    val displayCount: Int,
    val firstDisplayDate: String,
    val lastDisplayDate: String,
    val lastDisplaySessionNumber: Int,
) {
    companion object {
        /**
         * Null when the event belongs to another campaign.
         */
        fun updatedCampaignEntityFromEvent(
            campaign: PLYCampaignEntity,
            event: PLYEvent,
            currentDate: String,
            appSessions: Int
        ): PLYCampaignEntity? = if (event.properties.internalCampaignId != campaign.internalCampaignId) null else campaign.copy(
            displayCount = campaign.displayCount + 1,
            lastDisplayDate = currentDate,
            lastDisplaySessionNumber = appSessions
        )

        /**
         * Sets firstDisplayDate and lastDisplayDate to the same currentDate. Later updates change
         * only lastDisplayDate, so firstDisplayDate is fixed from here on.
         */
        fun newCampaignEntityFromEvent(event: PLYEvent, currentDate: String, appSessions: Int) = PLYCampaignEntity(
            internalCampaignId = event.properties.internalCampaignId.orEmpty(),
            displayCount = 1,
            firstDisplayDate = currentDate,
            lastDisplayDate = currentDate,
            lastDisplaySessionNumber = appSessions
        )
    }
}

// Built-in attributes derived from the stored entities (read by PLYSessionStorage).

internal fun getNumberOfPresentationsDisplayed(userData: PLYUserData): Int =
    synchronized(userData) { userData.screens.values.sumOf { it.displayCount } }

/**
 * maxByOrNull keeps the lexically greatest date string. On a tie the first entry in map order
 * wins; with no screens the result is null.
 */
internal fun getLastPresentationDisplayed(userData: PLYUserData): PLYScreenEntity? =
    synchronized(userData) { userData.screens.values.maxByOrNull { it.lastDisplayDate } }

internal fun getLastPresentationDisplayedAt(userData: PLYUserData): String? =
    getLastPresentationDisplayed(userData)?.lastDisplayDate

/**
 * Screens with no conversions are filtered out first because max() throws on an empty list. Each
 * remaining screen is ranked by its greatest conversion string.
 */
internal fun getLastPresentationConverted(userData: PLYUserData): PLYScreenEntity? = synchronized(userData) {
    userData.screens.values.filter { it.convertedDates.isNotEmpty() }.maxByOrNull { it.convertedDates.max() }
}

internal fun getNumberOfPresentationsDismissed(userData: PLYUserData): Int =
    synchronized(userData) { userData.screens.values.sumOf { it.dismissCount } }

/**
 * The filter guarantees the !! below: only screens with a dismissal date reach maxByOrNull.
 */
internal fun getLastPresentationDismissed(userData: PLYUserData): PLYScreenEntity? = synchronized(userData) {
    userData.screens.values.filter { it.lastDismissDate != null }.maxByOrNull { it.lastDismissDate!! }
}

internal fun getLastPresentationDismissedAt(userData: PLYUserData): String? =
    getLastPresentationDismissed(userData)?.lastDismissDate

/**
 * Returns the winning placement's internalId, not the entity, or null when no placement is stored.
 */
internal fun getLastPlacementDisplayed(userData: PLYUserData): String? =
    synchronized(userData) { userData.placements.values.maxByOrNull { it.lastDisplayDate }?.internalId }

/**
 * Only placements with a convertedDate are ranked, which makes the !! hold.
 */
internal fun getLastPlacementConverted(userData: PLYUserData): String? = synchronized(userData) {
    userData.placements.values.filter { it.convertedDate != null }.maxByOrNull { it.convertedDate!! }?.internalId
}

/**
 * Each campaign getter copies into a new map under the lock, keyed like userData.campaigns, so the
 * result can be read after the lock is released.
 */
internal fun getCampaignsFirstDisplayDates(userData: PLYUserData): Map<String, String> =
    synchronized(userData) { userData.campaigns.mapValues { it.value.firstDisplayDate } }

internal fun getCampaignsLastDisplayDates(userData: PLYUserData): Map<String, String> =
    synchronized(userData) { userData.campaigns.mapValues { it.value.lastDisplayDate } }

internal fun getCampaignsLastDisplayedSessionNumbers(userData: PLYUserData): Map<String, Int> =
    synchronized(userData) { userData.campaigns.mapValues { it.value.lastDisplaySessionNumber } }

internal fun getCampaignsDisplayCounts(userData: PLYUserData): Map<String, Int> =
    synchronized(userData) { userData.campaigns.mapValues { it.value.displayCount } }
