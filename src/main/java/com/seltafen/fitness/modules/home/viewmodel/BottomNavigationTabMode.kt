package com.seltafen.fitness.modules.home.viewmodel

/**
 * The bottom tab sets: with the explore tab, without it, or without it and with progress split
 * into progress and trends.
 */
enum class BottomNavigationTabMode {
    WITH_EXPLORE,
    WITHOUT_EXPLORE,
    WITHOUT_EXPLORE_SPLIT_PROGRESS
}
