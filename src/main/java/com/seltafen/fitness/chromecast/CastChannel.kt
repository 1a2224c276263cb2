/*
 * Relays text messages between the app and a Cast receiver over one fixed custom namespace. The
 * session given to addSession is used both for sending and for registering this object as the
 * receive callback, and incoming messages go to the current listener. addSession must run before
 * setCastChannelListener, since registration happens only when a session is set.
 */
package com.seltafen.fitness.chromecast

import com.google.android.gms.cast.Cast
import com.google.android.gms.cast.CastDevice
import com.google.android.gms.cast.framework.CastSession
import timber.log.Timber
import java.io.IOException

class CastChannel : Cast.MessageReceivedCallback {

    private var castSession: CastSession? = null
    private var castChannelListener: CastChannelListener? = null

    /**
     * Send a text message to the receiver
     *
     * @param message the message to send as string
     */
    fun sendMessage(message: String) {
        // Copied to a local so the null check holds; with no session the message is dropped
        // silently.
        val session = castSession
        // Send custom message object to Cast Device
        if (session != null) {
            val result =
                session.sendMessage("urn:x-cast:com.seltafen.cast", message)
            // A failure is only logged, and the caller is never told.
            result?.setResultCallback {
                if (!it.isSuccess) {
                    Timber.e("Sending message to CHROME_CAST_CHANNEL failed")
                }
            }
        }
    }

    fun addSession(castSession: CastSession) {
        this.castSession = castSession
    }

    /**
     * Listen to the messages from the receiver
     */
    @Throws(IOException::class)
    fun setCastChannelListener(listener: CastChannelListener) {
        castChannelListener = listener
        // With no session yet, the listener is stored but nothing is registered, so no messages
        // arrive.
        castSession?.setMessageReceivedCallbacks("urn:x-cast:com.seltafen.cast", this)
    }

    fun removeCastChannelListener() {
        // The session callback stays registered, and later messages are ignored.
        castChannelListener = null
    }

    override fun onMessageReceived(castDevice: CastDevice, nameSpace: String, message: String) {
        castChannelListener?.onCastChannelMessageReceived(message)
    }
}
