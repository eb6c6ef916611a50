package io.fenteno.managers

import android.content.Context
import androidx.core.content.edit
import io.fenteno.ext.PLYDataProcessingPurpose
import io.fenteno.internal.contracts.PrivacyGates
import io.fenteno.models.privacy.BuiltInAttribute

/**
 * Keeps the data processing purposes the user revoked (persisted, so a revocation survives
 * restarts) and answers what they disallow. Built-in attributes collected on consent are disabled
 * once personalization is revoked; those based on legitimate interest never are.
 */
internal class PLYPrivacyManager(private val context: Context?) : PrivacyGates {

    @Volatile
    private var revokedPurposes: Set<PLYDataProcessingPurpose> =
        getPreferences()?.getStringSet(KEY_REVOKED_PURPOSES, null)
            ?.mapNotNull { name -> PLYDataProcessingPurpose.entries.firstOrNull { it.name == name } }
            ?.toSet()
            ?: emptySet()

    override val dataProcessingPurposes: Set<PLYDataProcessingPurpose>
        get() = revokedPurposes

    /**
     * Replaces the revoked purposes; the consent-based built-in attributes they now disable are
     * cleared from the session storage.
     */
    fun setDataProcessingPurposes(purposes: Set<PLYDataProcessingPurpose>) {
        revokedPurposes = purposes.toSet()
        getPreferences()?.edit { putStringSet(KEY_REVOKED_PURPOSES, purposes.map { it.name }.toSet()) }
        PLYSessionManager.clearForPrivacy(BuiltInAttribute.Consent.entries.filter { isAttributeDisabled(it) })
    }

    fun isAttributeDisabled(attribute: BuiltInAttribute): Boolean =
        attribute is BuiltInAttribute.Consent && PLYDataProcessingPurpose.PERSONALIZATION in revokedPurposes

    override fun disallowIdentification(): Boolean = PLYDataProcessingPurpose.IDENTIFICATION in revokedPurposes

    override fun disallowUserAttributes(): Boolean = PLYDataProcessingPurpose.PERSONALIZATION in revokedPurposes

    override fun disallowScreens(): Boolean = PLYDataProcessingPurpose.ANALYTICS in revokedPurposes

    override fun disallowPlacements(): Boolean = PLYDataProcessingPurpose.ANALYTICS in revokedPurposes

    override fun disallowCampaigns(): Boolean = PLYDataProcessingPurpose.CAMPAIGNS in revokedPurposes

    fun disallowThirdPartyIntegrations(): Boolean =
        PLYDataProcessingPurpose.THIRD_PARTY_INTEGRATIONS in revokedPurposes

    private fun getPreferences() = context?.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    private companion object {
        const val PREFERENCES_NAME = "io.fenteno.privacy.preferences"
        const val KEY_REVOKED_PURPOSES = "revoked_data_processing_purposes"
    }
}
