/*
 * Reads the launching intent's extras into the shared detail view model when the activity is
 * created. Screens that subclasses host then start from the chosen day, workout and origin.
 */
package com.seltafen.fitness.modules.workout.view

import android.os.Bundle

import com.seltafen.fitness.modules.workout.viewmodel.WorkoutDetailViewModel
import com.seltafen.fitness.ui.core.BaseScopeActivity
import org.koin.androidx.viewmodel.ext.android.viewModel

abstract class AbstractWorkoutDetailActivity : BaseScopeActivity<WorkoutDetailViewModel>() {

    override val viewModel: WorkoutDetailViewModel by viewModel()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val intent = intent
        // A missing extra becomes an empty string, not null.
        viewModel.dayId = intent.getStringExtra("dayId") ?: ""
        viewModel.workoutId = intent.getStringExtra("workoutId") ?: ""
        val source =
            intent.getStringExtra("workoutSource")
                ?: "schedule"
        viewModel.source = source
        // The launch source falls back to the source already resolved, so with neither extra set
        // both values end up as "schedule".
        viewModel.launchSource =
            intent.getStringExtra("workoutLaunchSource")
                ?: viewModel.source
    }

}
