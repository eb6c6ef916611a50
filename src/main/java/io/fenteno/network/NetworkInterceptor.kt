/*
 * Adds identifying, versioning and privacy headers to each outgoing OkHttp request before passing
 * it down the chain. intercept copies the request into a builder, and addHeaders fills that
 * builder. Its values come from package data read at construction, a User-Agent built on first
 * use, the global Fenteno settings, the network context from PLYManager, and storage. Whether the
 * vendor user id is sent depends on both the privacy gates and the request URL.
 */
package io.fenteno.network

import android.content.Context
import android.os.Build
import io.fenteno.common.ExcludeGenerated
import io.fenteno.ext.PLYAppTechnology
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.Fenteno
import io.fenteno.internal.contracts.StoreKind
import io.fenteno.managers.PLYManager
import io.fenteno.models.privacy.toMinifiedJson
import io.fenteno.storage.PLYStorage
import io.fenteno.storage.userData.PLYUserDataStorage
import io.fenteno.storage.userData.toMinifiedJson
import java.util.Locale
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

/**
 * The context may be null; then both cached values are null, so the package-id header is sent as
 * an empty string and the app name and version are left out.
 */
@ExcludeGenerated
class NetworkInterceptor internal constructor(
    private val context: Context?,
    private val storage: PLYStorage
) : Interceptor {

    // Package info and app label are read once, at construction, and reused for
    // each request; a failed read gives null.
    private val cachedPackageInfo = runCatching {
        context?.packageManager?.getPackageInfo(context.packageName, 0)
    }.getOrNull()

    private val cachedAppLabel = runCatching {
        context?.applicationInfo
            ?.let { context.packageManager?.getApplicationLabel(it) }
            ?.toString()
    }.getOrNull()

    /**
     * The User-Agent, built once on first use (lazy); later changes do not
     * update it.
     */
    internal val userAgent: String by lazy { buildUserAgent() }

    /**
     * If adding headers fails, the error is logged and the request still goes out, carrying
     * whichever headers were added before the failure. Errors from proceed are not caught here and
     * reach the caller.
     */
    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()
        val newRequest = originalRequest.newBuilder()

        try {
            addHeaders(newRequest, originalRequest.url.toString())
        } catch (e: Throwable) {
            PLYLogger.e("Error building headers", e)
        }
        return chain.proceed(newRequest.build())
    }

    /**
     * The URL is used only to decide whether the vendor user id may be sent.
     */
    private fun addHeaders(request: Request.Builder, url: String) {
        // header replaces any User-Agent already on the request; the addHeader calls below append
        // values, so a header already on the original request keeps its old value as well.
        request.header("User-Agent", userAgent)
        request.addHeader("Accept-Language", getLanguage())
        request.addHeader("X-API-VERSION", "4")

        val packageName = cachedPackageInfo?.packageName ?: ""
        // Only one of the three package-id headers is sent, chosen by store kind; any kind other
        // than Huawei or Amazon uses the Android header.
        when (PLYManager.getNetworkContext().getStoreKind()) {
            StoreKind.HUAWEI_APP_GALLERY -> request.addHeader("X-HUAWEI-APP-PACKAGE-ID", packageName)
            StoreKind.AMAZON_APP_STORE -> request.addHeader("X-AMAZON-APP-PACKAGE-ID", packageName)
            else -> request.addHeader("X-ANDROID-APP-PACKAGE-ID", packageName)
        }

        Fenteno.apiKey?.let {
            request.addHeader("X-API-KEY", it)
        }
        cachedPackageInfo?.versionName?.let { buildVersion ->
            request.addHeader("X-APPLICATION-VERSION", buildVersion)
        }
        request.addHeader("X-SDK-VERSION", Fenteno.sdkVersion)
        Fenteno.sdkBridgeVersion?.let {
            request.addHeader("X-SDK-BRIDGE-VERSION", it)
        }
        request.addHeader("X-APP-TECHNOLOGY", Fenteno.appTechnology.name)
        request.addHeader("X-USER-ANONYMOUS-ID", Fenteno.anonymousUserId)
        request.addHeader("X-SDK-RUNNING-MODE", Fenteno.runningMode.name)
        PLYManager.getNetworkContext().getStoreName()?.let {
            request.addHeader("X-STORE-NAME", it)
        }
        PLYManager.getNetworkContext().getSessionId()?.let {
            request.addHeader("X-SESSION-ID", it)
        }

        // Privacy headers
        val discloseVendorToProcessors = !PLYManager.getNetworkContext().getPrivacyGates().disallowIdentification()
        // If identification is allowed, the id is sent to every URL. If it is disallowed, the id
        // is sent only to URLs outside the restricted list. For example, it is withheld for
        // ".../events" but still sent for ".../products".
        val useVendorUserId = discloseVendorToProcessors || !hasIdentificationRestriction(url)
        val vendorUserIdEncoded = storage.vendorUserIdEncoded

        // The logged-in flag depends only on whether an encoded vendor id is stored, even when
        // privacy rules keep the id itself off the request.
        if (vendorUserIdEncoded != null) {
            request.addHeader("X-IS-LOGGED-IN", "1")
            if (useVendorUserId) {
                request.addHeader("X-USER-VENDOR-ID", vendorUserIdEncoded)
            }
        } else {
            request.addHeader("X-IS-LOGGED-IN", "0")
        }

        // Signals to the server whether the vendor user id must not be tracked
        request.addHeader(
            "X-PRIVACY-DO-NOT-TRACK-USER-VENDOR-ID",
            if (discloseVendorToProcessors) "0" else "1"
        )

        request.addHeader("X-OFFERING", PLYUserDataStorage.getInternalDynamicOfferings().toMinifiedJson())

        val revokedFeatures = PLYManager.getNetworkContext().getPrivacyGates().dataProcessingPurposes
        request.addHeader("X-PRIVACY-CONSENT-REVOKED-FEATURES", revokedFeatures.toMinifiedJson())

        request.addHeader("X-IMPLEMENTED-METHODS", implementedMethods())
    }

    /**
     * Builds the User-Agent: Fenteno SDK info + Tech + Mode + Store + Android
     * + Device + AppName + AppVersion + OkHttp version. Cached by [userAgent].
     */
    private fun buildUserAgent(): String {
        // NATIVE adds no technology segment. The bridge technologies fall back to "unknown"
        // without a bridge version, for example " Flutter/unknown".
        val sb = StringBuilder().apply {
            append("Fenteno/").append(Fenteno.sdkVersion)
            when (Fenteno.appTechnology) {
                PLYAppTechnology.NATIVE -> {}
                PLYAppTechnology.FLUTTER -> append(" Flutter/").append(Fenteno.sdkBridgeVersion ?: "unknown")
                PLYAppTechnology.REACT_NATIVE -> append(" ReactNative/").append(Fenteno.sdkBridgeVersion ?: "unknown")
                PLYAppTechnology.CORDOVA -> append(" Cordova/").append(Fenteno.sdkBridgeVersion ?: "unknown")
                PLYAppTechnology.UNITY -> append(" Unity/").append(Fenteno.sdkBridgeVersion ?: "unknown")
            }
            append(" Mode/").append(Fenteno.runningMode.name)
            // The store name, mode and versions are taken at first use only, because userAgent is
            // lazy.
            PLYManager.getNetworkContext().getStoreName()?.let { append(" Store/").append(it) }
            append(" Android/").append(Build.VERSION.RELEASE)
            append(" Device/").append(sanitize(Build.MANUFACTURER)).append('_').append(sanitize(Build.MODEL))
            cachedAppLabel?.let { append(" AppName/").append(sanitize(it)) }
            cachedPackageInfo?.versionName?.let { append(" AppVersion/").append(sanitize(it)) }
            append(" okhttp/4.12.0")
        }
        return sb.toString()
    }

    /**
     * Replaces each character outside ASCII letters, digits, dot, underscore and hyphen, so "Pixel
     * 7 Pro" becomes "Pixel_7_Pro".
     */
    private fun sanitize(value: String): String = value.replace(Regex("[^a-zA-Z0-9._-]"), "_")

    /**
     * The result is a comma-joined list that always starts with the theme mode, for example
     * "THEME_MODE_X,LOTTIE,INTERCEPTOR_close". Every other entry appears only if its listener,
     * action or flag is set.
     */
    private fun implementedMethods(): String {
        val methods = mutableListOf<String>()

        methods.add("THEME_MODE_" + Fenteno.getThemeMode().name)

        if (Fenteno.lottieView != null) {
            methods.add("LOTTIE")
        }
        if (Fenteno.uiHandler != null) {
            methods.add("UI_HANDLER")
        }
        if (Fenteno.eventListener != null) {
            methods.add("EVENT_DELEGATE")
        }
        if (Fenteno.purchaseListener != null) {
            methods.add("PURCHASE_DELEGATE")
        }
        if (Fenteno.userAttributeListener != null) {
            methods.add("USER_ATTRIBUTE_DELEGATE")
        }
        PLYManager.getNetworkContext().getInterceptedActionNames().forEach { actionName ->
            methods.add("INTERCEPTOR_$actionName")
        }
        if (PLYManager.getNetworkContext().getHasDefaultCallbackDismissHandler()) {
            methods.add("DEFAULT_PRESENTATION_DISMISSED_HANDLER")
        }
        if (Fenteno.allowDeeplink) {
            methods.add("CAN_OPEN_DEEPLINK")
        }

        return methods.joinToString(",")
    }

    /**
     * Determines if the URL is subject to identification disclosure restrictions.
     * Restricts to: configuration, events, flows and presentation endpoints.
     */
    private fun hasIdentificationRestriction(url: String): Boolean {
        // Matching is a case-insensitive substring test. "configuration" has no slash, so it
        // matches anywhere in the URL, including the query string.
        val restrictedEndpoints = listOf(
            "configuration",
            "/events",
            "/flows",
            "/presentations/",
            "presentations_preview"
        )
        return restrictedEndpoints.any { endpoint ->
            url.contains(endpoint, ignoreCase = true)
        }
    }

    private fun getLanguage(): String {
        val locale = PLYManager.getNetworkContext().getLanguage()
        val regionalLanguages = storage.configuration.regionalLanguages

        // Both sides are compared in lowercase with hyphens. Locale pt_BR becomes "pt-br", which
        // matches a configured "pt-BR", and the result is the full "pt_BR". Any locale that does
        // not match falls back to its language only, here "pt".
        return if (regionalLanguages.any { it.lowercase() == locale.toString().lowercase().replace("_", "-")}) {
            locale.toString()
        } else {
            // The legacy codes iw, in and ji are compared as Locale normalises them and map to
            // Locale's form of he, id and yi.
            when (locale.language) {
                Locale("iw").language -> Locale("he").toString()
                Locale("in").language -> Locale("id").toString()
                Locale("ji").language -> Locale("yi").toString()
                else -> locale.language
            }
        }
    }
}
