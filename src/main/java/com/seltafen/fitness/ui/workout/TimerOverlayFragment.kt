/*
 * Shows a full-screen countdown overlay before a workout, cardio session or single video begins.
 * instance() stores the countdown length, 3 seconds by default, and a gradient colour pair in the
 * arguments. viewInitialization paints the gradient, waits 500 ms, then runs a one-second-interval
 * CountDownTimer that updates the digit. When it finishes, the overlay pops itself from the back
 * stack and asks whichever known parent type hosts it to start.
 */
package com.seltafen.fitness.ui.workout

import android.graphics.Color
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.seltafen.fitness.R
import com.seltafen.fitness.support.utils.ViewUtils
import com.seltafen.fitness.support.utils.dump
import com.seltafen.fitness.ui.core.BaseFragment
import com.seltafen.repository.util.ConfigUtils
import org.koin.android.ext.android.inject
import android.os.Bundle
import android.view.View

class TimerOverlayFragment : BaseFragment<LiveWorkoutViewModel>() {

    override fun getLayoutRes() = R.layout.fragment_timer_overlay

    private fun setupView() {}

    companion object {
        private const val KEY_TIME = "key_time"
        private const val KEY_COLOR_ARRAY = "key_color_array"

        /**
         * When no colours are passed, a fixed dark two-colour gradient is stored, so the key is
         * always present for instances built here.
         */
        fun instance(
            colorArray: IntArray? = null,
            time: Int = 3
        ): TimerOverlayFragment {
            return TimerOverlayFragment().apply {

                val colors = colorArray
                    ?: mutableListOf(
                        Color.parseColor("#15131a"),
                        Color.parseColor("#353040")
                    ).toIntArray()

                arguments = Bundle().apply {
                    putInt(KEY_TIME, time)
                    putIntArray(KEY_COLOR_ARRAY, colors)
                }
            }
        }
    }

    override fun navigationBarColor() = R.color.black

    override fun statusBarColor() = R.color.black

    override val viewModel: LiveWorkoutViewModel by inject()

    override fun viewInitialization(view: View) {
        super.viewInitialization(view)
        setupView()

        var duration = 3

        // Falls back to 3 seconds when the key is missing, matching the default of instance().
        arguments?.getInt(KEY_TIME, 3)?.let {
            duration = it
        }

        val colors = arguments?.getIntArray(KEY_COLOR_ARRAY)

        // The countdown starts 500 ms after view setup, and 3 seconds gives a 3000 ms timer that
        // ticks every 1000 ms.
        Handler(Looper.getMainLooper()).postDelayed(
                {
                    Timer(
                        1000L * duration,
                        1000L
                    ).start()
                },
                500
        )

        // Uses the cardio colours from ConfigUtils only when the arguments carry no colour array.
        requireView().findViewById<ConstraintLayout>(R.id.constraintLayout).apply {
            background = ViewUtils.getGradientDrawable(
                    colors ?: ConfigUtils.getCardioColors()
            )
        }
    }

    private inner class Timer(private val duration: Long, private val interval: Long) : CountDownTimer(duration, interval) {
        override fun onFinish() {
            try {
                // Popping runs first and each cast is tried in turn, so only the parent matching
                // one of the three types is started. An IllegalStateException, for example from
                // parentFragmentManager once the fragment is detached, is logged through dump
                // instead of crashing.
                parentFragmentManager.popBackStack()
                (parentFragment as? LiveWorkoutFragment)?.startWorkout()
                (parentFragment as? LiveCardioFragment)?.startCardio()
                (parentFragment as? SingleVideoFragment)?.startWorkout()
            } catch (e: IllegalStateException) {
                dump(e.message.toString())
            }
        }

        override fun onTick(millisUntilFinished: Long) {
            // Ticks are ignored while the fragment is not visible. Integer division shows whole
            // seconds, so 2400 ms remaining displays "2".
            if (isVisible) {
                requireView().findViewById<AppCompatTextView>(R.id.tvTimer).apply {
                    text = (millisUntilFinished / 1000).toString()
                }
            }
        }
    }
}
