/*
 * Keeps the SDK's per-user data in memory and persists it as JSON in the app's files directory:
 * user attributes, dynamic offerings, screens, placements, AB tests and campaigns. loadUserData
 * reads the file into userData. Most mutators change userData inside a block synchronized on it
 * and then call save, which encodes a snapshot and writes it on the IO dispatcher, cancelling any
 * earlier save that has not started writing. The fire-and-forget public methods launch their
 * Internal suspend counterparts on this object's scope, which close cancels and renews. The
 * Internal attribute methods, setDynamicOffering and getDynamicOfferings call ensureConfigured
 * first, and privacy gates decide whether OPTIONAL attributes, screens, placements and campaigns
 * are recorded.
 */
package io.fenteno.storage.userData

import android.os.Build
import io.fenteno.common.PLYCoroutineScope
import io.fenteno.ext.LogLevel
import io.fenteno.ext.PLYDataProcessingLegalBasis
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.Fenteno
import io.fenteno.internal.util.DateUtils
import io.fenteno.managers.PLYManager
import java.io.File
import java.time.Instant
import java.util.Date
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import androidx.annotation.VisibleForTesting

/**
 * One process-wide instance. Every read and write locks on the current userData instance.
 */
object PLYUserDataStorage : PLYCoroutineScope {

    /**
     * Held in a var so close can swap in a fresh SupervisorJob. The overridden job getter always
     * returns the current one.
     */
    private var _job: CompletableJob = SupervisorJob()
    override val job: Job
        get() = _job

    /**
     * Handle of the most recent save, kept so the next save can cancel it before it writes.
     * Several saves in quick succession can then end in a single write of the newest state.
     */
    private var saveJob: Job? = null

    /**
     * The whole persisted model. loadUserData and migrateAbTests replace it wholesale, and every
     * other access locks on the instance it reads at that moment.
     */
    internal var userData = PLYUserData()

    private const val FILE_NAME = "user_data.json"
    /**
     * Resolved once, on first use, from the storage context's files directory. save also uses it
     * as the lock that lets only one file write run at a time.
     */
    private val folder by lazy { File(PLYManager.storageDependencies.safeContext?.filesDir, "fenteno") }

    /**
     * Returns the live object, not a copy, so a caller that changes it skips the locking and
     * saving done here.
     */
    fun getUserData(): PLYUserData = userData

    suspend fun loadUserData() {
        withContext(Dispatchers.IO) {
            val file = File(folder, FILE_NAME)
            // A missing file is not an error. userData keeps whatever it held, usually the empty
            // default.
            if (!file.exists()) return@withContext
            try {
                // Unknown keys in the stored JSON are ignored, so a file with fields this model
                // lacks still loads. A read or parse failure is logged and leaves the previous
                // userData in place.
                userData = Json { ignoreUnknownKeys = true }.decodeFromString<PLYUserData>(file.readText())
            } catch (e: Exception) {
                PLYLogger.e("Failed to load user data", e)
            }
        }
    }

    fun close() {
        // Cancels every coroutine launched on this scope, including queued fire-and-forget
        // attribute calls and a save that has not yet run.
        _job.cancel()
        // Recreate the job so the scope can be used again
        _job = SupervisorJob()
    }

    fun getUserAttribute(key: String): Any? {
        return synchronized(userData) {
            // Returns null both when the key is absent and when the stored value unwraps to null.
            userData.userAttributes.find { it.key == key }?.value?.value()
        }
    }

    fun getUserAttributes(): Map<String, Any> {
        return synchronized(userData) {
            // Attributes whose value unwraps to null are left out. If a key were repeated, toMap
            // would keep the last one.
            userData.userAttributes.mapNotNull {
                val value = it.value.value()
                if (value != null) it.key to value else null
            }.toMap()
        }
    }

    fun setUserAttribute(
        key: String,
        value: PLYUserAttributeValue,
        processingLegalBasis: PLYDataProcessingLegalBasis = PLYDataProcessingLegalBasis.OPTIONAL,
        source: PLYUserAttributeSource = PLYUserAttributeSource.CLIENT
    ) {
        // Fire-and-forget: the Boolean from setUserAttributeInternal is dropped, so a failure
        // shows only in the log. Because the call runs on this object's scope, close can cancel it
        // before it runs.
        launch {
            setUserAttributeInternal(key, value, processingLegalBasis, source)
        }
    }

    /**
     * Awaitable version of setUserAttribute. Returns true on success, false otherwise.
     *
     * @param key Attribute name
     * @param value Attribute value
     * @param processingLegalBasis Legal basis for processing
     * @param source Attribute source
     * @return Boolean indicating success
     */
    internal suspend fun setUserAttributeInternal(
        key: String,
        value: PLYUserAttributeValue,
        processingLegalBasis: PLYDataProcessingLegalBasis = PLYDataProcessingLegalBasis.OPTIONAL,
        source: PLYUserAttributeSource = PLYUserAttributeSource.CLIENT
    ): Boolean {
        // Only the OPTIONAL basis is subject to the attribute privacy gate. Any other legal basis
        // is stored even when attributes are disallowed.
        if (processingLegalBasis == PLYDataProcessingLegalBasis.OPTIONAL && PLYManager.storageDependencies.privacyGates.disallowUserAttributes()) {
            PLYLogger.log(
                message = "User attribute $key cannot be set with legal basis ${processingLegalBasis.name} based on dataProcessingPurposes disabled",
                e = IllegalStateException("Privacy dataProcessingPurposes ${PLYManager.storageDependencies.privacyGates.dataProcessingPurposes} disallow registering user attribute with consent legal basis"),
                level = LogLevel.WARN
            )
            return false
        }
        // Configuration comes after the privacy check, so a gated call returns false without
        // triggering configure.
        if (!ensureConfigured()) return false
        synchronized(userData) {
            // One attribute per key is kept: the old one is removed and the new one appended, so a
            // key that is set again moves to the end of the list.
            userData.userAttributes.find { it.key == key }?.let {
                userData.userAttributes.remove(it)
            }
            userData.userAttributes.add(
                PLYUserAttribute(
                    key = key,
                    value = value,
                    processingLegalBasis = processingLegalBasis
                )
            )
            // The listener is told only when the new value unwraps to non-null. It runs while the
            // userData lock is held, so a slow listener holds up every other access.
            value.value()?.let {
                Fenteno.userAttributeListener?.onUserAttributeSet(
                    key = key,
                    type = value.type(),
                    value = it,
                    source = source
                )
            }
        }
        // Saving is asynchronous. A true result means the in-memory change was made, not that the
        // file was written.
        save()
        return true
    }


    fun removeUserAttribute(key: String, source : PLYUserAttributeSource = PLYUserAttributeSource.CLIENT) {
        // Same fire-and-forget pattern as setUserAttribute: the Boolean result is discarded.
        launch {
            removeUserAttributeInternal(key, source)
        }
    }

    /**
     * Returns true whenever configuration succeeds, whether or not the key existed. Only an actual
     * removal notifies the listener and triggers a save.
     */
    internal suspend fun removeUserAttributeInternal(key: String, source : PLYUserAttributeSource = PLYUserAttributeSource.CLIENT): Boolean {
        if (!ensureConfigured()) return false
        var removed = false
        synchronized(userData) {
            userData.userAttributes.find { it.key == key }?.let { attribute ->
                userData.userAttributes.remove(attribute)
                // Unlike the clear methods, this notifies the listener even when the removed
                // attribute's value unwraps to null.
                Fenteno.userAttributeListener?.onUserAttributeRemoved(attribute.key, source)
                removed = true
            }
        }
        if (removed) {
            save()
        }
        return true
    }

    fun clearUserAttributes() {
        launch {
            clearUserAttributesInternal()
        }
    }

    /**
     * Blocking variant for non-suspend callers. It does not call ensureConfigured, so it changes
     * the data even when the SDK is not configured.
     */
    fun clearUserAttributesSync() {
        synchronized(userData) {
            // An empty list returns at once, with no listener calls and no save.
            if (userData.userAttributes.isEmpty()) return
            // The list is copied before clearing so the listener can be told about each removed
            // key after the collection is empty.
            val oldAttributes = userData.userAttributes.toList()
            userData.userAttributes.clear()
            for (attribute in oldAttributes) {
                // Attributes whose value unwraps to null are removed without a listener call.
                if (attribute.value.value() != null) {
                    Fenteno.userAttributeListener?.onUserAttributeRemoved(attribute.key, PLYUserAttributeSource.CLIENT)
                }
            }
        }
        save()
    }

    internal suspend fun clearUserAttributesInternal(): Boolean {
        if (!ensureConfigured()) return false
        synchronized(userData) {
            // Returning from inside the lock exits the whole function. An already empty list
            // counts as success and is not saved.
            if (userData.userAttributes.isEmpty()) return true
            val oldAttributes = userData.userAttributes.toList()
            userData.userAttributes.clear()
            for (attribute in oldAttributes) {
                if (attribute.value.value() != null) {
                    Fenteno.userAttributeListener?.onUserAttributeRemoved(attribute.key, PLYUserAttributeSource.CLIENT)
                }
            }
        }
        save()
        return true
    }

    /**
     * Converts each entry of an untyped map to a typed attribute value and stores it through
     * setUserAttributeInternal. Entries are handled one at a time, so a failing entry does not
     * stop the rest.
     */
    internal suspend fun setUserAttributesInternal(
        map: Map<String, *>,
        processingLegalBasis: PLYDataProcessingLegalBasis = PLYDataProcessingLegalBasis.OPTIONAL
    ): Boolean {
        var success = true
        for ((key, value) in map) {
            // Matching is by runtime type. A Long, Double or IntArray matches none of these
            // branches and falls through to the final else. For example, {"age" to 30, "id" to 5L}
            // stores "age" but returns false because of "id".
            val ok = when (value) {
                is String -> setUserAttributeInternal(key, PLYUserAttributeValue.StringValue(value), processingLegalBasis)
                is Int -> setUserAttributeInternal(key, PLYUserAttributeValue.IntValue(value), processingLegalBasis)
                is Float -> setUserAttributeInternal(key, PLYUserAttributeValue.FloatValue(value), processingLegalBasis)
                is Boolean -> setUserAttributeInternal(key, PLYUserAttributeValue.BooleanValue(value), processingLegalBasis)
                is Date -> setUserAttributeInternal(key, PLYUserAttributeValue.DateValue(DateUtils.toISO8601(value)), processingLegalBasis)
                is Array<*> -> when (value.javaClass.componentType) {
                    String::class.java -> {
                        // A null element, as in an Array<String?>, makes the cast return null, and
                        // the entry counts as failed.
                        value.castArrayValues<String>()?.let {
                            setUserAttributeInternal(key, PLYUserAttributeValue.StringArrayValue(it), processingLegalBasis)
                        } ?: false
                    }
                    Int::class.javaObjectType -> {
                        value.castArrayValues<Int>()?.let {
                            setUserAttributeInternal(key, PLYUserAttributeValue.IntArrayValue(it), processingLegalBasis)
                        } ?: false
                    }
                    Float::class.javaObjectType -> {
                        value.castArrayValues<Float>()?.let {
                            setUserAttributeInternal(key, PLYUserAttributeValue.FloatArrayValue(it), processingLegalBasis)
                        } ?: false
                    }
                    Boolean::class.javaObjectType -> {
                        value.castArrayValues<Boolean>()?.let {
                            setUserAttributeInternal(key, PLYUserAttributeValue.BooleanArrayValue(it), processingLegalBasis)
                        } ?: false
                    }
                    else -> false
                }
                // The SDK level is checked first so that Instant is only touched where it exists
                else -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && value is Instant) {
                    // The Instant is stored as its toString text, which is ISO-8601 in UTC.
                    setUserAttributeInternal(
                        key,
                        PLYUserAttributeValue.InstantValue(value.toString()),
                        processingLegalBasis
                    )
                } else {
                    PLYLogger.log("Only the following object types are supported: String, Int, Float, Boolean, Date, Instant, and Array", level = LogLevel.WARN)
                    false
                }
            }
            // success only ever changes from true to false, so the result is true only if every
            // entry was stored.
            if (!ok) success = false
        }
        return success
    }

    /**
     * Because T is reified, the as? cast checks each element's actual class. The first element
     * that is null or of another type aborts with null instead of returning a partial list.
     */
    private inline fun <reified T> Array<*>.castArrayValues(): List<T>? {
        val list = mutableListOf<T>()
        for (item in this) {
            list.add(item as? T ?: return null)
        }
        return list
    }

    /**
     * Awaitable version of incrementUserAttribute. Returns true on success, false otherwise.
     */
    internal suspend fun incrementUserAttributeInternal(
        key: String,
        value: Int = 1,
        processingLegalBasis: PLYDataProcessingLegalBasis = PLYDataProcessingLegalBasis.OPTIONAL
    ): Boolean = adjustUserAttributeInternal(key, value, processingLegalBasis)

    /**
     * Awaitable version of decrementUserAttribute. Returns true on success, false otherwise.
     */
    internal suspend fun decrementUserAttributeInternal(
        key: String,
        value: Int = 1,
        processingLegalBasis: PLYDataProcessingLegalBasis = PLYDataProcessingLegalBasis.OPTIONAL
    ): Boolean = adjustUserAttributeInternal(key, -value, processingLegalBasis)

    /**
     * Shared by increment and decrement, which pass the amount as delta; decrement negates it
     * first. A missing or null-valued attribute counts as 0. Decrementing an absent key by 3
     * stores -3, and incrementing a stored 5 by 2 stores 7.
     */
    private suspend fun adjustUserAttributeInternal(
        key: String,
        delta: Int,
        processingLegalBasis: PLYDataProcessingLegalBasis
    ): Boolean {
        // Same OPTIONAL-only privacy gate as setUserAttributeInternal, but failing it here logs
        // nothing.
        if (processingLegalBasis == PLYDataProcessingLegalBasis.OPTIONAL && PLYManager.storageDependencies.privacyGates.disallowUserAttributes()) {
            return false
        }
        if (!ensureConfigured()) return false
        val updatedAttribute: PLYUserAttribute
        synchronized(userData) {
            val currentAttribute = userData.userAttributes.firstOrNull { it.key == key }
            // Any stored value that is not an Int, even a Float, makes the method return false and
            // leaves the attribute untouched. The return also exits the synchronized block.
            val currentValue = when (val raw = currentAttribute?.value?.value()) {
                is Int -> raw
                null -> 0
                else -> {
                    PLYLogger.e("The user attribute $key is not an integer")
                    return false
                }
            }
            // The new attribute takes this call's legal basis, not the one the previous value was
            // stored with. Int addition wraps on overflow, so Int.MAX_VALUE plus 1 stores
            // Int.MIN_VALUE.
            updatedAttribute = PLYUserAttribute(
                key = key,
                value = PLYUserAttributeValue.IntValue(currentValue + delta),
                processingLegalBasis = processingLegalBasis
            )
            // removeAll drops every entry with this key before the new one is appended, so exactly
            // one remains.
            userData.userAttributes.removeAll { it.key == key }
            userData.userAttributes.add(updatedAttribute)
        }
        // Unlike setUserAttributeInternal, the listener runs after the lock is released, and the
        // source is always CLIENT.
        updatedAttribute.value.value()?.let {
            Fenteno.userAttributeListener?.onUserAttributeSet(
                key = key,
                type = updatedAttribute.value.type(),
                value = it,
                source = PLYUserAttributeSource.CLIENT
            )
        }
        save()
        return true
    }

    /**
     * Awaitable version of setDynamicOffering. Returns true on success, false otherwise.
     */
    suspend fun setDynamicOffering(
        reference: String,
        planVendorId: String,
        offerVendorId: String? = null,
    ): Boolean {
        // Checks run in this order: blank reference, configuration, plan, offer. Each failure logs
        // and returns false before anything is stored.
        if (reference.isBlank()) {
            PLYLogger.e("Failed to set dynamic offering for reference $reference: reference is empty.")
            return false
        }
        if (!ensureConfigured()) return false
        val plan = Fenteno.plan(planVendorId)
        // A plan without a publicId is treated as missing, because only public ids are stored.
        // This check is what guarantees the !! below.
        if (plan == null || plan.publicId == null) {
            PLYLogger.e("Failed to set dynamic offering for reference $reference: $planVendorId does not correspond to any plan.")
            return false
        }
        val offer = offerVendorId?.let { plan.getPromoOffer(it) }
        // Passing no offer id is valid. Passing an offer id the plan does not know is a failure.
        if (offerVendorId != null && offer == null) {
            PLYLogger.e("Failed to set dynamic offering for reference $reference: $offerVendorId don't correspond to any promo offer of plan $planVendorId.")
            return false
        }
        synchronized(userData) {
            val isNewEntry = !userData.offerings.contains(reference)
            // The cap applies only to new references, so overwriting an existing one always
            // succeeds. With a cap of 3 and three stored, a fourth reference fails, while setting
            // one of the three again is accepted.
            if (isNewEntry && userData.offerings.size >= PLYManager.storageDependencies.offeringMaxNumber) {
                PLYLogger.e("Failed to set dynamic offering for reference $reference: max number of dynamic offerings reached.")
                return false
            }
            // Stored with public ids, not the vendor ids the caller passed. getDynamicOfferings
            // maps them back.
            userData.offerings[reference] = PLYDynamicOffering(offer?.publicId, plan.publicId!!, reference)
        }
        save()
        return true
    }

    /**
     * Translates stored public ids back to vendor ids using the current non-deleted products. The
     * product lookup happens before the lock is taken.
     */
    suspend fun getDynamicOfferings(): List<PLYDynamicOffering> {
        if (!ensureConfigured()) return emptyList()
        val products = PLYManager.storageDependencies.allProducts(includeDeleted = false)
        val plans = products.flatMap { it.plans }

        return synchronized(userData) {
            userData.offerings.values.map { offering ->
                val plan = plans.firstOrNull { it.publicId == offering.planId }
                val promoOffer = offering.offerId?.let { offerId ->
                    plan?.promoOffers?.firstOrNull { it.publicId == offerId }
                }
                // If the plan is no longer found, planId becomes an empty string and offerId null.
                // An offer id not found on the plan also becomes null.
                offering.copy(
                    offerId = promoOffer?.vendorId,
                    planId = plan?.vendorId ?: "",
                    reference = offering.reference
                )
            }
        }
    }

    /**
     * Returns a copy of the stored entries with their public ids untranslated. It does not require
     * configuration.
     */
    internal fun getInternalDynamicOfferings(): List<PLYDynamicOffering> {
        return synchronized(userData) {
            userData.offerings.values.toList()
        }
    }

    fun removeDynamicOffering(reference: String) {
        synchronized(userData) {
            // Removing an unknown reference changes nothing, but save still runs.
            userData.offerings.remove(reference)
        }
        save()
    }

    fun clearDynamicOfferings() {
        synchronized(userData) {
            userData.offerings.clear()
        }
        save()
    }

    fun getScreenEntity(screenId: String): PLYScreenEntity? {
        return synchronized(userData) {
            userData.screens[screenId]
        }
    }

    fun setScreenEntity(screen: PLYScreenEntity) {
        synchronized(userData) {
            // Keyed by the screen's internalId. An existing entry with the same id is replaced.
            userData.screens[screen.internalId] = screen
        }
        save()
    }

    fun clearScreens() {
        synchronized(userData) {
            // The early return skips the save when there is nothing to clear. clearPlacements and
            // clearCampaigns do the same.
            if (userData.screens.isEmpty()) return
            userData.screens.clear()
        }
        save()
    }

    fun clearPlacements() {
        synchronized(userData) {
            if (userData.placements.isEmpty()) return
            userData.placements.clear()
        }
        save()
    }

    /**
     * Records a displayed presentation in up to three maps (AB tests, screens and placements),
     * each driven by an id on the event. All three updates happen under one lock, followed by a
     * single save, even if nothing changed.
     */
    fun onPresentationDisplayed(event: PLYEvent, currentDate: String) {
        synchronized(userData) {

            event.properties.internalAbTestId?.let { abTestId ->
                val currentAbTest = userData.abTests[abTestId]
                // updateABTest may return null. In that case a fresh entry built from the event
                // replaces the old one, so the event is still recorded.
                val newAbTest: PLYABTestEntity = if (currentAbTest != null) {
                    // we update the current individual user's AB Test
                    PLYABTestEntity.updateABTest(abTest = currentAbTest,
                        event = event,
                        currentDate = currentDate) ?:
                    // otherwise we create a new user's AB Test
                    PLYABTestEntity.newAbTest(
                        event = event,
                        currentDate = currentDate
                    )
                } else {
                    // we create a new user's AB Test
                    PLYABTestEntity.newAbTest(
                        event = event,
                        currentDate = currentDate
                    )
                }
                userData.abTests[abTestId] = newAbTest
            }

            event.properties.internalPresentationId?.let {
                // When screens are disallowed, the id is treated as absent, so the log reports a
                // null presentation id even though the event had one.
                val presentationId = if(PLYManager.storageDependencies.privacyGates.disallowScreens()) {
                    null
                } else {
                    it
                }
                presentationId?.let {
                    val screen = userData.screens[presentationId]
                    // Read inside the lock and passed to both the update and the new-entity
                    // factories.
                    val appSessions = PLYManager.storageDependencies.numberOfAppSessions
                    val updatedScreen = if(screen != null) {
                        // If updating returns null, a new entity built from the event replaces the
                        // stored one.
                        PLYScreenEntity.updatedScreenEntityFromEvent(
                            screen,
                            event,
                            currentDate,
                            appSessions
                        ) ?: PLYScreenEntity.newScreenEntityFromEvent(
                            event,
                            currentDate,
                            appSessions
                        )
                    } else {
                        PLYScreenEntity.newScreenEntityFromEvent(
                            event,
                            currentDate,
                            appSessions
                        )
                    }
                    userData.screens[presentationId] = updatedScreen
                } ?: run {
                    PLYLogger.internalLog("Failed to upsert screen entity for viewing: event's presentation id is null.")
                }
            } ?: run {
                PLYLogger.internalLog("Failed to upsert screen entity for viewing: event's presentation id is null.")
            }
            event.properties.internalPlacementId?.let {
                // Same gating as for screens, driven by the placements privacy gate.
                val placementId = if(PLYManager.storageDependencies.privacyGates.disallowPlacements()) {
                    null
                } else {
                    it
                }
                placementId?.let {
                    val placement = userData.placements[placementId]
                    // Same upsert rule as for screens: update when an entry is present, and create
                    // one from the event when none exists or updating returns null.
                    val updatedPlacement = placement?.let { plc ->
                        PLYPlacementEntity.updatedPlacementEntityFromEvent(
                            placement = plc,
                            event = event,
                            currentDate = currentDate
                        ) ?: PLYPlacementEntity.newPlacementEntityFromEvent(
                            event = event,
                            currentDate = currentDate
                        )
                    } ?: PLYPlacementEntity.newPlacementEntityFromEvent(
                        event = event,
                        currentDate = currentDate
                    )
                    userData.placements[placementId] = updatedPlacement
                } ?: run {
                    PLYLogger.internalLog("Failed to upsert placement entity for viewing: event's placement id is null.")
                }
            } ?: run {
                PLYLogger.internalLog("Failed to upsert placement entity for viewing: event's placement id is null.")
            }
        }
        save()
    }

    /**
     * Only updates entities that already exist. A close for a screen or placement that was never
     * stored changes nothing except a log line, though save still runs.
     */
    fun onPresentationClosed(event: PLYEvent, currentDate: String) {
        synchronized(userData) {
            event.properties.internalPresentationId?.let {
                val presentationId = if(PLYManager.storageDependencies.privacyGates.disallowScreens()) {
                    null
                } else {
                    it
                }
                presentationId?.let {
                    userData.screens[presentationId]?.let { screen ->
                        userData.screens[presentationId] = PLYScreenEntity.updatedScreenEntityFromEvent(
                            screen,
                            event,
                            currentDate,
                            PLYManager.storageDependencies.numberOfAppSessions
                        )
                    } ?: run {
                        PLYLogger.internalLog("Failed to update screen entity for dismissal: couldn't find an existing screen entity with presentation id: $presentationId.")
                    }
                } ?: run {
                    PLYLogger.internalLog("Failed to update screen entity for dismissal: event's presentation id is null.")
                }
            } ?: run {
                PLYLogger.internalLog("Failed to update screen entity for dismissal: event's presentation id is null.")
            }
            event.properties.internalPlacementId?.let {
                val placementId = if(PLYManager.storageDependencies.privacyGates.disallowPlacements()) {
                    null
                } else {
                    it
                }
                placementId?.let {
                    userData.placements[placementId]?.let { plc ->
                        userData.placements[placementId] = PLYPlacementEntity.updatedPlacementEntityFromEvent(plc, event, currentDate)
                    } ?: run {
                        PLYLogger.internalLog("Failed to update placement entity for dismissal: couldn't find an existing placement entity with placement id: $placementId.")
                    }
                } ?: run {
                    PLYLogger.internalLog("Failed to update placement entity for dismissal: event's placement id is null.")
                }
            } ?: run {
                PLYLogger.internalLog("Failed to update placement entity for dismissal: event's placement id is null.")
            }
        }
        save()
    }

    /**
     * Records a conversion. Each call appends currentDate to the screen's convertedDates, so every
     * conversion adds a date, while the placement's single convertedDate is overwritten with the
     * latest one.
     */
    fun updateConvertedScreenEntity(presentationId: String,
                                    placementId: String?,
                                    currentDate: String
    ) {
        synchronized(userData) {
            userData.screens[presentationId]?.let {
                // A disallowed screen is logged with the same "couldn't find" message as a missing
                // screen.
                val screen = if(PLYManager.storageDependencies.privacyGates.disallowScreens()) {
                    null
                } else {
                    it
                }
                screen?.let {
                    userData.screens[presentationId] = it.copy(convertedDates = it.convertedDates + currentDate)
                } ?: run {
                    PLYLogger.internalLog("Failed to update screen entity for conversion: couldn't find an existing screen entity with presentation id: $presentationId.")
                }
            } ?: run {
                PLYLogger.internalLog("Failed to update screen entity for conversion: couldn't find an existing screen entity with presentation id: $presentationId.")
            }
            // A null placementId is allowed and only logged. The screen update above still
            // applies.
            placementId?.let {
                val allowedPlacementId = if(PLYManager.storageDependencies.privacyGates.disallowPlacements()) {
                    null
                } else {
                    it
                }
                allowedPlacementId?.let {
                    userData.placements[allowedPlacementId]?.let { plc ->
                        userData.placements[allowedPlacementId] = plc.copy(convertedDate = currentDate)
                    } ?: run {
                        PLYLogger.internalLog("Failed to update placement entity for conversion: couldn't find an existing placement entity with placement id: $allowedPlacementId.")
                    }
                } ?: run {
                    PLYLogger.internalLog("Failed to update placement entity for conversion: placement id is null.")
                }
            } ?: run {
                PLYLogger.internalLog("Failed to update placement entity for conversion: placement id is null.")
            }
        }
        save()
    }

    fun getCampaignEntity(campaignId: String): PLYCampaignEntity? {
        return synchronized(userData) {
            userData.campaigns[campaignId]
        }
    }

    fun setCampaignEntity(campaign: PLYCampaignEntity) {
        // When campaigns are disallowed, the entity is dropped, the event is logged at the
        // logger's default level, and nothing is saved.
        if(PLYManager.storageDependencies.privacyGates.disallowCampaigns()) {
            PLYLogger.log(
                message = "Failed to upsert campaign entity for viewing: campaigns are disabled.",
                e = IllegalStateException("Campaign was displayed but campaigns are disabled from Privacy dataProcessingPurposes")
            )
        } else {
            synchronized(userData) {
                userData.campaigns[campaign.internalCampaignId] = campaign
            }
            save()
        }

    }

    fun onCampaignDisplayed(event: PLYEvent, currentDate: String) {
        if(PLYManager.storageDependencies.privacyGates.disallowCampaigns()) {
            PLYLogger.log(
                message = "Failed to upsert campaign entity for viewing: campaigns are disabled.",
                e = IllegalStateException("Campaign was displayed but campaigns are disabled from Privacy dataProcessingPurposes")
            )
        } else {
            // Only a non-null campaign id leads to a change and a save. Without one, nothing is
            // stored.
            event.properties.internalCampaignId?.let {
                synchronized(userData) {
                    val appSessions = PLYManager.storageDependencies.numberOfAppSessions
                    // Upsert: update the existing campaign, fall back to a new entity when
                    // updating returns null, and create one when no entry exists.
                    userData.campaigns[it]?.let { cmp ->
                        val updatedCampaign = PLYCampaignEntity.updatedCampaignEntityFromEvent(
                            campaign = cmp,
                            event = event,
                            currentDate = currentDate,
                            appSessions = appSessions
                        ) ?: PLYCampaignEntity.newCampaignEntityFromEvent(event, currentDate, appSessions)
                        userData.campaigns[it] = updatedCampaign
                    }
                        ?: userData.campaigns.let { map -> map[it] = PLYCampaignEntity.newCampaignEntityFromEvent(event, currentDate, appSessions) }
                }
                save()
            } ?: run {
                PLYLogger.internalLog("Failed to upsert campaign entity for viewing: campaignId is null.")
            }
        }
    }

    fun clearCampaigns() {
        synchronized(userData) {
            if (userData.campaigns.isEmpty()) return
            userData.campaigns.clear()
        }
        save()
    }

    @VisibleForTesting
    internal fun save() {
        // Cancelling stops a previous save only if it has not started writing. A write already
        // inside the folder lock finishes, because blocking file IO does not check for
        // cancellation.
        saveJob?.cancel()
        saveJob = launch(Dispatchers.IO) {
            try {
                // One save at a time: two writes running together would interleave in the file.
                // The one that goes second takes the later snapshot, so the latest state is kept.
                synchronized(folder) {
                    // The snapshot is taken under the userData lock, so it never sees a
                    // half-applied change. The file is written after that lock is released, so
                    // mutators are not blocked by disk IO.
                    val content = synchronized(userData) { Json.encodeToString(userData) }
                    // Creates the directory on the first save. writeText replaces the whole file
                    // each time.
                    folder.mkdirs()
                    File(folder, FILE_NAME).writeText(content)
                }
            } catch (e: Exception) {
                // A failure is only logged. The in-memory data stays as it is and is written again
                // by the next save.
                PLYLogger.e("Failed to save user data", e)
            }
        }
    }

    internal suspend fun ensureConfigured(): Boolean {
        // The fast path skips configure once the dependencies report being configured. Otherwise
        // the result of configure decides whether the caller goes on.
        if (PLYManager.storageDependencies.isConfigured) return true
        return PLYManager.storageDependencies.configure()
    }

    /**
     * Moves AB tests held inside placements into the top-level abTests map, keyed by each test's
     * internalId, and empties the placements' own lists.
     */
    internal fun migrateAbTests() {
        var needSave = false
        synchronized(userData) {
            // Runs only when the top-level map is empty and some placement still holds tests, so
            // after one migration it does nothing.
            if (userData.abTests.isEmpty() && userData.placements.values.any { it.abTests.isNotEmpty() }) {
                // associateBy rebuilds the placement map keyed by internalId. If two placements or
                // two tests share an internalId, only the last one is kept.
                userData = userData.copy(
                    placements = userData.placements.values.map { placement ->
                        placement.copy(abTests = emptyList())
                    }.associateBy { it.internalId }.toMutableMap(),
                    abTests = userData.placements.values.flatMap { it.abTests }
                        .associateBy { it.internalId }.toMutableMap()
                )

                needSave = true
            }

        }

        // The save happens outside the lock, and only when the data was actually rewritten.
        if (needSave) {
            save()
        }
    }
}
