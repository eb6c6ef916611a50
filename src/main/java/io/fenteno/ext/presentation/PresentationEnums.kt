package io.fenteno.ext.presentation

/**
 * Kind of presentation. CLIENT marks a paywall the app displays itself.
 */
enum class PLYPresentationType {
    NORMAL,
    FALLBACK,
    CLIENT,
}

/**
 * How a presentation is requested: normally, or as a console preview.
 */
enum class PLYPresentationDisplayMode {
    DEFAULT,
    PREVIEW,
}

/**
 * Why a presentation was closed.
 */
enum class PLYCloseReason {
    /** The app closed it (e.g. [io.fenteno.ext.Fenteno.closeAllScreens]). */
    PROGRAMMATIC,
    /** A close button of the presentation. */
    BUTTON,
    /** The system back gesture or button. */
    BACK_SYSTEM,
}

/**
 * Result of the purchase part of a presentation.
 */
enum class PLYPurchaseResult {
    PURCHASED,
    RESTORED,
    CANCELLED,
}
