/*
 * Connection phases of a call; each Member keeps its own in callState.
 */
package com.seltafen.fitness.ui.livesession.viewmodel

enum class CallState {
    CONNECTING,
    CONNECTED,
    RECONNECTING,
    DISCONNECTED
}
