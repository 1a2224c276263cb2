package com.seltafen.fitness.ui.livesession

/**
 * How the two video feeds share the call screen: a small card over the main feed, or side by side.
 */
enum class LayoutStyle {
    PIP,
    SPLIT
}
