package io.fenteno.network

import kotlinx.serialization.json.Json

/**
 * The one Json setup shared by the backend requests and the files the SDK stores.
 */
internal object PLYJsonProvider {
    /**
     * Unknown keys from newer backends are skipped, and a null where a non-null default exists
     * takes that default. Defaults are written out (event properties hold computed defaults such
     * as the anonymous id), nulls are left out.
     */
    val json: Json = Json {
        ignoreUnknownKeys = true
        coerceInputValues = true
        encodeDefaults = true
        explicitNulls = false
    }
}
