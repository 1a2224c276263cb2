package com.seltafen.fitness.chromecast

/**
 * Where the workout video plays: on the device or on a cast receiver.
 */
enum class VideoPlayerTarget {
    LOCAL,
    CHROMECAST
}
