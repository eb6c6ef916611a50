package io.fenteno.ext

import io.fenteno.common.fentenoScope
import io.fenteno.storage.userData.PLYUserDataStorage
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

/**
 * The app's custom user attributes, kept by [PLYUserDataStorage]. Writes complete with true on
 * success, false otherwise.
 */
internal object FentenoUserAttribute {

    fun get(key: String): Any? = PLYUserDataStorage.getUserAttribute(key)

    val all: Map<String, Any>
        get() = PLYUserDataStorage.getUserAttributes()

    /**
     * [value] is a String, Int, Float, Boolean, Date, Instant or an Array of String, Int, Float
     * or Boolean.
     */
    fun set(key: String, value: Any, processingLegalBasis: PLYDataProcessingLegalBasis): Deferred<Boolean> =
        setMultiple(mapOf(key to value), processingLegalBasis)

    fun setMultiple(map: Map<String, Any>, processingLegalBasis: PLYDataProcessingLegalBasis): Deferred<Boolean> =
        fentenoScope.async { PLYUserDataStorage.setUserAttributesInternal(map, processingLegalBasis) }

    fun increment(key: String, value: Int, processingLegalBasis: PLYDataProcessingLegalBasis): Deferred<Boolean> =
        fentenoScope.async { PLYUserDataStorage.incrementUserAttributeInternal(key, value, processingLegalBasis) }

    fun decrement(key: String, value: Int, processingLegalBasis: PLYDataProcessingLegalBasis): Deferred<Boolean> =
        fentenoScope.async { PLYUserDataStorage.decrementUserAttributeInternal(key, value, processingLegalBasis) }

    fun clearAll(): Deferred<Boolean> = fentenoScope.async { PLYUserDataStorage.clearUserAttributesInternal() }

    fun clear(key: String): Deferred<Boolean> = fentenoScope.async { PLYUserDataStorage.removeUserAttributeInternal(key) }
}
