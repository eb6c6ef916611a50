/*
 * Keeps per-user session, subscription and eligibility attributes in their own SharedPreferences
 * file, and merges them with display history from PLYUserDataStorage into one flat attribute map.
 * Every stored property reads straight from preferences on each access. Before each write it asks
 * PLYPrivacyManager whether its attribute is disabled; if so, it deletes the key, and later reads
 * fall back to the default. On construction, keys from an older preferences file are copied once,
 * and a completion flag prevents a second copy. The bulk update methods turn subscription lists
 * into the individual properties, toMap reads everything back for export, and the clear methods
 * remove groups of keys or consent-gated data.
 */
package io.fenteno.storage

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import io.fenteno.ext.DistributionType
import io.fenteno.managers.PLYManager
import io.fenteno.managers.PLYPrivacyManager
import io.fenteno.models.PLYSubscriptionData
import io.fenteno.models.privacy.BuiltInAttribute
import io.fenteno.storage.userData.PLYUserDataStorage
import io.fenteno.storage.userData.getCampaignsDisplayCounts
import io.fenteno.storage.userData.getCampaignsFirstDisplayDates
import io.fenteno.storage.userData.getCampaignsLastDisplayDates
import io.fenteno.storage.userData.getCampaignsLastDisplayedSessionNumbers
import io.fenteno.storage.userData.getLastPlacementConverted
import io.fenteno.storage.userData.getLastPlacementDisplayed
import io.fenteno.storage.userData.getLastPresentationConverted
import io.fenteno.storage.userData.getLastPresentationDismissed
import io.fenteno.storage.userData.getLastPresentationDismissedAt
import io.fenteno.storage.userData.getLastPresentationDisplayed
import io.fenteno.storage.userData.getLastPresentationDisplayedAt
import io.fenteno.storage.userData.getNumberOfPresentationsDismissed
import io.fenteno.storage.userData.getNumberOfPresentationsDisplayed

/**
 * The Context is nullable. When it is null, every preference read returns the property's default
 * and every write or clear is skipped, while the userData-backed values are still read from
 * PLYUserDataStorage. The privacy manager is asked on every setter call rather than once, so a
 * consent change takes effect on the next write.
 */
internal class PLYSessionStorage(
    private val context: Context?,
    private val privacyManager: PLYPrivacyManager
) {

    /**
     * The getter calls getPreferences() on every access, so it reflects what is in the preferences
     * file or pending in memory rather than a cached copy; with no context it reads 0.
     */
    var numberOfAppSessions: Int = 0
        get() = getPreferences()?.getInt(KEY_NUMBER_OF_APP_SESSIONS, 0) ?: 0
        set(value) {
            // This one is gated by a LegitimateInterest attribute, unlike the session timestamps
            // below, so clearForPrivacy, which handles only Consent entries, never resets it. A
            // disabled attribute removes the key, after which the getter returns 0.
            if (privacyManager.isAttributeDisabled(BuiltInAttribute.LegitimateInterest.NUMBER_OF_APP_SESSIONS)) {
                field = 0
                getPreferences()?.edit { remove(KEY_NUMBER_OF_APP_SESSIONS) }
                return
            }
            getPreferences()?.edit { putInt(KEY_NUMBER_OF_APP_SESSIONS, value) }
            field = value
        }

    /**
     * When the Consent attribute is disabled the key is removed instead of written, so a later
     * read returns null even if a non-null value was passed in.
     */
    var lastAppSessionAt: String? = null
        get() = getPreferences()?.getString(KEY_LAST_APP_SESSION_AT, null)
        set(value) {
            if (privacyManager.isAttributeDisabled(BuiltInAttribute.Consent.LAST_APP_SESSION_AT)) {
                field = null
                getPreferences()?.edit { remove(KEY_LAST_APP_SESSION_AT) }
                return
            }
            getPreferences()?.edit { putString(KEY_LAST_APP_SESSION_AT, value) }
            field = value
        }

    /**
     * Follows the same write-or-remove rule as lastAppSessionAt under its own Consent attribute;
     * clearForPrivacy clears it by assigning null, and it is not part of toMap's output.
     */
    var currentSessionAt: String? = null
        get() = getPreferences()?.getString(KEY_CURRENT_APP_SESSION_AT, null)
        set(value) {
            if (privacyManager.isAttributeDisabled(BuiltInAttribute.Consent.CURRENT_APP_SESSION_AT)) {
                field = null
                getPreferences()?.edit { remove(KEY_CURRENT_APP_SESSION_AT) }
                return
            }
            getPreferences()?.edit { putString(KEY_CURRENT_APP_SESSION_AT, value) }
            field = value
        }

    /**
     * Defaults to 1 rather than 0, both when the key is missing and after the disabled-attribute
     * path removes it, so a user with no stored streak or with revoked consent reads as one day.
     * clearForPrivacy resets it by assigning 1.
     */
    var consecutiveDaysOpened: Int = 1
        get() = getPreferences()?.getInt(KEY_CONSECUTIVE_DAYS_OPENED, 1) ?: 1
        set(value) {
            if (privacyManager.isAttributeDisabled(BuiltInAttribute.Consent.CONSECUTIVE_DAYS_OPENED)) {
                field = 1
                getPreferences()?.edit { remove(KEY_CONSECUTIVE_DAYS_OPENED) }
                return
            }
            getPreferences()?.edit { putInt(KEY_CONSECUTIVE_DAYS_OPENED, value) }
            field = value
        }

    /**
     * Within this class, only updateActiveSubscriptions writes it, and only true, when a
     * subscription passes its filter. Once set, it stays until clearSubscriptionsStorage or
     * clearAll removes the key, or a disabled attribute deletes it on the next write.
     */
    var hasActiveSubscription: Boolean = false
        get() = getPreferences()?.getBoolean(KEY_HAS_ACTIVE_SUBSCRIPTION, false) ?: false
        set(value) {
            if (privacyManager.isAttributeDisabled(BuiltInAttribute.LegitimateInterest.HAS_ACTIVE_SUBSCRIPTION)) {
                field = false
                getPreferences()?.edit { remove(KEY_HAS_ACTIVE_SUBSCRIPTION) }
                return
            }
            getPreferences()?.edit { putBoolean(KEY_HAS_ACTIVE_SUBSCRIPTION, value) }
            field = value
        }

    /**
     * The active-subscription detail fields from here through activeSubscriptionNextRenewalAt are
     * all LegitimateInterest-gated and are filled together from the first filtered subscription in
     * updateActiveSubscriptions.
     */
    var activeSubscriptionPlan: String? = null
        get() = getPreferences()?.getString(KEY_ACTIVE_SUBSCRIPTION_PLAN, null)
        set(value) {
            if (privacyManager.isAttributeDisabled(BuiltInAttribute.LegitimateInterest.ACTIVE_SUBSCRIPTION_PLAN)) {
                field = null
                getPreferences()?.edit { remove(KEY_ACTIVE_SUBSCRIPTION_PLAN) }
                return
            }
            getPreferences()?.edit { putString(KEY_ACTIVE_SUBSCRIPTION_PLAN, value) }
            field = value
        }

    /**
     * Holds the public id of the matched promotional offer under a key string ending in
     * promotional_offer; toMap exports it under that same key.
     */
    var activeSubscriptionOffer: String? = null
        get() = getPreferences()?.getString(KEY_ACTIVE_SUBSCRIPTION_OFFER, null)
        set(value) {
            if (privacyManager.isAttributeDisabled(BuiltInAttribute.LegitimateInterest.ACTIVE_SUBSCRIPTION_PROMOTIONAL_OFFER)) {
                field = null
                getPreferences()?.edit { remove(KEY_ACTIVE_SUBSCRIPTION_OFFER) }
                return
            }
            getPreferences()?.edit { putString(KEY_ACTIVE_SUBSCRIPTION_OFFER, value) }
            field = value
        }

    /**
     * Stores the name of the purchase's offer type enum, or null when the purchase has none;
     * storing null clears any earlier value.
     */
    var activeSubscriptionOfferType: String? = null
        get() = getPreferences()?.getString(KEY_ACTIVE_SUBSCRIPTION_OFFER_TYPE, null)
        set(value) {
            if (privacyManager.isAttributeDisabled(BuiltInAttribute.LegitimateInterest.ACTIVE_SUBSCRIPTION_OFFER_TYPE)) {
                field = null
                getPreferences()?.edit { remove(KEY_ACTIVE_SUBSCRIPTION_OFFER_TYPE) }
                return
            }
            getPreferences()?.edit { putString(KEY_ACTIVE_SUBSCRIPTION_OFFER_TYPE, value) }
            field = value
        }

    /**
     * Stores the name of the subscription status enum from the purchase data, so the exported
     * value is that enum constant's name as a String.
     */
    var activeSubscriptionStatus: String? = null
        get() = getPreferences()?.getString(KEY_ACTIVE_SUBSCRIPTION_STATUS, null)
        set(value) {
            if (privacyManager.isAttributeDisabled(BuiltInAttribute.LegitimateInterest.ACTIVE_SUBSCRIPTION_STATUS)) {
                field = null
                getPreferences()?.edit { remove(KEY_ACTIVE_SUBSCRIPTION_STATUS) }
                return
            }
            getPreferences()?.edit { putString(KEY_ACTIVE_SUBSCRIPTION_STATUS, value) }
            field = value
        }

    /**
     * Stores originalPurchasedAt as given, so its format is whatever the subscription data
     * supplies; no parsing or validation happens here.
     */
    var activeSubscriptionStartedAt: String? = null
        get() = getPreferences()?.getString(KEY_ACTIVE_SUBSCRIPTION_STARTED_AT, null)
        set(value) {
            if (privacyManager.isAttributeDisabled(BuiltInAttribute.LegitimateInterest.ACTIVE_SUBSCRIPTION_STARTED_AT)) {
                field = null
                getPreferences()?.edit { remove(KEY_ACTIVE_SUBSCRIPTION_STARTED_AT) }
                return
            }
            getPreferences()?.edit { putString(KEY_ACTIVE_SUBSCRIPTION_STARTED_AT, value) }
            field = value
        }

    /**
     * Filled from nextRenewalAt of the same first subscription as the other active fields, so all
     * active details describe a single purchase.
     */
    var activeSubscriptionNextRenewalAt: String? = null
        get() = getPreferences()?.getString(KEY_ACTIVE_SUBSCRIPTION_NEXT_RENEWAL_AT, null)
        set(value) {
            if (privacyManager.isAttributeDisabled(BuiltInAttribute.LegitimateInterest.ACTIVE_SUBSCRIPTION_NEXT_RENEWAL_AT)) {
                field = null
                getPreferences()?.edit { remove(KEY_ACTIVE_SUBSCRIPTION_NEXT_RENEWAL_AT) }
                return
            }
            getPreferences()?.edit { putString(KEY_ACTIVE_SUBSCRIPTION_NEXT_RENEWAL_AT, value) }
            field = value
        }

    /**
     * Neither update method in this class writes it, and it is removed by clearEligibilityStorage
     * rather than by clearSubscriptionsStorage.
     */
    var hasNonConsumable: Boolean = false
        get() = getPreferences()?.getBoolean(KEY_HAS_NON_CONSUMABLE, false) ?: false
        set(value) {
            if (privacyManager.isAttributeDisabled(BuiltInAttribute.LegitimateInterest.HAS_NON_CONSUMABLE)) {
                field = false
                getPreferences()?.edit { remove(KEY_HAS_NON_CONSUMABLE) }
                return
            }
            getPreferences()?.edit { putBoolean(KEY_HAS_NON_CONSUMABLE, value) }
            field = value
        }

    /**
     * hasExpiredSubscriptionsAlreadySet reports whether this key exists, not its value, so writing
     * false still counts as set. A disabled attribute removes the key, which makes that check
     * return false.
     */
    var hasExpiredSubscription: Boolean = false
        get() = getPreferences()?.getBoolean(KEY_HAS_EXPIRED_SUBSCRIPTION, false) ?: false
        set(value) {
            if (privacyManager.isAttributeDisabled(BuiltInAttribute.LegitimateInterest.HAS_EXPIRED_SUBSCRIPTION)) {
                field = false
                getPreferences()?.edit { remove(KEY_HAS_EXPIRED_SUBSCRIPTION) }
                return
            }
            getPreferences()?.edit { putBoolean(KEY_HAS_EXPIRED_SUBSCRIPTION, value) }
            field = value
        }

    /**
     * The expired-subscription fields from here down to the duration counters are Consent-gated,
     * unlike the active ones, and clearForPrivacy has a branch for each of them.
     */
    var expiredSubscriptionPlan: String? = null
        get() = getPreferences()?.getString(KEY_EXPIRED_SUBSCRIPTION_PLAN, null)
        set(value) {
            if (privacyManager.isAttributeDisabled(BuiltInAttribute.Consent.EXPIRED_SUBSCRIPTION_PLAN)) {
                field = null
                getPreferences()?.edit { remove(KEY_EXPIRED_SUBSCRIPTION_PLAN) }
                return
            }
            getPreferences()?.edit { putString(KEY_EXPIRED_SUBSCRIPTION_PLAN, value) }
            field = value
        }

    /**
     * Its key constant is the promotional_offer one, and toMap, clearSubscriptionsStorage and this
     * property all share it.
     */
    var expiredSubscriptionOffer: String? = null
        get() = getPreferences()?.getString(KEY_EXPIRED_SUBSCRIPTION_PROMOTIONAL_OFFER, null)
        set(value) {
            if (privacyManager.isAttributeDisabled(BuiltInAttribute.Consent.EXPIRED_SUBSCRIPTION_PROMOTIONAL_OFFER)) {
                field = null
                getPreferences()?.edit { remove(KEY_EXPIRED_SUBSCRIPTION_PROMOTIONAL_OFFER) }
                return
            }
            getPreferences()?.edit { putString(KEY_EXPIRED_SUBSCRIPTION_PROMOTIONAL_OFFER, value) }
            field = value
        }

    var expiredSubscriptionOfferType: String? = null
        get() = getPreferences()?.getString(KEY_EXPIRED_SUBSCRIPTION_OFFER_TYPE, null)
        set(value) {
            if (privacyManager.isAttributeDisabled(BuiltInAttribute.Consent.EXPIRED_SUBSCRIPTION_OFFER_TYPE)) {
                field = null
                getPreferences()?.edit { remove(KEY_EXPIRED_SUBSCRIPTION_OFFER_TYPE) }
                return
            }
            getPreferences()?.edit { putString(KEY_EXPIRED_SUBSCRIPTION_OFFER_TYPE, value) }
            field = value
        }

    /**
     * Like the active status, it holds an enum name String written by updateExpiredSubscriptions
     * from the first matching expired subscription.
     */
    var expiredSubscriptionStatus: String? = null
        get() = getPreferences()?.getString(KEY_EXPIRED_SUBSCRIPTION_STATUS, null)
        set(value) {
            if (privacyManager.isAttributeDisabled(BuiltInAttribute.Consent.EXPIRED_SUBSCRIPTION_STATUS)) {
                field = null
                getPreferences()?.edit { remove(KEY_EXPIRED_SUBSCRIPTION_STATUS) }
                return
            }
            getPreferences()?.edit { putString(KEY_EXPIRED_SUBSCRIPTION_STATUS, value) }
            field = value
        }

    var expiredSubscriptionStartedAt: String? = null
        get() = getPreferences()?.getString(KEY_EXPIRED_SUBSCRIPTION_STARTED_AT, null)
        set(value) {
            if (privacyManager.isAttributeDisabled(BuiltInAttribute.Consent.EXPIRED_SUBSCRIPTION_STARTED_AT)) {
                field = null
                getPreferences()?.edit { remove(KEY_EXPIRED_SUBSCRIPTION_STARTED_AT) }
                return
            }
            getPreferences()?.edit { putString(KEY_EXPIRED_SUBSCRIPTION_STARTED_AT, value) }
            field = value
        }

    /**
     * updateExpiredSubscriptions fills it from the subscription's cancelledAt value, so it records
     * that time under the expired_at key.
     */
    var expiredSubscriptionExpiredAt: String? = null
        get() = getPreferences()?.getString(KEY_EXPIRED_SUBSCRIPTION_EXPIRED_AT, null)
        set(value) {
            if (privacyManager.isAttributeDisabled(BuiltInAttribute.Consent.EXPIRED_SUBSCRIPTION_EXPIRED_AT)) {
                field = null
                getPreferences()?.edit { remove(KEY_EXPIRED_SUBSCRIPTION_EXPIRED_AT) }
                return
            }
            getPreferences()?.edit { putString(KEY_EXPIRED_SUBSCRIPTION_EXPIRED_AT, value) }
            field = value
        }

    /**
     * The three duration counters are copied separately from the subscription data rather than
     * derived from one another; each reads 0 when its key is missing or its attribute is disabled.
     */
    var expiredSubscriptionDurationInDays: Int = 0
        get() = getPreferences()?.getInt(KEY_EXPIRED_SUBSCRIPTION_DURATION_IN_DAYS, 0) ?: 0
        set(value) {
            if (privacyManager.isAttributeDisabled(BuiltInAttribute.Consent.EXPIRED_SUBSCRIPTION_DURATION_IN_DAYS)) {
                field = 0
                getPreferences()?.edit { remove(KEY_EXPIRED_SUBSCRIPTION_DURATION_IN_DAYS) }
                return
            }
            getPreferences()?.edit { putInt(KEY_EXPIRED_SUBSCRIPTION_DURATION_IN_DAYS, value) }
            field = value
        }

    var expiredSubscriptionDurationInWeeks: Int = 0
        get() = getPreferences()?.getInt(KEY_EXPIRED_SUBSCRIPTION_DURATION_IN_WEEKS, 0) ?: 0
        set(value) {
            if (privacyManager.isAttributeDisabled(BuiltInAttribute.Consent.EXPIRED_SUBSCRIPTION_DURATION_IN_WEEKS)) {
                field = 0
                getPreferences()?.edit { remove(KEY_EXPIRED_SUBSCRIPTION_DURATION_IN_WEEKS) }
                return
            }
            getPreferences()?.edit { putInt(KEY_EXPIRED_SUBSCRIPTION_DURATION_IN_WEEKS, value) }
            field = value
        }

    var expiredSubscriptionDurationInMonths: Int = 0
        get() = getPreferences()?.getInt(KEY_EXPIRED_SUBSCRIPTION_DURATION_IN_MONTHS, 0) ?: 0
        set(value) {
            if (privacyManager.isAttributeDisabled(BuiltInAttribute.Consent.EXPIRED_SUBSCRIPTION_DURATION_IN_MONTHS)) {
                field = 0
                getPreferences()?.edit { remove(KEY_EXPIRED_SUBSCRIPTION_DURATION_IN_MONTHS) }
                return
            }
            getPreferences()?.edit { putInt(KEY_EXPIRED_SUBSCRIPTION_DURATION_IN_MONTHS, value) }
            field = value
        }

    /**
     * SharedPreferences stores this as a Float, so the sum computed in updateActiveSubscriptions
     * is narrowed with toFloat before it is stored.
     */
    var activeSubscriptionCumulatedRevenuesInUSD: Float = 0f
        get() = getPreferences()?.getFloat(KEY_ACTIVE_SUBSCRIPTION_CUMULATED_REVENUES_IN_USD, 0f) ?: 0f
        set(value) {
            if (privacyManager.isAttributeDisabled(BuiltInAttribute.LegitimateInterest.ACTIVE_SUBSCRIPTION_CUMULATED_REVENUES_IN_USD)) {
                field = 0f
                getPreferences()?.edit { remove(KEY_ACTIVE_SUBSCRIPTION_CUMULATED_REVENUES_IN_USD) }
                return
            }
            getPreferences()?.edit { putFloat(KEY_ACTIVE_SUBSCRIPTION_CUMULATED_REVENUES_IN_USD, value) }
            field = value
        }

    /**
     * This total is Consent-gated while the active total is LegitimateInterest-gated, so the two
     * revenue totals can be removed independently.
     */
    var expiredSubscriptionCumulatedRevenuesInUSD: Float = 0f
        get() = getPreferences()?.getFloat(KEY_EXPIRED_SUBSCRIPTION_CUMULATED_REVENUES_IN_USD, 0f) ?: 0f
        set(value) {
            if (privacyManager.isAttributeDisabled(BuiltInAttribute.Consent.EXPIRED_SUBSCRIPTION_CUMULATED_REVENUES_IN_USD)) {
                field = 0f
                getPreferences()?.edit { remove(KEY_EXPIRED_SUBSCRIPTION_CUMULATED_REVENUES_IN_USD) }
                return
            }
            getPreferences()?.edit { putFloat(KEY_EXPIRED_SUBSCRIPTION_CUMULATED_REVENUES_IN_USD, value) }
            field = value
        }

    /**
     * Both update methods recompute this as the active total plus the expired total, reading each
     * back from preferences, so a removed total adds 0. Example: active 12.5 and expired 7.5 give
     * 20.0; with the expired attribute disabled, the result is 12.5.
     */
    var userCumulatedRevenuesInUSD: Float = 0f
        get() = getPreferences()?.getFloat(KEY_USER_CUMULATED_REVENUES_IN_USD, 0f) ?: 0f
        set(value) {
            if (privacyManager.isAttributeDisabled(BuiltInAttribute.Consent.USER_CUMULATED_REVENUES_IN_USD)) {
                field = 0f
                getPreferences()?.edit { remove(KEY_USER_CUMULATED_REVENUES_IN_USD) }
                return
            }
            getPreferences()?.edit { putFloat(KEY_USER_CUMULATED_REVENUES_IN_USD, value) }
            field = value
        }

    /**
     * Stored as a string set, so duplicates collapse and order is not kept: writing ["a", "b",
     * "a"] reads back as two entries in whatever order the set returns. No privacy check applies
     * to it.
     */
    var offerEligiblePlans: List<String> = emptyList()
        get() = getPreferences()?.getStringSet(KEY_OFFER_ELIGIBLE_PLANS_IDS, emptySet())?.toList() ?: emptyList()
        set(value) {
            getPreferences()?.edit { putStringSet(KEY_OFFER_ELIGIBLE_PLANS_IDS, value.toSet()) }
            field = value
        }

    /**
     * Uses the same set-based storage as offerEligiblePlans; clearEligibilityStorage removes both.
     */
    var offerEligibleProducts: List<String> = emptyList()
        get() = getPreferences()?.getStringSet(KEY_OFFER_ELIGIBLE_PRODUCTS_IDS, emptySet())?.toList() ?: emptyList()
        set(value) {
            getPreferences()?.edit { putStringSet(KEY_OFFER_ELIGIBLE_PRODUCTS_IDS, value.toSet()) }
            field = value
        }

    /**
     * It is not privacy-gated and not touched by clearForPrivacy; clearAll removes it like any
     * other key.
     */
    var debugModeEnabled: Boolean = false
        get() = getPreferences()?.getBoolean(KEY_DEBUG_MODE_ENABLED, false) ?: false
        set(value) {
            getPreferences()?.edit { putBoolean(KEY_DEBUG_MODE_ENABLED, value) }
            field = value
        }

    // Migration from old SharedPreferences
    private val oldPreferences: SharedPreferences by lazy {
        // Only migratePreferences reads oldPreferences, and it returns first when getPreferences()
        // is null, that is, when context is null, so the !! is reached only with a real context.
        // lazy keeps the old file from being opened when no migration is needed.
        context!!.getSharedPreferences(OLD_PREFERENCES_NAME, Context.MODE_PRIVATE)
    }

    /**
     * Kotlin runs property initializers and init blocks in source order, so oldPreferences must
     * stay declared above this block; otherwise its lazy delegate would not exist yet when
     * migratePreferences reads it.
     */
    init {
        // The != true comparison also covers a null context: the call chain yields null, so
        // migratePreferences is called and returns at once. With a real context, the flag limits
        // the copy to one run per preferences file.
        if (getPreferences()?.getBoolean(MIGRATION_COMPLETED_KEY, false) != true) {
            migratePreferences()
        }
    }

    /**
     * Looks the file up by name on every call instead of caching it; Context returns the same
     * SharedPreferences instance for the same name, so every call reaches the same object.
     */
    private fun getPreferences(): SharedPreferences? {
        return context?.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
    }

    /**
     * Copies every entry of the old file into the new one inside a single editor, so the copied
     * keys and the completion flag are applied together.
     */
    private fun migratePreferences() {
        val prefs = getPreferences() ?: return
        prefs.edit {
            // Old keys keep their names and overwrite any same-named key already in the new file;
            // the old file itself is never modified.
            for ((key, value) in oldPreferences.all) {
                // Only String, Int, Boolean, Float and Long values match; any other stored type,
                // such as a string set, falls through the when and is not copied.
                when (value) {
                    is String -> putString(key, value)
                    is Int -> putInt(key, value)
                    is Boolean -> putBoolean(key, value)
                    is Float -> putFloat(key, value)
                    is Long -> putLong(key, value)
                }
            }
            // Written last in the same edit block, so apply saves it together with the copied keys
            // and init skips migration on later constructions.
            putBoolean(MIGRATION_COMPLETED_KEY, true)
        }
    }

    // ==== Presentations (merged: sessions prefs + userData) ====

    private val numberOfPresentationsDisplayed: Int
        get() {
            // Merges two sources by addition: a count kept in preferences plus the count derived
            // from userData. Example: 3 stored here and 5 in userData are exported as 8.
            val sessionsCount = getPreferences()?.getInt(KEY_NUMBER_OF_PRESENTATIONS_DISPLAYED, 0) ?: 0
            val userDataCount = getNumberOfPresentationsDisplayed(PLYUserDataStorage.userData)
            return sessionsCount + userDataCount
        }

    private val lastPresentationDisplayed: String?
        get() {
            // Prefers the internalId from userData and falls back to the preferences value only
            // when userData has no last presentation or its id is null.
            val userDataId = getLastPresentationDisplayed(PLYUserDataStorage.userData)?.internalId
            return userDataId ?: getPreferences()?.getString(KEY_LAST_PRESENTATION_DISPLAYED, null)
        }

    private val lastPresentationDisplayedAt: String?
        get() {
            // Unlike the id lookups, the userData helper here returns the timestamp String
            // directly, and preferences are read only when it is null.
            return getLastPresentationDisplayedAt(PLYUserDataStorage.userData)
                ?: getPreferences()?.getString(KEY_LAST_PRESENTATION_DISPLAYED_AT, null)
        }

    private val lastPresentationConverted: String?
        get() {
            val userDataId = getLastPresentationConverted(PLYUserDataStorage.userData)?.internalId
            return userDataId ?: getPreferences()?.getString(KEY_LAST_PRESENTATION_CONVERTED, null)
        }

    private val numberOfPresentationsDismissed: Int
        get() {
            // Uses the same additive merge as numberOfPresentationsDisplayed, with the
            // dismissed-count key from preferences.
            val sessionsCount = getPreferences()?.getInt(KEY_NUMBER_OF_PRESENTATIONS_DISMISSED, 0) ?: 0
            val userDataCount = getNumberOfPresentationsDismissed(PLYUserDataStorage.userData)
            return sessionsCount + userDataCount
        }

    private val lastPresentationDismissed: String?
        get() {
            // Same precedence as lastPresentationDisplayed: the userData internalId wins, and the
            // stored preference string is used only when it is null.
            val userDataId = getLastPresentationDismissed(PLYUserDataStorage.userData)?.internalId
            return userDataId ?: getPreferences()?.getString(KEY_LAST_PRESENTATION_DISMISSED, null)
        }

    private val lastPresentationDismissedAt: String?
        get() {
            return getLastPresentationDismissedAt(PLYUserDataStorage.userData)
                ?: getPreferences()?.getString(KEY_LAST_PRESENTATION_DISMISSED_AT, null)
        }

    // ==== Placements (merged: sessions prefs + userData) ====

    private val lastPlacementDisplayed: String?
        get() {
            // The userData helper returns the placement value itself as a String?, so no
            // internalId is taken here before the preferences fallback.
            return getLastPlacementDisplayed(PLYUserDataStorage.userData)
                ?: getPreferences()?.getString(KEY_LAST_PLACEMENT_DISPLAYED, null)
        }

    private val lastPlacementConverted: String?
        get() {
            return getLastPlacementConverted(PLYUserDataStorage.userData)
                ?: getPreferences()?.getString(KEY_LAST_PLACEMENT_CONVERTED, null)
        }

    /**
     * The campaign maps have no preferences fallback, so toMap exports exactly what the userData
     * helpers return.
     */
    private val campaignsFirstDisplayedAt: Map<String, String>
        get() = getCampaignsFirstDisplayDates(PLYUserDataStorage.userData)

    private val campaignsLastDisplayedAt: Map<String, String>
        get() = getCampaignsLastDisplayDates(PLYUserDataStorage.userData)

    private val campaignsLastDisplayedSessionNumber: Map<String, Int>
        get() = getCampaignsLastDisplayedSessionNumbers(PLYUserDataStorage.userData)

    private val campaignsDisplayCounts: Map<String, Int>
        get() = getCampaignsDisplayCounts(PLYUserDataStorage.userData)

    // ==== Screens & Placements data ====

    private val screensDisplayNumber: Map<String, Int>
        get() {
            // mapValues keeps the screens map's keys and replaces each entry with its display
            // count, which gives one number per screen key.
            return PLYUserDataStorage.userData.screens.mapValues { it.value.displayCount }
        }

    private val screensDismissedNumber: Map<String, Int>
        get() {
            // Built from the same screens map as the display counts, projected to each entry's
            // dismiss count.
            return PLYUserDataStorage.userData.screens.mapValues { it.value.dismissCount }
        }

    private val screensLastDisplayedAt: Map<String, String>
        get() {
            // Maps each screen key to its lastDisplayDate String, taken as stored in userData.
            return PLYUserDataStorage.userData.screens.mapValues { it.value.lastDisplayDate }
        }

    private val placementsLastDisplayedAt: Map<String, String>
        get() {
            // The placement maps mirror the screen maps, drawn from userData.placements instead of
            // screens.
            return PLYUserDataStorage.userData.placements.mapValues { it.value.lastDisplayDate }
        }

    private val placementsDisplayNumber: Map<String, Int>
        get() {
            return PLYUserDataStorage.userData.placements.mapValues { it.value.displayCount }
        }

    private val placementsDismissedNumber: Map<String, Int>
        get() {
            return PLYUserDataStorage.userData.placements.mapValues { it.value.dismissCount }
        }

    /**
     * associate keeps the last pair when two entries share an internalId, so for a duplicated id
     * only the variant met later in iteration is exported.
     */
    private val abTests: Map<String, String>
        get() = PLYUserDataStorage.userData.abTests.values.associate { ab ->
            ab.internalId to ab.internalVariantId
        }

    /**
     * Picks the entry with the greatest date; maxByOrNull returns null for an empty collection, in
     * which case toMap exports no latest test key.
     */
    val latestABTest: String?
        get() = PLYUserDataStorage.userData.abTests.values.maxByOrNull { it.date }?.internalId

    /**
     * Runs the same maxByOrNull scan a second time, so it matches the entry chosen by latestABTest
     * as long as the collection does not change between the two reads.
     */
    val latestABTestVariant: String?
        get() = PLYUserDataStorage.userData.abTests.values.maxByOrNull { it.date }?.internalVariantId

    // ==== Bulk update methods ====

    fun updateActiveSubscriptions(activeSubscriptions: List<PLYSubscriptionData>) {
        // Only renewing and non-renewing subscription plans count; entries with any other
        // distribution type are ignored for both the detail fields and the revenue sum.
        val subs = activeSubscriptions.filter { data ->
            data.plan.type == DistributionType.RENEWING_SUBSCRIPTION
                    || data.plan.type == DistributionType.NON_RENEWING_SUBSCRIPTION
        }
        // The details come only from the first matching entry. If nothing matches, the seven
        // detail keys keep their previous values, while the revenue total below is still
        // rewritten.
        subs.firstOrNull()?.let { data ->
            hasActiveSubscription = true
            activeSubscriptionPlan = data.plan.publicId
            // Finds the plan's promo offer whose storeOfferId equals the purchase's
            // offerIdentifier and stores its publicId. When no offer matches, null is written,
            // which clears any earlier offer.
            activeSubscriptionOffer = data.plan.promoOffers.firstOrNull {
                it.storeOfferId == data.data.offerIdentifier
            }?.publicId
            activeSubscriptionOfferType = data.data.offerType?.name
            activeSubscriptionStatus = data.data.subscriptionStatus?.name
            activeSubscriptionStartedAt = data.data.originalPurchasedAt
            activeSubscriptionNextRenewalAt = data.data.nextRenewalAt
        }
        // Sums over all filtered subscriptions, not just the first, and an empty list stores 0.
        // Example: two subscriptions with 9.99 and 4.99 store 14.98.
        activeSubscriptionCumulatedRevenuesInUSD = subs.sumOf { it.data.cumulatedRevenuesInUSD }.toFloat()
        // Reads the active total back through its getter instead of reusing the sum just computed,
        // so if that attribute is disabled the key was removed and 0 is added.
        userCumulatedRevenuesInUSD = activeSubscriptionCumulatedRevenuesInUSD +
            expiredSubscriptionCumulatedRevenuesInUSD
    }

    /**
     * Mirrors updateActiveSubscriptions for expired entries, but fills the Consent-gated expired
     * fields and also copies the three duration counters.
     */
    fun updateExpiredSubscriptions(expiredSubscriptions: List<PLYSubscriptionData>) {
        val subs = expiredSubscriptions.filter { data ->
            data.plan.type == DistributionType.RENEWING_SUBSCRIPTION
                    || data.plan.type == DistributionType.NON_RENEWING_SUBSCRIPTION
        }
        // With no matching subscription, the expired detail keys keep their earlier values;
        // hasExpiredSubscription is not written by this method.
        subs.firstOrNull()?.let { data ->
            expiredSubscriptionPlan = data.plan.publicId
            expiredSubscriptionOffer = data.plan.promoOffers.firstOrNull {
                it.storeOfferId == data.data.offerIdentifier
            }?.publicId
            expiredSubscriptionOfferType = data.data.offerType?.name
            expiredSubscriptionStatus = data.data.subscriptionStatus?.name
            expiredSubscriptionStartedAt = data.data.originalPurchasedAt
            expiredSubscriptionExpiredAt = data.data.cancelledAt
            expiredSubscriptionDurationInDays = data.data.subscriptionDurationInDays
            expiredSubscriptionDurationInWeeks = data.data.subscriptionDurationInWeeks
            expiredSubscriptionDurationInMonths = data.data.subscriptionDurationInMonths
        }
        // An empty filtered list writes 0 here, and the user total is then recomputed from the
        // stored active total alone.
        expiredSubscriptionCumulatedRevenuesInUSD = subs.sumOf { it.data.cumulatedRevenuesInUSD }.toFloat()
        userCumulatedRevenuesInUSD = activeSubscriptionCumulatedRevenuesInUSD +
            expiredSubscriptionCumulatedRevenuesInUSD
    }

    // ==== toMap ====

    fun toMap(): Map<String, Any> {
        // Builds a fresh map on each call. Nullable values are added only when non-null, so a
        // missing key means no value, while non-null defaults such as 0, 1 or false are always
        // present.
        return buildMap {
            // The install date comes from PLYManager.storage, not from this file's preferences,
            // even though clearAll keeps a key with the same name here.
            PLYManager.storage.appInstalledAt?.let { put(KEY_APP_INSTALLED_AT, it) }
            lastAppSessionAt?.let { put(KEY_LAST_APP_SESSION_AT, it) }
            put(KEY_NUMBER_OF_APP_SESSIONS, numberOfAppSessions)
            put(KEY_CONSECUTIVE_DAYS_OPENED, consecutiveDaysOpened)

            put(KEY_DEBUG_MODE_ENABLED, debugModeEnabled)

            // Screen and placement counts are inserted as nested Map values, so readers of the
            // result get maps inside the map under these keys.
            put(KEY_DISPLAY_COUNT_BY_SCREEN, screensDisplayNumber)
            put(KEY_DISMISS_COUNT_BY_SCREEN, screensDismissedNumber)
            put(KEY_SCREENS_LAST_DISPLAYED_AT, screensLastDisplayedAt)
            // The presentation counters are the merged sums from preferences and userData, so they
            // can exceed what either source holds alone.
            put(KEY_NUMBER_OF_PRESENTATIONS_DISPLAYED, numberOfPresentationsDisplayed)
            lastPresentationDisplayed?.let { put(KEY_LAST_PRESENTATION_DISPLAYED, it) }
            lastPresentationDisplayedAt?.let { put(KEY_LAST_PRESENTATION_DISPLAYED_AT, it) }
            put(KEY_NUMBER_OF_PRESENTATIONS_DISMISSED, numberOfPresentationsDismissed)
            lastPresentationDismissed?.let { put(KEY_LAST_PRESENTATION_DISMISSED, it) }
            lastPresentationDismissedAt?.let { put(KEY_LAST_PRESENTATION_DISMISSED_AT, it) }
            lastPresentationConverted?.let { put(KEY_LAST_PRESENTATION_CONVERTED, it) }

            put(KEY_DISPLAY_COUNT_BY_PLACEMENT, placementsDisplayNumber)
            put(KEY_DISMISS_COUNT_BY_PLACEMENT, placementsDismissedNumber)
            put(KEY_PLACEMENTS_LAST_DISPLAYED_AT, placementsLastDisplayedAt)
            lastPlacementDisplayed?.let { put(KEY_LAST_PLACEMENT_DISPLAYED, it) }
            lastPlacementConverted?.let { put(KEY_LAST_PLACEMENT_CONVERTED, it) }

            // The full test-to-variant map is exported alongside the single most recent test
            // picked by date.
            put(KEY_AB_TESTS, abTests)
            latestABTest?.let { put(KEY_LATEST_AB_TEST, it) }
            latestABTestVariant?.let { put(KEY_LATEST_AB_TEST_VARIANT, it) }

            // The four campaign maps are nested per campaign, like the screen and placement maps.
            put(KEY_NUMBER_OF_CAMPAIGNS_DISPLAYED, campaignsDisplayCounts)
            put(KEY_CAMPAIGNS_FIRST_DISPLAYED_AT, campaignsFirstDisplayedAt)
            put(KEY_CAMPAIGNS_LAST_DISPLAYED_AT, campaignsLastDisplayedAt)
            put(KEY_CAMPAIGNS_LAST_DISPLAY_SESSION_NUMBER, campaignsLastDisplayedSessionNumber)

            // Active-subscription values follow, each read back through its getter, so any key
            // removed by a disabled attribute appears as absent or as its default.
            put(KEY_HAS_ACTIVE_SUBSCRIPTION, hasActiveSubscription)
            activeSubscriptionPlan?.let { put(KEY_ACTIVE_SUBSCRIPTION_PLAN, it) }
            activeSubscriptionOffer?.let { put(KEY_ACTIVE_SUBSCRIPTION_OFFER, it) }
            activeSubscriptionOfferType?.let { put(KEY_ACTIVE_SUBSCRIPTION_OFFER_TYPE, it) }
            activeSubscriptionStatus?.let { put(KEY_ACTIVE_SUBSCRIPTION_STATUS, it) }
            activeSubscriptionStartedAt?.let { put(KEY_ACTIVE_SUBSCRIPTION_STARTED_AT, it) }
            activeSubscriptionNextRenewalAt?.let { put(KEY_ACTIVE_SUBSCRIPTION_NEXT_RENEWAL_AT, it) }
            put(KEY_HAS_NON_CONSUMABLE, hasNonConsumable)

            put(KEY_HAS_EXPIRED_SUBSCRIPTION, hasExpiredSubscription)
            expiredSubscriptionPlan?.let { put(KEY_EXPIRED_SUBSCRIPTION_PLAN, it) }
            expiredSubscriptionOffer?.let { put(KEY_EXPIRED_SUBSCRIPTION_PROMOTIONAL_OFFER, it) }
            expiredSubscriptionOfferType?.let { put(KEY_EXPIRED_SUBSCRIPTION_OFFER_TYPE, it) }
            expiredSubscriptionStatus?.let { put(KEY_EXPIRED_SUBSCRIPTION_STATUS, it) }
            expiredSubscriptionStartedAt?.let { put(KEY_EXPIRED_SUBSCRIPTION_STARTED_AT, it) }
            expiredSubscriptionExpiredAt?.let { put(KEY_EXPIRED_SUBSCRIPTION_EXPIRED_AT, it) }
            // The duration counters are always present, with 0 when missing or disabled.
            put(KEY_EXPIRED_SUBSCRIPTION_DURATION_IN_DAYS, expiredSubscriptionDurationInDays)
            put(KEY_EXPIRED_SUBSCRIPTION_DURATION_IN_WEEKS, expiredSubscriptionDurationInWeeks)
            put(KEY_EXPIRED_SUBSCRIPTION_DURATION_IN_MONTHS, expiredSubscriptionDurationInMonths)

            put(KEY_ACTIVE_SUBSCRIPTION_CUMULATED_REVENUES_IN_USD, activeSubscriptionCumulatedRevenuesInUSD)
            put(KEY_EXPIRED_SUBSCRIPTION_CUMULATED_REVENUES_IN_USD, expiredSubscriptionCumulatedRevenuesInUSD)
            put(KEY_USER_CUMULATED_REVENUES_IN_USD, userCumulatedRevenuesInUSD)

            // Lists are exported as read back from the string sets, so their order is whatever the
            // sets return.
            put(KEY_OFFER_ELIGIBLE_PLANS_IDS, offerEligiblePlans)
            put(KEY_OFFER_ELIGIBLE_PRODUCTS_IDS, offerEligibleProducts)
            // A constant marker added to every map, independent of any stored value.
            put("ply_identifiers_as_public_id", true)
        }
    }

    // ==== Clear methods ====

    fun clearSubscriptionsStorage() {
        // Removes the active and expired detail keys and all three revenue totals in one apply;
        // hasExpiredSubscription and hasNonConsumable stay, as clearEligibilityStorage handles
        // them.
        getPreferences()?.edit {
            remove(KEY_HAS_ACTIVE_SUBSCRIPTION)
            remove(KEY_ACTIVE_SUBSCRIPTION_PLAN)
            remove(KEY_ACTIVE_SUBSCRIPTION_OFFER)
            remove(KEY_ACTIVE_SUBSCRIPTION_OFFER_TYPE)
            remove(KEY_ACTIVE_SUBSCRIPTION_STATUS)
            remove(KEY_ACTIVE_SUBSCRIPTION_STARTED_AT)
            remove(KEY_ACTIVE_SUBSCRIPTION_NEXT_RENEWAL_AT)
            remove(KEY_EXPIRED_SUBSCRIPTION_PLAN)
            remove(KEY_EXPIRED_SUBSCRIPTION_PROMOTIONAL_OFFER)
            remove(KEY_EXPIRED_SUBSCRIPTION_OFFER_TYPE)
            remove(KEY_EXPIRED_SUBSCRIPTION_STATUS)
            remove(KEY_EXPIRED_SUBSCRIPTION_STARTED_AT)
            remove(KEY_EXPIRED_SUBSCRIPTION_EXPIRED_AT)
            remove(KEY_EXPIRED_SUBSCRIPTION_DURATION_IN_DAYS)
            remove(KEY_EXPIRED_SUBSCRIPTION_DURATION_IN_WEEKS)
            remove(KEY_EXPIRED_SUBSCRIPTION_DURATION_IN_MONTHS)
            remove(KEY_ACTIVE_SUBSCRIPTION_CUMULATED_REVENUES_IN_USD)
            remove(KEY_EXPIRED_SUBSCRIPTION_CUMULATED_REVENUES_IN_USD)
            remove(KEY_USER_CUMULATED_REVENUES_IN_USD)
        }
    }

    fun clearEligibilityStorage() {
        // Clears the eligibility group: the expired flag, the non-consumable flag and both
        // offer-eligibility sets. Afterwards hasExpiredSubscriptionsAlreadySet returns false.
        getPreferences()?.edit {
            remove(KEY_HAS_EXPIRED_SUBSCRIPTION)
            remove(KEY_HAS_NON_CONSUMABLE)
            remove(KEY_OFFER_ELIGIBLE_PLANS_IDS)
            remove(KEY_OFFER_ELIGIBLE_PRODUCTS_IDS)
        }
    }

    fun clearAll() {
        val prefs = getPreferences() ?: return
        // commit = true writes the removal synchronously before clearAll returns, unlike the other
        // edits here, which use the default asynchronous apply.
        prefs.edit(commit = true) {
            // Keeps the install date and the migration flag. Dropping the flag would make the next
            // construction copy the old file's keys back in, since the old file is never cleared.
            prefs.all.keys
                .filter { it != KEY_APP_INSTALLED_AT && it != MIGRATION_COMPLETED_KEY }
                .forEach { remove(it) }
        }
    }

    /**
     * Each Consent entry is reset by assigning the property's default through its setter, which
     * removes the key when the attribute is disabled and otherwise writes the default.
     * filterIsInstance drops the LegitimateInterest entries.
     */
    fun clearForPrivacy(list: List<BuiltInAttribute>) {
        // Only consent-based attributes are cleared here
        list.filterIsInstance<BuiltInAttribute.Consent>().forEach {
            when (it) {
                BuiltInAttribute.Consent.CONSECUTIVE_DAYS_OPENED -> consecutiveDaysOpened = 1
                BuiltInAttribute.Consent.CURRENT_APP_SESSION_AT -> currentSessionAt = null
                BuiltInAttribute.Consent.LAST_APP_SESSION_AT -> lastAppSessionAt = null
                BuiltInAttribute.Consent.USER_CUMULATED_REVENUES_IN_USD -> userCumulatedRevenuesInUSD = 0f
                // Any one of these placement attributes clears the whole placements store in
                // PLYUserDataStorage, and listing several of them repeats the same clear.
                BuiltInAttribute.Consent.DISMISS_COUNT_BY_PLACEMENT,
                BuiltInAttribute.Consent.PLACEMENT_LAST_DISPLAYED_AT,
                BuiltInAttribute.Consent.LAST_PLACEMENT_DISPLAYED,
                BuiltInAttribute.Consent.LAST_PLACEMENT_CONVERTED,
                BuiltInAttribute.Consent.DISPLAY_COUNT_BY_PLACEMENT -> PLYUserDataStorage.clearPlacements()
                // Any screen or presentation attribute clears all screens in PLYUserDataStorage,
                // which empties the screen maps that toMap exports.
                BuiltInAttribute.Consent.DISPLAY_COUNT_BY_SCREEN,
                BuiltInAttribute.Consent.LAST_PRESENTATION_DISPLAYED,
                BuiltInAttribute.Consent.LAST_PRESENTATION_CONVERTED,
                BuiltInAttribute.Consent.LAST_PRESENTATION_DISMISSED,
                BuiltInAttribute.Consent.LAST_PRESENTATION_DISPLAYED_AT,
                BuiltInAttribute.Consent.LAST_PRESENTATION_DISMISSED_AT,
                BuiltInAttribute.Consent.NUMBER_OF_PRESENTATIONS_DISPLAYED,
                BuiltInAttribute.Consent.NUMBER_OF_PRESENTATION_DISMISSED,
                BuiltInAttribute.Consent.SCREEN_LAST_DISPLAYED_AT,
                BuiltInAttribute.Consent.DISMISS_COUNT_BY_SCREEN -> PLYUserDataStorage.clearScreens()
                // Expired-subscription attributes are reset one property at a time, each to its
                // type's default through its own setter.
                BuiltInAttribute.Consent.EXPIRED_SUBSCRIPTION_CUMULATED_REVENUES_IN_USD -> expiredSubscriptionCumulatedRevenuesInUSD = 0f
                BuiltInAttribute.Consent.EXPIRED_SUBSCRIPTION_DURATION_IN_DAYS -> expiredSubscriptionDurationInDays = 0
                BuiltInAttribute.Consent.EXPIRED_SUBSCRIPTION_DURATION_IN_WEEKS -> expiredSubscriptionDurationInWeeks = 0
                BuiltInAttribute.Consent.EXPIRED_SUBSCRIPTION_DURATION_IN_MONTHS -> expiredSubscriptionDurationInMonths = 0
                BuiltInAttribute.Consent.EXPIRED_SUBSCRIPTION_EXPIRED_AT -> expiredSubscriptionExpiredAt = null
                BuiltInAttribute.Consent.EXPIRED_SUBSCRIPTION_PLAN -> expiredSubscriptionPlan = null
                BuiltInAttribute.Consent.EXPIRED_SUBSCRIPTION_PROMOTIONAL_OFFER -> expiredSubscriptionOffer = null
                BuiltInAttribute.Consent.EXPIRED_SUBSCRIPTION_OFFER_TYPE -> expiredSubscriptionOfferType = null
                BuiltInAttribute.Consent.EXPIRED_SUBSCRIPTION_STATUS -> expiredSubscriptionStatus = null
                BuiltInAttribute.Consent.EXPIRED_SUBSCRIPTION_STARTED_AT -> expiredSubscriptionStartedAt = null
                // Any campaign attribute clears all campaign data in PLYUserDataStorage, and every
                // campaign map in toMap reads from there.
                BuiltInAttribute.Consent.NUMBER_OF_CAMPAIGNS_DISPLAYED,
                BuiltInAttribute.Consent.CAMPAIGNS_FIRST_DISPLAYED_AT,
                BuiltInAttribute.Consent.CAMPAIGNS_LAST_DISPLAYED_AT,
                BuiltInAttribute.Consent.CAMPAIGNS_LAST_DISPLAY_SESSION_NUMBER -> PLYUserDataStorage.clearCampaigns()
            }
        }
    }

    /**
     * Tests whether the key exists rather than its value, so a stored false counts as set; a null
     * context yields false.
     */
    fun hasExpiredSubscriptionsAlreadySet(): Boolean {
        return getPreferences()?.contains(KEY_HAS_EXPIRED_SUBSCRIPTION) ?: false
    }

    /**
     * The key strings serve both as names in toMap's output and as keys in the preferences file.
     * Changing one renames the exported attribute and leaves previously stored data under the old
     * name.
     */
    companion object {
        /**
         * Source file for the one-time migration; this class reads it but never changes it.
         */
        private const val OLD_PREFERENCES_NAME = "io.fenteno.preferences"
        private const val PREFERENCES_NAME = "io.fenteno.sessions.preferences"
        /**
         * Stored in the same file as the data keys, which is why clearAll filters it out by name.
         */
        private const val MIGRATION_COMPLETED_KEY = "migration_completed"

        /**
         * This class never writes it; clearAll keeps it, and toMap uses it as a key for the value
         * from PLYManager.storage.
         */
        private const val KEY_APP_INSTALLED_AT = "ply_app_installed_at"
        private const val KEY_NUMBER_OF_APP_SESSIONS = "ply_number_of_app_sessions"
        private const val KEY_LAST_APP_SESSION_AT = "ply_last_app_session_at"
        private const val KEY_CURRENT_APP_SESSION_AT = "ply_current_app_session_at"
        private const val KEY_CONSECUTIVE_DAYS_OPENED = "ply_consecutive_days_opened"
        private const val KEY_NUMBER_OF_PRESENTATIONS_DISPLAYED = "ply_number_of_presentations_displayed"
        private const val KEY_LAST_PRESENTATION_DISPLAYED = "ply_last_presentation_displayed"
        private const val KEY_LAST_PRESENTATION_DISPLAYED_AT = "ply_last_presentation_displayed_at"
        private const val KEY_LAST_PRESENTATION_CONVERTED = "ply_last_presentation_converted"
        /**
         * The stored string uses the singular "presentation" while the constant name is plural.
         * Existing data is stored under this string, so it must stay exactly as written.
         */
        private const val KEY_NUMBER_OF_PRESENTATIONS_DISMISSED = "ply_number_of_presentation_dismissed"
        private const val KEY_LAST_PRESENTATION_DISMISSED = "ply_last_presentation_dismissed"
        private const val KEY_LAST_PRESENTATION_DISMISSED_AT = "ply_last_presentation_dismissed_at"
        private const val KEY_LAST_PLACEMENT_DISPLAYED = "ply_last_placement_displayed"
        private const val KEY_LAST_PLACEMENT_CONVERTED = "ply_last_placement_converted"
        private const val KEY_HAS_ACTIVE_SUBSCRIPTION = "ply_has_active_subscription"
        private const val KEY_ACTIVE_SUBSCRIPTION_PLAN = "ply_active_subscription_plan"
        private const val KEY_ACTIVE_SUBSCRIPTION_OFFER = "ply_active_subscription_promotional_offer"
        private const val KEY_ACTIVE_SUBSCRIPTION_OFFER_TYPE = "ply_active_subscription_offer_type"
        private const val KEY_ACTIVE_SUBSCRIPTION_STATUS = "ply_active_subscription_status"
        private const val KEY_ACTIVE_SUBSCRIPTION_STARTED_AT = "ply_active_subscription_started_at"
        private const val KEY_ACTIVE_SUBSCRIPTION_NEXT_RENEWAL_AT = "ply_active_subscription_next_renewal_at"
        private const val KEY_HAS_NON_CONSUMABLE = "ply_has_non_consumable"
        private const val KEY_HAS_EXPIRED_SUBSCRIPTION = "ply_has_expired_subscription"
        private const val KEY_EXPIRED_SUBSCRIPTION_PLAN = "ply_expired_subscription_plan"
        private const val KEY_EXPIRED_SUBSCRIPTION_PROMOTIONAL_OFFER = "ply_expired_subscription_promotional_offer"
        private const val KEY_EXPIRED_SUBSCRIPTION_OFFER_TYPE = "ply_expired_subscription_offer_type"
        private const val KEY_EXPIRED_SUBSCRIPTION_STATUS = "ply_expired_subscription_status"
        private const val KEY_EXPIRED_SUBSCRIPTION_STARTED_AT = "ply_expired_subscription_started_at"
        private const val KEY_EXPIRED_SUBSCRIPTION_EXPIRED_AT = "ply_expired_subscription_expired_at"
        private const val KEY_EXPIRED_SUBSCRIPTION_DURATION_IN_DAYS = "ply_expired_subscription_duration_in_days"
        private const val KEY_EXPIRED_SUBSCRIPTION_DURATION_IN_WEEKS = "ply_expired_subscription_duration_in_weeks"
        private const val KEY_EXPIRED_SUBSCRIPTION_DURATION_IN_MONTHS = "ply_expired_subscription_duration_in_months"
        private const val KEY_ACTIVE_SUBSCRIPTION_CUMULATED_REVENUES_IN_USD = "ply_active_subscription_cumulated_revenues_in_usd"
        private const val KEY_EXPIRED_SUBSCRIPTION_CUMULATED_REVENUES_IN_USD = "ply_expired_subscription_cumulated_revenues_in_usd"
        private const val KEY_USER_CUMULATED_REVENUES_IN_USD = "ply_user_cumulated_revenues_in_usd"
        /**
         * The strings carry an "intro" prefix that the property names lack; both offer-eligibility
         * sets are read and written only through these keys.
         */
        private const val KEY_OFFER_ELIGIBLE_PLANS_IDS = "ply_intro_offer_eligible_plans_ids"
        private const val KEY_OFFER_ELIGIBLE_PRODUCTS_IDS = "ply_intro_offer_eligible_products_ids"

        /**
         * The keys from here through the campaign keys name exported values only; this class
         * writes nothing to preferences under them.
         */
        private const val KEY_DISPLAY_COUNT_BY_SCREEN = "ply_display_count_by_screen"
        private const val KEY_DISMISS_COUNT_BY_SCREEN = "ply_dismiss_count_by_screen"
        private const val KEY_DISPLAY_COUNT_BY_PLACEMENT = "ply_display_count_by_placement"
        private const val KEY_DISMISS_COUNT_BY_PLACEMENT = "ply_dismiss_count_by_placement"
        private const val KEY_SCREENS_LAST_DISPLAYED_AT = "ply_screen_last_displayed_at"
        private const val KEY_PLACEMENTS_LAST_DISPLAYED_AT = "ply_placement_last_displayed_at"
        private const val KEY_AB_TESTS = "ply_abtests"
        private const val KEY_LATEST_AB_TEST = "ply_latest_abtest_id"
        private const val KEY_LATEST_AB_TEST_VARIANT = "ply_latest_abtest_variant_id"
        private const val KEY_NUMBER_OF_CAMPAIGNS_DISPLAYED = "ply_number_of_campaigns_displayed"
        private const val KEY_CAMPAIGNS_FIRST_DISPLAYED_AT = "ply_campaigns_first_displayed_at"
        private const val KEY_CAMPAIGNS_LAST_DISPLAYED_AT = "ply_campaigns_last_displayed_at"
        private const val KEY_CAMPAIGNS_LAST_DISPLAY_SESSION_NUMBER = "ply_campaigns_last_display_session_number"
        /**
         * Unlike the export-only keys above it, the debugModeEnabled setter also writes this key
         * to preferences.
         */
        private const val KEY_DEBUG_MODE_ENABLED = "ply_debug_mode_enabled"
    }
}
