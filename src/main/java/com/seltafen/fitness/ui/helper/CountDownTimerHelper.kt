/*
 * Shows a seconds countdown in a TextView through a CountDownTimer ticking once a second.
 * isCountingDown blocks a second start and is cleared on finish or cancel. When the helper is
 * bound, cancelTimer runs on ON_PAUSE and also hides the text.
 */
package com.seltafen.fitness.ui.helper

import android.os.CountDownTimer
import android.view.View
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.OnLifecycleEvent
import com.seltafen.fitness.ui.BaseLifecycleObserver

/**
 * Counts down whole seconds in a TextView, then runs onTimerFinish. A count still running when the
 * bound lifecycle pauses is dropped.
 */
class CountDownTimerHelper(
    private val textView: TextView,
    var isCountingDown: Boolean = false,
    private val onTimerFinish: () -> Unit
) : BaseLifecycleObserver {

    private var timer: CountDownTimer? = null

    fun startTimer(seconds: Int) {
        // Ignored while a count runs, so the first call's timer keeps going.
        if (isCountingDown) return
        isCountingDown = true
        textView.text = seconds.toString()
        timer = object : CountDownTimer(seconds * 1000L, 1000L) {
            override fun onTick(millisUntilFinished: Long) {
                // Rounds up: 2400 ms left shows 3 and 1 ms shows 1, so a tick never shows 0.
                textView.text = ((millisUntilFinished + 999) / 1000).toString()
            }

            override fun onFinish() {
                isCountingDown = false
                onTimerFinish()
            }
        }.start()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun cancelTimer() {
        // Nothing to cancel once finished, so the text stays visible then.
        if (!isCountingDown) return
        timer?.cancel()
        isCountingDown = false
        textView.visibility = View.GONE
    }
}
