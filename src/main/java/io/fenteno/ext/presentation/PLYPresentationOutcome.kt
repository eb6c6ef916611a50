package io.fenteno.ext.presentation

import io.fenteno.models.PLYError
import io.fenteno.models.PLYPlan

/**
 * What a displayed presentation ended with, handed to the dismiss callback.
 *
 * @property error set when the presentation could not be displayed
 * @property isFallback true when the presentation shown was the fallback one
 */
data class PLYPresentationOutcome(
    val presentation: PLYPresentationBase.Loaded? = null,
    val purchaseResult: PLYPurchaseResult? = null,
    val plan: PLYPlan? = null,
    val closeReason: PLYCloseReason? = null,
    val error: PLYError? = null,
    val isFallback: Boolean? = null,
)
