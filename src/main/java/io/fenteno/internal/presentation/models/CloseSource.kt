package io.fenteno.internal.presentation.models

/**
 * Who closes the presentation: the system (back press, activity finishing) or the SDK itself,
 * closing either the top screen or all of them.
 */
sealed class CloseSource(val closeAll: Boolean) {
    object SYSTEM : CloseSource(false)
    class SDK(closeAll: Boolean) : CloseSource(closeAll)
}
