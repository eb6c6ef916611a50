package io.fenteno.views.presentation

/** Theme used by presentations: always light, always dark, or following the system setting. */
enum class PLYThemeMode {
    LIGHT,
    DARK,
    SYSTEM,
}
