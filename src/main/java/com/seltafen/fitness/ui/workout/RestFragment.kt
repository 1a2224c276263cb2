/*
 * Shows the rest page for one position in a live workout, hosted inside a parent fragment that
 * owns the shared LiveWorkoutViewModel. The position comes from the arguments written by
 * instance(). viewInitialization obtains the view model scoped to the parent fragment, then wires
 * three observers. The rest timer feeds the countdown text, the active index triggers the spoken
 * cue for this page, and picker mode animates the video area between the parent's collapsed and
 * default heights. Each observer is bound to viewLifecycleOwner, so it stops when this page's view
 * is destroyed.
 */
package com.seltafen.fitness.ui.workout

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProviders
import com.seltafen.fitness.R
import com.seltafen.fitness.support.extension.getScreenWidth
import com.seltafen.fitness.support.extension.loadImage
import com.seltafen.fitness.support.extension.toChronometerTimeString
import com.seltafen.fitness.support.utils.ViewUtils
import com.seltafen.fitness.support.utils.animateToHeight
import com.seltafen.fitness.ui.core.BaseFragment
import com.seltafen.repository.prefs.AppPreference
import com.seltafen.repository.util.ConfigUtils
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

class RestFragment : BaseFragment<LiveWorkoutViewModel>() {

    companion object {
        private const val KEY_POSITION = "key_position"

        /**
         * Builds the page with its position stored under KEY_POSITION. A fragment created without
         * arguments skips all the timer, speech and picker wiring in viewInitialization.
         */
        fun instance(position: Int): RestFragment {
            return RestFragment().apply {
                arguments = Bundle().apply {
                    putInt(KEY_POSITION, position)
                }
            }
        }
    }

    override fun getLayoutRes() = R.layout.fragment_rest

    /**
     * Assigned in viewInitialization from the parent fragment's scope, so every rest and exercise
     * page under the same parent reads one instance. Reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var liveViewModel: LiveWorkoutViewModel

    override fun navigationBarColor() = com.seltafen.fitness.ui.R.color.live_workout_ex_header_bg

    override fun statusBarColor() = com.seltafen.fitness.ui.R.color.live_workout_bg

    /**
     * Resolved through Koin's activity-scoped shared view model, while the rest of this class
     * reads its state from liveViewModel.
     */
    override val viewModel: LiveWorkoutViewModel by sharedViewModel()

    val appPreference: AppPreference by inject()

    /**
     * Caps the video area's height at the screen width before the themed colour and the view-model
     * wiring are applied.
     */
    override fun viewInitialization(view: View) {
        super.viewInitialization(view)
        (requireView().findViewById<View>(R.id.videoView)
            .layoutParams as ConstraintLayout.LayoutParams).matchConstraintMaxHeight = getScreenWidth()

        activity?.let { it ->
            val typedArray = it.obtainStyledAttributes(intArrayOf(R.attr.live_wo_text_color))
            // The themed colour int becomes a hex string, so opaque white 0xFFFFFFFF turns into
            // "#ffffffff", which parseColor reads as AARRGGBB.
            var textColorString =
                "#".plus(
                    Integer.toHexString(
                        typedArray.getColor(
                            0,
                            ContextCompat.getColor(it, R.color.white)
                        )
                    )
                )

            requireView().findViewById<AppCompatTextView>(R.id.exerciseName)
                .setTextColor(Color.parseColor(textColorString))

            // The styled attributes are returned to the pool only after the colour has been read
            // from them.
            typedArray.recycle()
        }

        // requireParentFragment throws IllegalStateException if this page is not nested in another
        // fragment. The factory supplies the application and the preference store to a newly
        // created view model.
        liveViewModel = ViewModelProviders.of(
                requireParentFragment(),
                LiveWorkoutViewModel.PrefViewModelFactory(requireActivity().application,appPreference)
        )
                .get(LiveWorkoutViewModel::class.java)

        // When arguments exist but the key is missing, getInt yields 0, so the page binds to
        // position 0.
        arguments?.getInt(KEY_POSITION)?.let { position ->

            val restCell = liveViewModel.getRestCell(position)

            liveViewModel.restTimerLiveData.observe(viewLifecycleOwner, {
                val tvRestTimer =
                    requireView().findViewById<AppCompatTextView>(R.id.tvRestTimer)
                tvRestTimer.text = it.toChronometerTimeString()
            })

            requireView().findViewById<AppCompatImageView>(R.id.restBackground).loadImage(
                ViewUtils.getGradientDrawable(
                    ConfigUtils.getRestWOColors(),
                    GradientDrawable.Orientation.RIGHT_LEFT
                )
            )

            // If picker mode is already on when the view is built, the collapsed height is set
            // directly, without animating. The current height is kept when the parent is not a
            // LiveWorkoutFragment.
            if (liveViewModel.pickerMode.value == true) {
                requireView().findViewById<View>(R.id.videoView).layoutParams.height =
                    (parentFragment as? LiveWorkoutFragment)?.collapsedVideoViewHeight
                        ?: requireView().findViewById<View>(R.id.videoView).height
                requireView().findViewById<View>(R.id.videoView).requestLayout()
            }

            // Only the page whose position equals the active index requests speech, and null
            // indexes are ignored. Each new emission of the same index requests the cue again.
            liveViewModel.activeIndexLiveData.observe(viewLifecycleOwner, {
                it?.let {
                    if (position == it) {
                        liveViewModel.requestSpeech(restCell.buildSpeech(requireContext()))
                    }
                }
            })

            liveViewModel.pickerMode.observe(viewLifecycleOwner, {
                if (it == true) {
                    // The animation is skipped while the height is 0, as it is before the first
                    // layout pass, so an unmeasured view keeps its initial size.
                    if (requireView().findViewById<View>(R.id.videoView).height > 0)
                        requireView().findViewById<View>(R.id.videoView).animateToHeight(
                            (parentFragment as? LiveWorkoutFragment)?.collapsedVideoViewHeight
                                ?: requireView().findViewById<View>(R.id.videoView).height
                        )
                } else {
                    if (requireView().findViewById<View>(R.id.videoView).height > 0)
                        requireView().findViewById<View>(R.id.videoView).animateToHeight(
                            (parentFragment as? LiveWorkoutFragment)?.defaultVideoViewHeight
                                ?: requireView().findViewById<View>(R.id.videoView).height
                        )
                }

            })
        }
    }
}
