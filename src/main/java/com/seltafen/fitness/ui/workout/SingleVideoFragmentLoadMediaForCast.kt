/*
 * Starts playback of a video URL on the current Chromecast session on behalf of
 * SingleVideoFragment. The fragment's chromecast timer is started first, and an empty URL ends the
 * session instead of loading anything. Otherwise it builds movie metadata from the workout, picks
 * a start offset and loads the media with autoplay. It then keeps the remote client and attaches
 * the fragment's progress listener.
 */
package com.seltafen.fitness.ui.workout

import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaLoadRequestData
import com.google.android.gms.cast.MediaMetadata
import com.google.android.gms.cast.framework.media.RemoteMediaClient

internal fun SingleVideoFragment.loadMediaForCast(
        chromecastPlayableVideoForVimeo: String,
        position: Long?
) {
    startTimerForChromecast()
    // endCurrentSession(false) ends the session without stopping casting on the receiver.
    if (chromecastPlayableVideoForVimeo.isEmpty()) {
        mSessionManager?.endCurrentSession(false)
        return
    }
    val mediaMetadata = MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE)
    // The subtitle prefers desc, then altNameLocalized, then an empty string when there is no
    // workout.
    mediaMetadata.putString(MediaMetadata.KEY_TITLE, liveViewModel.workout?.name.orEmpty())
    mediaMetadata.putString(
            MediaMetadata.KEY_SUBTITLE,
            liveViewModel.workout?.desc ?: liveViewModel.workout?.altNameLocalized ?: ""
    )

    val media = MediaInfo.Builder(chromecastPlayableVideoForVimeo).setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
            .setMetadata(mediaMetadata).build()
    activity?.applicationContext?.let {
        // An explicit position wins. Otherwise a YouTube player's progress in seconds is scaled to
        // milliseconds, so 12 becomes 12000, and failing that the local player's position is used.
        val duration = position ?: if (ytPlayer != null) {
            ytPlaybackProgress.completed * 1000
        } else {
            playerHelper.currentPosition
        }

        val mCastSession = mSessionManager?.currentCastSession
        val remoteMediaClient: RemoteMediaClient? = mCastSession?.remoteMediaClient

        val mediaLoadRequestData = MediaLoadRequestData.Builder()
                .setMediaInfo(media)
                .setAutoplay(true)
                .setCurrentTime(duration)
                .build()
        // Without a current cast session the client is null, nothing loads, and mRemoteMediaClient
        // is cleared to null.
        remoteMediaClient?.load(mediaLoadRequestData)
        mRemoteMediaClient = remoteMediaClient
        // The listener is called about every 1000 ms of remote playback.
        mRemoteMediaClient?.addProgressListener(progressListener, 1000)
    }
}
