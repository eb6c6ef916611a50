/*
 * Keeps SDK identity and state in one private SharedPreferences file, with some values also cached
 * in fields. The anonymous and device ids are created as random UUIDs on first read and then
 * stored. Flag, count and date properties write through their setters, and init loads them back.
 * Pending and active purchase tokens are string sets that are read, copied and rewritten on each
 * change. With a null context every read falls back to its default and every write does nothing,
 * though generated ids still live in memory for this instance.
 */
package io.fenteno.storage

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import androidx.core.content.edit
import io.fenteno.common.urlEncode
import io.fenteno.models.PLYConfiguration
import io.fenteno.models.PLYProduct
import java.util.UUID

internal class PLYStorage(
    private val context: Context?
) {
    companion object {
        private const val PREFERENCES_NAME = "io.fenteno.preferences"
        private const val KEY_DEVICE_ID = "pref_device_id"
        private const val KEY_ANONYMOUS_USER_ID = "pref_anonymous_user_id"
        private const val KEY_VENDOR_USER_ID = "pref_vendor_user_id"
        private const val KEY_TRACKED_EVENTS = "pref_tracked_events"
        private const val KEY_HAS_PURCHASED = "pref_has_purchased"
        private const val KEY_CLIENT_VERSION_CODE = "pref_client_version_code"
        private const val KEY_CONTENT_IDS = "pref_content_ids"
        private const val KEY_PENDING_RECEIPTS = "pref_pending_receipts"
        private const val KEY_APP_INSTALLED_AT = "pref_app_installed_at"
        private const val KEY_USER_PROPERTIES = "pref_user_properties"
        private const val KEY_AUTO_IMPORT_DONE = "pref_auto_import_done"
        private const val KEY_AUTO_IMPORT_RETRY_COUNT = "pref_auto_import_retry_count"
        private const val KEY_AUTO_IMPORT_RETRY_DATE = "pref_auto_import_retry_date"
        private const val KEY_ACTIVE_TOKENS = "pref_active_tokens"
        private const val KEY_LAST_CALL_SUBSCRIPTION = "pref_last_call_subscription"
        private const val KEY_TIME_DRIFT = "pref_time_drift"
    }

    /**
     * Held in memory only; this class never writes it to preferences.
     */
    var configuration: PLYConfiguration = PLYConfiguration()

    /**
     * Null means not yet loaded; once filled, the getters return the cached value without
     * re-reading preferences.
     */
    private var deviceId: String? = null
    private var anonymousUserId: String? = null

    /**
     * Takes the cached value, else the stored one, else a new UUID that is saved; both branches
     * give a non-null string, so the `!!` below holds.
     */
    fun getAnonymousUserId(): String {
        if (anonymousUserId == null) {
            val preferences = getPreferences()
            anonymousUserId = preferences?.getString(KEY_ANONYMOUS_USER_ID, null)
                ?: UUID.randomUUID().toString().also {
                    getPreferences()?.edit { putString(KEY_ANONYMOUS_USER_ID, it) }
                }
        }
        return anonymousUserId!!
    }

    /**
     * Replaces the anonymous id with a new random one, stored like the first (logout).
     */
    fun resetAnonymousUserId() {
        // Updating the cache too means the next getAnonymousUserId returns the new id without a
        // preferences read.
        anonymousUserId = UUID.randomUUID().toString().also {
            getPreferences()?.edit { putString(KEY_ANONYMOUS_USER_ID, it) }
        }
    }

    /**
     * Same lazy pattern under its own key; resetAnonymousUserId leaves it untouched.
     */
    fun getDeviceId(): String {
        if (deviceId == null) {
            val preferences = getPreferences()
            deviceId = preferences?.getString(KEY_DEVICE_ID, null)
                ?: UUID.randomUUID().toString().also {
                    getPreferences()?.edit { putString(KEY_DEVICE_ID, it) }
                }
        }
        return deviceId!!
    }


    /**
     * Every assignment persists through saveVendorUserId, including the one in init.
     */
    var vendorUserId: String? = null
        set(value) {
            field = value
            saveVendorUserId()
        }

    var vendorUserIdEncoded: String? = null

    internal fun removeVendorUserId() {
        this.vendorUserId = null
    }

    internal fun saveVendorUserId() {
        // An empty id is reassigned to null, which re-enters the setter: "" becomes null, the
        // nested call encodes and stores null, then the outer call stores null again.
        if (vendorUserId?.isEmpty() == true) {
            vendorUserId = null
        }

        vendorUserIdEncoded = vendorUserId?.urlEncode()

        // Putting a null string removes the key, so removeVendorUserId deletes the stored id.
        getPreferences()?.edit { putString(KEY_VENDOR_USER_ID, vendorUserId) }
    }

    /**
     * Not cached: each read hits preferences and gives 0 when nothing is stored or there is no
     * context.
     */
    var clientVersionCode: Long
        get() = getPreferences()?.getLong(KEY_CLIENT_VERSION_CODE, 0) ?: 0
        set(code) {
            getPreferences()?.edit { putLong(KEY_CLIENT_VERSION_CODE, code) }
        }

    var trackedEvents: MutableList<String>? = null

    /**
     * A null list is ignored. Events are stored as a set, so ["a","b","a"] stays three items here
     * but reloads in init as two, in no fixed order.
     */
    fun saveTrackedEvents(events: List<String>?) {
        if (events == null) return

        trackedEvents = events.toMutableList()
        getPreferences()?.edit {
            putStringSet(
                KEY_TRACKED_EVENTS,
                events.toSet()
            )
        }
    }

    /**
     * The getter ignores the backing field and always reads preferences; the field is only
     * written.
     */
    var appInstalledAt: String? = null
        get() {
            val preferences = getPreferences()
            return preferences?.getString(KEY_APP_INSTALLED_AT, null)
        }
        set(value) {
            getPreferences()?.edit {
                putString(KEY_APP_INSTALLED_AT, value)
            }
            field = value
        }

    /**
     * These write-through setters persist first, then cache; init restores the cached values at
     * construction.
     */
    var hasPurchased: Boolean = false
        set(value) {
            getPreferences()?.edit {
                putBoolean(KEY_HAS_PURCHASED, value)
            }
            field = value
        }

    var autoImportDone: Boolean = false
        set(value) {
            getPreferences()?.edit { putBoolean(KEY_AUTO_IMPORT_DONE, value) }
            field = value
        }

    var autoImportRetryCount: Int = 0
        set(value) {
            getPreferences()?.edit { putInt(KEY_AUTO_IMPORT_RETRY_COUNT, value) }
            field = value
        }

    var autoImportRetryDate: String? = null
        set(value) {
            getPreferences()?.edit { putString(KEY_AUTO_IMPORT_RETRY_DATE, value) }
            field = value
        }

    var lastCallSubscription: String? = null
        set(value) {
            getPreferences()?.edit { putString(KEY_LAST_CALL_SUBSCRIPTION, value) }
            field = value
        }

    var timeDrift: Long = 0
        get() {
            // Like appInstalledAt, this reads preferences on every access rather than the field.
            return getPreferences()?.getLong(KEY_TIME_DRIFT, 0L) ?: 0L
        }
        set(value) {
            getPreferences()?.edit { putLong(KEY_TIME_DRIFT, value) }
            field = value
        }

    /**
     * In memory only; never persisted here.
     */
    var products: List<PLYProduct> = emptyList()

    // Restore persisted values through their setters
    init {
        // Each assignment below goes through its setter and writes the loaded value back. The
        // vendor setter also turns a stored empty string into a removal.
        vendorUserId = getPreferences()?.getString(KEY_VENDOR_USER_ID, null)
        vendorUserIdEncoded = vendorUserId?.urlEncode()
        trackedEvents = getPreferences()?.getStringSet(KEY_TRACKED_EVENTS, null)?.toMutableList()
        hasPurchased = getPreferences()?.getBoolean(KEY_HAS_PURCHASED, false) ?: false
        autoImportDone = getPreferences()?.getBoolean(KEY_AUTO_IMPORT_DONE, false) ?: false
        autoImportRetryCount = getPreferences()?.getInt(KEY_AUTO_IMPORT_RETRY_COUNT, 0) ?: 0
        autoImportRetryDate = getPreferences()?.getString(KEY_AUTO_IMPORT_RETRY_DATE, null)
        lastCallSubscription = getPreferences()?.getString(KEY_LAST_CALL_SUBSCRIPTION, null)
    }

    fun savePendingToken(token: String) {
        // A null result means no context, so nothing is done; an existing token is not written
        // again.
        val receipts = getPreferences()?.getStringSet(KEY_PENDING_RECEIPTS, emptySet())
        if (receipts == null || receipts.contains(token)) return

        getPreferences()?.edit {
            // The set from getStringSet must not be modified, so a copy is changed and stored.
            receipts.toMutableSet().apply {
                add(token)
            }.let {
                putStringSet(KEY_PENDING_RECEIPTS, it)
            }
        }
    }

    fun getPendingTokens(): List<String> {
        return getPreferences()?.getStringSet(KEY_PENDING_RECEIPTS, emptySet())?.toList() ?: emptyList()
    }

    fun removePendingToken(token: String) {
        val receipts = getPreferences()?.getStringSet(KEY_PENDING_RECEIPTS, emptySet()) ?: emptySet()
        // Writes even when the token is absent; the stored set is then unchanged.
        getPreferences()?.edit { putStringSet(KEY_PENDING_RECEIPTS, receipts.toMutableSet().apply { remove(token) }) }
    }

    fun saveUserAttribute(key: String, value: Any) {
        getPreferences()?.getStringSet(KEY_USER_PROPERTIES, emptySet())
    }

    /// //////////////////////////////////////////////////////////
    // Common values
    /// //////////////////////////////////////////////////////////

    var deviceVersion = Build.VERSION.RELEASE.urlEncode()
    /**
     * Read once from Build when the object is built, and kept URL-encoded.
     */
    var deviceModel = Build.MODEL.urlEncode()
    var deviceManufacturer = Build.MANUFACTURER.urlEncode()
    var deviceOsName = "ANDROID".urlEncode()

    fun getActiveTokens(): List<String> {
        return getPreferences()?.getStringSet(KEY_ACTIVE_TOKENS, emptySet())?.toList() ?: emptyList()
    }

    fun saveActivePurchasesToken(tokens: List<String>) {
        // Replaces the whole set; duplicate tokens collapse to one.
        getPreferences()?.edit { putStringSet(KEY_ACTIVE_TOKENS, tokens.toSet()) }
    }

    fun clear() {
        // Only the stored file is wiped; cached fields such as deviceId keep their values for this
        // instance.
        getPreferences()?.edit { clear() }
    }

    /// //////////////////////////////////////////////////////////
    // Helpers
    /// //////////////////////////////////////////////////////////

    private fun getPreferences() : SharedPreferences? {
        // Looked up on each call; a null context yields null, which drives all the default
        // fallbacks above.
        return context?.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
    }
}
