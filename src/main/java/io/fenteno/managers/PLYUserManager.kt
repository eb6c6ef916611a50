package io.fenteno.managers

import io.fenteno.storage.userData.PLYUserDataStorage

/**
 * Logs the app's user in and out.
 */
internal object PLYUserManager {

    /**
     * Stores [userId] as the vendor user id (sent with every request). When the user changes, the
     * cached subscriptions belong to someone else, so they are fetched again on next use;
     * [callback] is told whether the user changed, i.e. whether the app should refresh.
     */
    fun loginUser(userId: String, callback: ((refresh: Boolean) -> Unit)?) {
        val storage = PLYManager.storage
        val refresh = storage.vendorUserId != userId
        if (refresh) {
            storage.vendorUserId = userId
            storage.lastCallSubscription = null
        }
        callback?.invoke(refresh)
    }

    /**
     * Forgets the vendor user id and gives the device a new anonymous id. Displayed screens and
     * campaigns are cleared, and the custom user attributes too when [clearUserAttributes].
     */
    fun logoutUser(clearUserAttributes: Boolean) {
        val storage = PLYManager.storage
        storage.removeVendorUserId()
        storage.resetAnonymousUserId()
        storage.lastCallSubscription = null
        PLYUserDataStorage.clearScreens()
        PLYUserDataStorage.clearCampaigns()
        if (clearUserAttributes) PLYUserDataStorage.clearUserAttributesSync()
    }
}
