/*
 * Parcelable video-call details mapped to the same Firestore field names as VideoCall, but with
 * different defaults and nullability.
 */
package com.seltafen.repository.data

import android.os.Parcelable
import com.google.firebase.firestore.PropertyName
import kotlinx.parcelize.Parcelize

/**
 * Here duration and num_sessions default to null, and includes_calls is non-null and defaults to
 * false.
 */
@Parcelize
data class VideoCallInfo(
    @get:PropertyName("duration")
    @set:PropertyName("duration")
    var duration: Int? = null,
    @get:PropertyName("frequency")
    @set:PropertyName("frequency")
    var frequency: String? = null,
    @get:PropertyName("includes_calls")
    @set:PropertyName("includes_calls")
    var includes_calls: Boolean = false,
    @get:PropertyName("num_sessions")
    @set:PropertyName("num_sessions")
    var num_sessions: Int? = null
) : Parcelable
