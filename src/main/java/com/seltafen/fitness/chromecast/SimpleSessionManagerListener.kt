/*
 * Adapts the Cast session lifecycle callbacks to a smaller set of abstract hooks, calling
 * dumpError with the callback name first. Subclasses learn that a session is usable through
 * onCastSessionStarted, on a fresh start or on a resume after suspension. They learn it is going
 * away through onCastSessionEnding, which fires for ending, ended and suspended alike. Start
 * failures, resume failures and resuming are only logged.
 */
package com.seltafen.fitness.chromecast

import com.seltafen.fitness.support.utils.dumpError
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.SessionManagerListener

/**
 * Simplified SessionManagerListener for listening to Cast session lifecycle events.
 */
abstract class SimpleSessionManagerListener : SessionManagerListener<CastSession> {
    abstract fun onCastSessionStarting(session: CastSession)
    abstract fun onCastSessionStartFailed(session: CastSession, id: String)
    abstract fun onCastSessionStarted(session: CastSession, sessionId: String)
    abstract fun onCastSessionSuspended(session: CastSession, id: String)
    abstract fun onCastSessionEnding(session: CastSession)

    override fun onSessionStarting(session: CastSession) {
        dumpError("CAST -> onSessionStarting")
        onCastSessionStarting(session)
    }

    override fun onSessionStartFailed(session: CastSession, error: Int) {
        dumpError("CAST -> onSessionStartFailed")
    }

    override fun onSessionStarted(session: CastSession, sessionId: String) {
        dumpError("CAST -> onSessionStarted")
        onCastSessionStarted(session, sessionId)
    }

    override fun onSessionEnded(session: CastSession, error: Int) {
        dumpError("CAST -> onSessionEnded")
        // An ending session reports ending and then ended, so this hook can run twice for one
        // session.
        onCastSessionEnding(session)
    }

    override fun onSessionResumed(session: CastSession, wasSuspended: Boolean) {
        dumpError("CAST -> onSessionResumed")
        if(wasSuspended)
            // A resume without a prior suspension skips the start hook, and a null session id is
            // passed on as an empty string.
            onCastSessionStarted(session, session.sessionId?:"")
    }

    override fun onSessionResumeFailed(session: CastSession, error: Int) {
        dumpError("CAST -> onSessionResumeFailed")
    }

    override fun onSessionSuspended(session: CastSession, reason: Int) {
        dumpError("CAST -> onSessionSuspended")
        onCastSessionEnding(session)
    }

    override fun onSessionEnding(session: CastSession) {
        dumpError("CAST -> onSessionEnding")
        onCastSessionEnding(session)
    }

    override fun onSessionResuming(session: CastSession, sessionId: String) {
        dumpError("CAST -> onSessionResuming")
    }
}
