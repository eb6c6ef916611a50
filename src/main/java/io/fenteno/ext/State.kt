package io.fenteno.ext

import io.fenteno.models.PLYError

/**
 * State of the store's purchase process. States reporting a failure carry [error].
 */
sealed class State {
    var error: PLYError? = null

    object Empty : State()
    object Setup : State()
    object RestoreStarted : State()
    object PurchaseFailed : State()
    class PurchaseComplete : State()
    class Error(val code: Int) : State()
    class RestorationFailed(val isSilent: Boolean) : State()
}
