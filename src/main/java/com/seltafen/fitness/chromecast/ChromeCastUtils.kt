/*
 * Holds the app's one cast state: the current cast session, the shared CastContext with its
 * session manager, and one cast channel. setupCastListener must run before
 * chromeCastSessionManagerListener is read, because that field is lateinit. The listener records
 * the session when a cast session starts, hands it to the channel, and clears the session when it
 * starts ending. setChromeCastButtonTint styles a cast button's icon on its own.
 */
package com.seltafen.fitness.chromecast

import android.view.ContextThemeWrapper
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.mediarouter.app.MediaRouteButton
import com.seltafen.fitness.utils.chromecast.ChromeCaster
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.SessionManager
import com.google.android.gms.cast.framework.SessionManagerListener

/**
 * The app's cast session and its message channel, and the cast button's look.
 */
object ChromeCastUtils : ChromeCaster {

    override var chromeCastSession: CastSession? = null
    /**
     * Fetched on first use, which needs the shared CastContext to exist already; the !! throws if
     * it doesn't.
     */
    override val chromeCastContext: CastContext by lazy { CastContext.getSharedInstance()!! }
    override val chromeCastSessionManager: SessionManager
        get() = chromeCastContext.sessionManager
    override val castChannel = CastChannel()
    /**
     * Reading this before setupCastListener throws UninitializedPropertyAccessException.
     */
    override lateinit var chromeCastSessionManagerListener: SessionManagerListener<CastSession>

    /**
     * Follows the current session and hands it to the cast channel.
     */
    override fun setupCastListener() {
        chromeCastSessionManagerListener = object : SimpleSessionManagerListener() {
            override fun onCastSessionStarting(session: CastSession) {}

            override fun onCastSessionStartFailed(session: CastSession, id: String) {}

            override fun onCastSessionStarted(session: CastSession, sessionId: String) {
                chromeCastSession = session
                castChannel.addSession(session)
            }

            override fun onCastSessionSuspended(session: CastSession, id: String) {}

            override fun onCastSessionEnding(session: CastSession) {
                // Cleared as soon as the session begins ending; a suspension leaves it set.
                chromeCastSession = null
            }
        }
    }

    /**
     * Tints the cast icon of the button with the given colour.
     */
    fun setChromeCastButtonTint(button: MediaRouteButton, @ColorRes color: Int) {
        // Reads the route-enabled icon from the MediaRouter theme's button style rather than from
        // the button's own theme.
        val castContext = ContextThemeWrapper(button.context, androidx.mediarouter.R.style.Theme_MediaRouter)
        val attributes = castContext.obtainStyledAttributes(
            null,
            androidx.mediarouter.R.styleable.MediaRouteButton,
            androidx.mediarouter.R.attr.mediaRouteButtonStyle,
            0
        )
        val drawable = attributes.getDrawable(androidx.mediarouter.R.styleable.MediaRouteButton_externalRouteEnabledDrawable)
        // The attributes are recycled before tinting; the drawable read from them stays usable.
        attributes.recycle()
        drawable?.let {
            DrawableCompat.setTint(it, ContextCompat.getColor(button.context, color))
            button.setRemoteIndicatorDrawable(it)
        }
    }
}
