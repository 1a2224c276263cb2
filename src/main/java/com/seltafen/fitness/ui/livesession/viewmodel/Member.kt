package com.seltafen.fitness.ui.livesession.viewmodel

import com.twilio.video.AudioTrack
import com.twilio.video.Participant
import com.twilio.video.Room
import com.twilio.video.VideoTrack

/**
 * One side of a call: its participant once in the room, its tracks and its connection state.
 */
class Member(
    var participant: Participant? = null,
    var videoTrack: VideoTrack? = null,
    var audioTrack: AudioTrack? = null,
    var room: Room? = null,
    var name: String? = null,
    var callState: CallState
)
