/*
 * Shows the detail screen for a workout or a cardio session in one container, and sends system
 * events to whichever fragment is currently on top. On creation it may mark the window secure,
 * depending on the view model's shouldRecord flag. It then fetches the shared Cast context and
 * picks a home fragment from the intent's "workout_type" extra, passing it the "workoutData" and
 * "selectedDate" extras. Activity results go to that home fragment, and back presses go to the
 * topmost content fragment. Destroying the activity clears state held on ExerciseRepository.
 */
package com.seltafen.fitness.ui.workout

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle
import android.view.WindowManager
import com.seltafen.fitness.R
import com.seltafen.fitness.modules.home.HomeDataUtils
import com.seltafen.fitness.modules.workout.view.AbstractWorkoutDetailActivity
import com.seltafen.fitness.ui.contract.FragmentNavigation
import com.seltafen.fitness.ui.workout.workoutdetailhome.CardioDetailHomeFragment
import com.seltafen.fitness.ui.workout.workoutdetailhome.WorkoutDetailHomeFragment
import com.seltafen.fitness.ui.workout.workoutmarkcomplete.WorkoutMarkCompleteFragment
import com.seltafen.fitness.ui.workout.workoutprogress.WorkoutPausedFragment
import com.seltafen.fitness.ui.workout.workoutsettings.WorkoutSettingFragment
import com.seltafen.fitness.ui.workout.workoutsummary.WorkoutSummaryFragment
import com.seltafen.repository.core.ExerciseRepository
import com.seltafen.repository.data.Workout
import com.bumptech.glide.manager.SupportRequestManagerFragment
import com.google.android.gms.cast.framework.CastContext

class WorkoutDetailActivity : AbstractWorkoutDetailActivity(), FragmentNavigation {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // When shouldRecord is false, FLAG_SECURE stops screenshots and screen recording of this
        // window and blanks it in the recent-apps preview.
        if (!viewModel.shouldRecord) {
            window.setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE
            )
        }
        // getSharedInstance creates the Cast context the first time it is called, so it already
        // exists when the fragments added below start up.
        CastContext.getSharedInstance(this)
        initializeFragment()
    }

    private fun initializeFragment() {

        val workData = intent.getParcelableExtra<Workout>("workoutData")
        val workoutType = intent.getStringExtra("workout_type")
        // Five type values count as a regular workout, and CARDIO gets its own fragment. Any other
        // value, including a missing extra that reads as null, adds no fragment and leaves
        // workout_details empty.
        val isWorkout = workoutType == HomeDataUtils.WorkoutTypes.WORKOUT.value ||
                workoutType == HomeDataUtils.WorkoutTypes.BREATH.value ||
                workoutType == HomeDataUtils.WorkoutTypes.FLEXIBILITY.value ||
                workoutType == HomeDataUtils.WorkoutTypes.YOGA.value ||
                workoutType == HomeDataUtils.WorkoutTypes.MOBILITY.value
        if (isWorkout) {
            // A missing selectedDate extra is passed as an empty string, never as null.
            addFragments(
                this,
                WorkoutDetailHomeFragment.newInstance(workData, intent.getStringExtra("selectedDate")
                    ?: ""),
                R.id.workout_details, false, true, false
            )
        } else if (workoutType == HomeDataUtils.WorkoutTypes.CARDIO.value) {
            addFragments(
                this,
                CardioDetailHomeFragment.newInstance(workData, intent.getStringExtra("selectedDate")
                    ?: ""),
                R.id.workout_details, false, true, false
            )
        }
    }


    /**
     * The result goes to the first home fragment in fragment-manager order. If neither kind of
     * home fragment is attached, the result is dropped.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        supportFragmentManager.fragments.firstOrNull {
            it is WorkoutDetailHomeFragment || it is CardioDetailHomeFragment
        }?.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * In landscape, back only switches the screen to portrait; the next press, made in portrait,
     * goes through the fragment routing below.
     */
    override fun onBackPressed() {
        if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        } else {
            if (supportFragmentManager.fragments.isNotEmpty()) {
                var fragment = supportFragmentManager.fragments.last()
                // Glide's request manager fragment may sit on top; use the one below it
                if (supportFragmentManager.fragments.size > 1
                    && fragment is SupportRequestManagerFragment) {
                    // Example: with fragments [Home, LiveWorkout, RequestManager], the last one is
                    // Glide's at index 2, so index 1, LiveWorkout, handles back. The size check
                    // keeps the index from falling to -1.
                    fragment = supportFragmentManager.fragments
                        .get(supportFragmentManager.fragments.indexOf(fragment) - 1)
                }
                // The four live and edit fragments handle back themselves, and a paused screen
                // returns without doing anything, so back is swallowed while paused.
                when (fragment) {
                    is LiveWorkoutFragment -> {
                        fragment.onBackPressed()
                    }
                    is LiveCardioFragment -> {
                        fragment.onBackPressed()
                    }
                    is SingleVideoFragment -> {
                        fragment.onBackPressed()
                    }
                    is RepWeightEditFragment -> {
                        fragment.onBackPressed()
                    }
                    is WorkoutSettingFragment -> {
                        // Closing settings pops them off the stack and restarts the live workout,
                        // found by its class-name tag. If no fragment has that tag, only the pop
                        // happens.
                        supportFragmentManager.popBackStack()
                        (supportFragmentManager
                            .findFragmentByTag(LiveWorkoutFragment::class.java.name) as? LiveWorkoutFragment)
                            ?.onResumeExercise()
                    }
                    is WorkoutPausedFragment -> return

                    is WorkoutMarkCompleteFragment -> supportFragmentManager.popBackStack()
                    is WorkoutSummaryFragment -> {
                        // From the summary, back closes the whole activity instead of returning to
                        // the finished workout.
                        finish()
                    }
                    else -> {
                        // Any other fragment, including either home fragment, gets the default
                        // back handling.
                        super.onBackPressed()
                    }
                }
            } else {
                super.onBackPressed()
            }
        }
    }

    override fun getLayoutRes(): Int = R.layout.activity_workout_detail

    override fun onDestroy() {
        super.onDestroy()
        // altSelectMap and the observers live on ExerciseRepository itself, not on this activity,
        // so they outlive it unless they are cleared here.
        ExerciseRepository.altSelectMap.clear()
        ExerciseRepository.removeAllObservers()
    }

    override fun finish() {
        super.finish()
        // Calling this straight after super.finish makes every exit, the summary path included,
        // slide out to the right.
        overridePendingTransition(
            R.anim.slide_in_from_left,
            R.anim.slide_out_to_right
        )
    }
}
