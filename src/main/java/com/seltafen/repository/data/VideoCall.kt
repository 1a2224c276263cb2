/*
 * Parcelable video-call settings whose properties map to snake_case Firestore fields through
 * PropertyName on both the getter and the setter.
 */
package com.seltafen.repository.data

import android.os.Parcelable
import com.google.firebase.firestore.PropertyName
import kotlinx.parcelize.Parcelize

/**
 * Every property has a default, which gives Firestore a no-argument constructor; duration and
 * numSessions start at 0.
 */
@Parcelize
data class VideoCall(
    @get:PropertyName("duration")
    @set:PropertyName("duration")
    var duration: Int? = 0,
    @get:PropertyName("frequency")
    @set:PropertyName("frequency")
    var frequency: String? = null,
    @get:PropertyName("includes_calls")
    @set:PropertyName("includes_calls")
    var includesCalls: Boolean? = null,
    @get:PropertyName("num_sessions")
    @set:PropertyName("num_sessions")
    var numSessions: Int? = 0
) : Parcelable
