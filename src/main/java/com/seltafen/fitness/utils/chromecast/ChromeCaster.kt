/*
 * Default methods for casting video, built on a Cast session, session manager, context and
 * listener that the implementer supplies. Registering picks up the current session and adds the
 * listener. Ending unregisters the listener, ends the session and clears the cached reference. The
 * status checks read only the cached chromeCastSession.
 */
package com.seltafen.fitness.utils.chromecast

import com.seltafen.fitness.chromecast.CastChannel
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.SessionManager
import com.google.android.gms.cast.framework.SessionManagerListener
import com.google.android.gms.cast.framework.media.RemoteMediaClient

interface ChromeCaster {
    var chromeCastSession: CastSession?
    val chromeCastSessionManager: SessionManager
    val chromeCastContext: CastContext
    fun setupCastListener()
    val castChannel: CastChannel
    var chromeCastSessionManagerListener: SessionManagerListener<CastSession>

    fun getRemoteMediaClient(): RemoteMediaClient? = chromeCastSession?.remoteMediaClient

    /**
     * False when there is no remote media client, when the session is not connected, or when the
     * media is neither playing nor buffering.
     */
    fun isChromeCastPlaying(): Boolean =
        getRemoteMediaClient()?.run {
            return isChromeCastSessionConnected() && (isPlaying || isBuffering)
        } ?: false

    fun isChromeCastSessionConnected(): Boolean = chromeCastSession?.run {
        return isConnected
    } ?: false

    fun addChromeCastSessionListener() {
        // Seeds the cached session before listening, so a session that is already running is seen
        // without waiting for a callback.
        chromeCastSession = chromeCastContext.sessionManager.currentCastSession
        chromeCastSessionManager.addSessionManagerListener(chromeCastSessionManagerListener, CastSession::class.java)
    }

    fun removeChromeCastSessionListener() {
        chromeCastSessionManager.removeSessionManagerListener(chromeCastSessionManagerListener, CastSession::class.java)
    }

    fun endCurrentChromeCastSession() {
        // unregister the listener
        removeChromeCastSessionListener()
        // end session
        chromeCastSessionManager.endCurrentSession(true)
        // Clearing the reference makes the status checks return false afterwards.
        chromeCastSession = null
    }
}
