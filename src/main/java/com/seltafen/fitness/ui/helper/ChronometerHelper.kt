package com.seltafen.fitness.ui.helper

import android.os.SystemClock
import android.widget.Chronometer
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.OnLifecycleEvent
import com.seltafen.fitness.ui.BaseLifecycleObserver

/**
 * Drives a Chronometer that can be paused and resumed. While bound to a lifecycle it also pauses
 * when the screen is paused and resumes with it.
 */
class ChronometerHelper(private val chronometer: Chronometer) : BaseLifecycleObserver {

    private var offset: Long = 0
    private var isRunning = false

    /**
     * Time already counted, in ms, from which the chronometer starts.
     */
    fun setInitialOffset(duration: Int) {
        offset = duration.toLong()
        if (isRunning) chronometer.base = SystemClock.elapsedRealtime() - offset
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun startChronometer() {
        if (isRunning) return
        chronometer.base = SystemClock.elapsedRealtime() - offset
        chronometer.start()
        isRunning = true
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun pauseChronometer() {
        if (!isRunning) return
        offset = SystemClock.elapsedRealtime() - chronometer.base
        chronometer.stop()
        isRunning = false
    }

    fun getCompletedTimeInSec(): Long {
        val elapsed = if (isRunning) SystemClock.elapsedRealtime() - chronometer.base else offset
        return elapsed / 1000
    }
}
