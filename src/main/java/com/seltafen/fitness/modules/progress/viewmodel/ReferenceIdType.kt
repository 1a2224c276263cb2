package com.seltafen.fitness.modules.progress.viewmodel

/**
 * The sources a measurement comparison waits for.
 */
enum class ReferenceIdType {
    MEASUREMENT_PROGRESS,
    USER_DATA
}
