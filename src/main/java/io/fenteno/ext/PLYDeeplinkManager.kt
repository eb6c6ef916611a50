package io.fenteno.ext

import android.app.Activity
import android.net.Uri
import io.fenteno.common.fentenoScope
import io.fenteno.managers.PLYManager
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

    private fun open(uri: Uri, activity: Activity?) {
        fentenoScope.launch {
            TODO("Displaying the presentation of deeplink $uri (activity $activity) comes with the deeplinks issue")
        }
    }
}
