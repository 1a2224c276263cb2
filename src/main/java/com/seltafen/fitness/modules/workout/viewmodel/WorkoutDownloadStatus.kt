package com.seltafen.fitness.modules.workout.viewmodel

/**
 * How much of a workout's downloadable media is on the device.
 */
enum class WorkoutDownloadStatus {
    NONE,
    NO_DOWNLOAD,
    DOWNLOAD_IN_PROGRESS,
    DOWNLOADED
}
