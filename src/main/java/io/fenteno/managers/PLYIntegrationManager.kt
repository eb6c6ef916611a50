package io.fenteno.managers

import io.fenteno.ext.Attribute
import io.fenteno.ext.PLYDataProcessingLegalBasis
import io.fenteno.ext.PLYLogger
import io.fenteno.storage.userData.PLYUserAttributeSource
import io.fenteno.storage.userData.PLYUserAttributeValue
import io.fenteno.storage.userData.PLYUserDataStorage

/**
 * Records the identifiers the app gives for its third-party integrations. Each is kept as a user
 * attribute named after the integration (e.g. "adjust_id"), so it is persisted and reaches the
 * backend with the other user attributes. The privacy check is made by the caller.
 */
internal object PLYIntegrationManager {

    fun setAttributes(attributes: Map<Attribute, String>) {
        attributes.forEach { (attribute, value) ->
            PLYLogger.d("Set integration ${attribute.name} to $value")
            PLYUserDataStorage.setUserAttribute(
                attribute.name.lowercase(),
                PLYUserAttributeValue.StringValue(value),
                PLYDataProcessingLegalBasis.ESSENTIAL,
                source = PLYUserAttributeSource.FENTENO,
            )
        }
    }
}
