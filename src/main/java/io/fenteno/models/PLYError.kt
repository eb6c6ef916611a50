package io.fenteno.models

/**
 * Errors the SDK reports to the app, through callbacks, purchase states and outcomes, or thrown.
 */
sealed class PLYError(message: String? = null, cause: Throwable? = null) : Exception(message, cause) {

    /** Any other failure; [error] is the exception behind it, if any. */
    class Unknown(val error: Throwable? = null) : PLYError(error?.message, error) {
        override var message: String? = error?.message ?: "Unknown error"
    }

    /** The SDK is not configured for this call, e.g. purchases in Observer running mode. */
    object Configuration : PLYError("The SDK configuration does not allow this operation")

    object NoStoreConfigured : PLYError("No store is configured")

    class InvalidStoreVersion(message: String) : PLYError(message)

    /** A backend request failed; [code] is its HTTP status, null when no answer came. */
    class Network(val code: Int?, message: String? = null) :
        PLYError(message ?: "Network error${code?.let { " ($it)" } ?: ""}")

    object ProductNotFound : PLYError("Product not found")

    object CloudServiceNetworkConnectionFailed : PLYError("Unable to connect to the store")

    class ValidationFailed : PLYError("The receipt could not be validated")

    object AbsentReceipt : PLYError("No receipt found")
}
