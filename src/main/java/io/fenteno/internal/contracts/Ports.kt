package io.fenteno.internal.contracts

import android.content.Context
import io.fenteno.ext.PLYDataProcessingPurpose
import io.fenteno.models.PLYProduct
import java.util.Locale

/**
 * Privacy decisions derived from the data processing purposes the user revoked.
 */
internal interface PrivacyGates {
    /** The revoked purposes. */
    val dataProcessingPurposes: Set<PLYDataProcessingPurpose>

    fun disallowIdentification(): Boolean
    fun disallowUserAttributes(): Boolean
    fun disallowScreens(): Boolean
    fun disallowPlacements(): Boolean
    fun disallowCampaigns(): Boolean
}

/**
 * What the network layer reads from the running SDK to build its request headers.
 */
internal interface NetworkContext {
    /** Null while no store is selected. */
    fun getStoreKind(): StoreKind?
    fun getStoreName(): String?
    fun getSessionId(): String?
    fun getPrivacyGates(): PrivacyGates
    fun getInterceptedActionNames(): Iterable<String>
    fun getHasDefaultCallbackDismissHandler(): Boolean
    fun getLanguage(): Locale
}

/**
 * What the user data storage needs from the running SDK.
 */
internal interface StorageDependencies {
    val safeContext: Context?
    val privacyGates: PrivacyGates
    val offeringMaxNumber: Int
    val numberOfAppSessions: Int
    val isConfigured: Boolean

    suspend fun allProducts(includeDeleted: Boolean): List<PLYProduct>

    /** Configures the SDK when it is not configured yet; true once it is. */
    suspend fun configure(): Boolean
}
