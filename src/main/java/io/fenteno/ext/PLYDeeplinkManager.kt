package io.fenteno.ext

import android.app.Activity
import android.net.Uri
import io.fenteno.common.fentenoScope
import io.fenteno.managers.PLYManager
import io.fenteno.managers.presentation.displayAsyncPresentation
import io.fenteno.models.presentation.PLYPresentationRequest
import io.fenteno.views.presentation.PLYPresentationViewController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Routes the deeplinks meant for Fenteno (host "ply", e.g. `ply/trigger_event/<event>`).
 * A deeplink that cannot be opened yet (SDK not configured, deeplinks or campaigns disallowed)
 * is kept until [openDeepLinks].
 */
object PLYDeeplinkManager {

    private const val HOST = "ply"
    private const val TRIGGER_EVENT = "trigger_event"

    private val pending = mutableListOf<Uri>()

    /**
     * @return true when the deeplink is Fenteno's (opened now or kept for later), false otherwise
     */
    fun handle(uri: Uri, activity: Activity? = null): Boolean {
        if (uri.host != HOST) return false
        if (canOpen(uri)) {
            open(uri, activity)
        } else {
            PLYLogger.d("Deeplink $uri kept until it can be opened")
            synchronized(pending) { pending.add(uri) }
        }
        return true
    }

    /**
     * Opens the kept deeplinks that can be opened now.
     */
    fun openDeepLinks() {
        val ready = synchronized(pending) {
            pending.filter { canOpen(it) }.also { pending.removeAll(it) }
        }
        ready.forEach { open(it, null) }
    }

    fun reset() {
        synchronized(pending) { pending.clear() }
    }

    private fun canOpen(uri: Uri): Boolean =
        PLYManager.isConfigured && Fenteno.allowDeeplink &&
            (Fenteno.allowCampaigns || uri.pathSegments.firstOrNull() != TRIGGER_EVENT)

    /**
     * The presentation a deeplink names: `ply/presentations/<id>`, `ply/placements/<id>`,
     * `ply/flows/<id>` (its first step) or `ply/trigger_event/<event>?campaignIds=a,b`.
     */
    private fun request(uri: Uri): PLYPresentationRequest? {
        val id = uri.pathSegments.getOrNull(1) ?: return null
        return when (uri.pathSegments.first()) {
            "presentations" -> PLYPresentationRequest(presentationId = id)
            "placements" -> PLYPresentationRequest(placementId = id)
            "flows" -> PLYPresentationRequest(flowId = id)
            TRIGGER_EVENT -> PLYPresentationRequest(
                eventId = id,
                campaignIds = uri.getQueryParameter("campaignIds")?.split(',')?.filter { it.isNotBlank() }.orEmpty(),
            )
            else -> null
        }
    }

    private fun open(uri: Uri, activity: Activity?) {
        val request = request(uri) ?: return PLYLogger.w("Deeplink $uri names no presentation")
        val context = activity ?: PLYManager.safeContext ?: return
        fentenoScope.launch(Dispatchers.Main) {
            try {
                PLYEvent.fromDeeplink = true
                displayAsyncPresentation(context, null, null, request = request) {
                    PLYPresentationViewController.defaultCallbackDismissHandler?.invoke(it)
                }
            } catch (e: Throwable) {
                PLYEvent.fromDeeplink = false
                PLYLogger.e("Unable to display the presentation of deeplink $uri", e)
            }
        }
    }
}
