package io.fenteno.models

import kotlinx.serialization.Serializable

// The kotlinx.serialization plugin generates the $serializer, its child serializers and
// Companion.serializer() for this class.
@Serializable
class PLYEventProperties {

    /**
     * Kept empty; the serialization plugin adds serializer() to this companion.
     */
    companion object
}
