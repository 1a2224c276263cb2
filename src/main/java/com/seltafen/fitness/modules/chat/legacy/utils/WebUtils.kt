package com.seltafen.fitness.modules.chat.legacy.utils

object WebUtils {
    /**
     * Connect and read timeout of a link preview fetch.
     */
    const val TIMEOUT_MILLIS = 10_000
}
