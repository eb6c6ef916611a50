/*
 * Two enum groups of built-in attribute names joined under a sealed interface, so a `when` over a
 * BuiltInAttribute must cover both the Consent and the LegitimateInterest kinds. The extension at
 * the end encodes a set of data-processing purposes as a JSON array of their enum names, in the
 * set's iteration order.
 */
package io.fenteno.models.privacy

import io.fenteno.ext.PLYDataProcessingPurpose
import io.fenteno.network.PLYJsonProvider
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer

/**
 * A built-in attribute the SDK computes for targeting. Consent attributes are kept only while the
 * user consents to their processing; legitimate-interest ones need no consent.
 */
sealed interface BuiltInAttribute {

    /**
     * Attributes that count sessions, displays and dismissals by placement, presentation, screen
     * and campaign, and that describe expired subscriptions.
     */
    enum class Consent : BuiltInAttribute {
        LAST_APP_SESSION_AT,
        CURRENT_APP_SESSION_AT,
        CONSECUTIVE_DAYS_OPENED,
        USER_CUMULATED_REVENUES_IN_USD,
        DISMISS_COUNT_BY_PLACEMENT,
        PLACEMENT_LAST_DISPLAYED_AT,
        LAST_PLACEMENT_DISPLAYED,
        LAST_PLACEMENT_CONVERTED,
        DISPLAY_COUNT_BY_PLACEMENT,
        DISPLAY_COUNT_BY_SCREEN,
        LAST_PRESENTATION_DISPLAYED,
        LAST_PRESENTATION_CONVERTED,
        LAST_PRESENTATION_DISMISSED,
        LAST_PRESENTATION_DISPLAYED_AT,
        LAST_PRESENTATION_DISMISSED_AT,
        NUMBER_OF_PRESENTATIONS_DISPLAYED,
        NUMBER_OF_PRESENTATION_DISMISSED,
        SCREEN_LAST_DISPLAYED_AT,
        DISMISS_COUNT_BY_SCREEN,
        /**
         * The EXPIRED_SUBSCRIPTION_ attributes sit here, while the matching ACTIVE_SUBSCRIPTION_
         * ones are under LegitimateInterest.
         */
        EXPIRED_SUBSCRIPTION_CUMULATED_REVENUES_IN_USD,
        EXPIRED_SUBSCRIPTION_DURATION_IN_DAYS,
        EXPIRED_SUBSCRIPTION_DURATION_IN_WEEKS,
        EXPIRED_SUBSCRIPTION_DURATION_IN_MONTHS,
        EXPIRED_SUBSCRIPTION_EXPIRED_AT,
        EXPIRED_SUBSCRIPTION_PLAN,
        EXPIRED_SUBSCRIPTION_PROMOTIONAL_OFFER,
        EXPIRED_SUBSCRIPTION_OFFER_TYPE,
        EXPIRED_SUBSCRIPTION_STATUS,
        EXPIRED_SUBSCRIPTION_STARTED_AT,
        NUMBER_OF_CAMPAIGNS_DISPLAYED,
        CAMPAIGNS_FIRST_DISPLAYED_AT,
        CAMPAIGNS_LAST_DISPLAYED_AT,
        CAMPAIGNS_LAST_DISPLAY_SESSION_NUMBER,
    }

    /**
     * USER_CUMULATED_REVENUES_IN_USD is a Consent attribute, but
     * ACTIVE_SUBSCRIPTION_CUMULATED_REVENUES_IN_USD is here; moving a constant between the two
     * enums changes which kind it is.
     */
    enum class LegitimateInterest : BuiltInAttribute {
        NUMBER_OF_APP_SESSIONS,
        HAS_ACTIVE_SUBSCRIPTION,
        ACTIVE_SUBSCRIPTION_PLAN,
        ACTIVE_SUBSCRIPTION_PROMOTIONAL_OFFER,
        ACTIVE_SUBSCRIPTION_OFFER_TYPE,
        ACTIVE_SUBSCRIPTION_STATUS,
        ACTIVE_SUBSCRIPTION_STARTED_AT,
        ACTIVE_SUBSCRIPTION_NEXT_RENEWAL_AT,
        HAS_NON_CONSUMABLE,
        HAS_EXPIRED_SUBSCRIPTION,
        ACTIVE_SUBSCRIPTION_CUMULATED_REVENUES_IN_USD,
    }
}

/**
 * The purposes as a compact JSON array of their names, e.g. ["ANALYTICS","CAMPAIGNS"].
 */
internal fun Set<PLYDataProcessingPurpose>.toMinifiedJson(): String =
    PLYJsonProvider.json.encodeToString(ListSerializer(String.serializer()), map { it.name })
