/*
 * Holds the serializable model of a user's stored data: attributes, offerings, and the display
 * histories of screens, placements, A/B tests and campaigns. The collections are mutable, so the
 * owning storage can change them in place before saving. Attribute values form a sealed hierarchy
 * that kotlinx.serialization encodes polymorphically, each subclass tagged with its serial name.
 * Readers unwrap a value through value() and type().
 */
package io.fenteno.storage.userData

import io.fenteno.ext.PLYDataProcessingLegalBasis
import io.fenteno.internal.util.DateUtils
import java.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Everything PLYUserDataStorage keeps about the user, saved as one JSON file. Maps are keyed by
 * internal id (offerings by reference).
 */
@Serializable
data class PLYUserData(
    val userAttributes: MutableList<PLYUserAttribute> = mutableListOf(),
    val offerings: MutableMap<String, PLYDynamicOffering> = mutableMapOf(),
    val screens: MutableMap<String, PLYScreenEntity> = mutableMapOf(),
    val placements: MutableMap<String, PLYPlacementEntity> = mutableMapOf(),
    val abTests: MutableMap<String, PLYABTestEntity> = mutableMapOf(),
    val campaigns: MutableMap<String, PLYCampaignEntity> = mutableMapOf(),
)

/**
 * processingLegalBasis has no default, so a stored entry without it fails to decode.
 */
@Serializable
data class PLYUserAttribute(
    val key: String,
    val value: PLYUserAttributeValue,
    val processingLegalBasis: PLYDataProcessingLegalBasis,
)

/**
 * DATE covers both DateValue and InstantValue, so type() alone cannot tell the two apart.
 */
enum class PLYUserAttributeType {
    STRING, BOOLEAN, INT, FLOAT, DATE, STRING_ARRAY, INT_ARRAY, FLOAT_ARRAY, BOOLEAN_ARRAY
}

enum class PLYUserAttributeSource {
    CLIENT, FENTENO
}

/**
 * A typed user attribute value. Dates and instants are kept as ISO 8601 strings and handed out as
 * Date and Instant.
 */
@Serializable
sealed class PLYUserAttributeValue {
    /**
     * value() returns the stored field for most subclasses. For the two date kinds it parses the
     * stored string on every call, so a malformed string fails only when value() is read, not when
     * the file is decoded.
     */
    abstract fun value(): Any?
    abstract fun type(): PLYUserAttributeType

    /**
     * The serial name, not the class name, identifies the subclass in stored JSON. Renaming the
     * class keeps old files readable; changing a serial name does not.
     */
    @Serializable
    @SerialName("string")
    data class StringValue(val value: String) : PLYUserAttributeValue() {
        override fun value() = value
        override fun type() = PLYUserAttributeType.STRING
    }

    @Serializable
    @SerialName("int")
    data class IntValue(val value: Int) : PLYUserAttributeValue() {
        override fun value() = value
        override fun type() = PLYUserAttributeType.INT
    }

    @Serializable
    @SerialName("float")
    data class FloatValue(val value: Float) : PLYUserAttributeValue() {
        override fun value() = value
        override fun type() = PLYUserAttributeType.FLOAT
    }

    @Serializable
    @SerialName("boolean")
    data class BooleanValue(val value: Boolean) : PLYUserAttributeValue() {
        override fun value() = value
        override fun type() = PLYUserAttributeType.BOOLEAN
    }

    /**
     * Holds the date as text; value() converts it through DateUtils.toDate on each call.
     */
    @Serializable
    @SerialName("date")
    data class DateValue(val value: String) : PLYUserAttributeValue() {
        override fun value() = DateUtils.toDate(value)
        override fun type() = PLYUserAttributeType.DATE
    }

    /**
     * Instant.parse accepts only an ISO-8601 instant in UTC with a trailing Z, and throws
     * DateTimeParseException on anything else when value() is called.
     */
    @Serializable
    @SerialName("instant")
    data class InstantValue(val value: String) : PLYUserAttributeValue() {
        override fun value() = Instant.parse(value)
        override fun type() = PLYUserAttributeType.DATE
    }

    @Serializable
    @SerialName("string_array")
    data class StringArrayValue(val value: List<String>) : PLYUserAttributeValue() {
        override fun value() = value
        override fun type() = PLYUserAttributeType.STRING_ARRAY
    }

    @Serializable
    @SerialName("int_array")
    data class IntArrayValue(val value: List<Int>) : PLYUserAttributeValue() {
        override fun value() = value
        override fun type() = PLYUserAttributeType.INT_ARRAY
    }

    @Serializable
    @SerialName("float_array")
    data class FloatArrayValue(val value: List<Float>) : PLYUserAttributeValue() {
        override fun value() = value
        override fun type() = PLYUserAttributeType.FLOAT_ARRAY
    }

    @Serializable
    @SerialName("boolean_array")
    data class BooleanArrayValue(val value: List<Boolean>) : PLYUserAttributeValue() {
        override fun value() = value
        override fun type() = PLYUserAttributeType.BOOLEAN_ARRAY
    }
}

/**
 * An offering set for [reference]. Stored with public ids; getDynamicOfferings hands out copies
 * with vendor ids.
 */
@Serializable
data class PLYDynamicOffering(
    @SerialName("offer_id") val offerId: String?,
    @SerialName("plan_id") val planId: String,
    @SerialName("reference") val reference: String,
)

/**
 * Compact JSON array of the offerings, sent in the X-OFFERING header.
 */
internal fun List<PLYDynamicOffering>.toMinifiedJson(): String = Json.encodeToString(this)
