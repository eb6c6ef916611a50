package io.fenteno.views.flows

import io.fenteno.ext.presentation.PLYPresentationBase

/** A flow step container that can stack further steps inside itself (PUSH transition). */
internal interface PLYPushableContainer {
    /** Whether back may dismiss this container when nothing is pushed. */
    val isDismissible: Boolean

    /** Number of steps pushed inside this container. */
    val pushedStepCount: Int

    fun pushStep(presentation: PLYPresentationBase.Loaded)

    fun popPushedStep()
}
