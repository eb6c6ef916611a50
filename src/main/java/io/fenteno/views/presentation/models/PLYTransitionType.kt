package io.fenteno.views.presentation.models

/** How a screen or flow step enters: full screen by default, or pushed, modal, drawer or pop-in. */
enum class PLYTransitionType {
    DEFAULT,
    PUSH,
    MODAL,
    DRAWER,
    POPIN,
}
