/*
 * Base for the exercise progression pager screen, using a Koin-provided
 * ExerciseProgressionPagerViewModel; viewInitialization runs the superclass setup first, then
 * setupViewModelObserver.
 */
package com.seltafen.fitness.modules.progress.view

import android.view.View
import com.seltafen.fitness.modules.progress.viewmodel.ExerciseProgressionPagerViewModel
import com.seltafen.fitness.ui.core.BaseScopeFragment
import org.koin.androidx.viewmodel.ext.android.viewModel

abstract class AbstractExerciseProgressionPagerFragment :
    BaseScopeFragment<ExerciseProgressionPagerViewModel>() {
    override val viewModel: ExerciseProgressionPagerViewModel by viewModel()

    override fun viewInitialization(view: View) {
        super.viewInitialization(view)
        setupViewModelObserver()
    }

    private fun setupViewModelObserver() {
    }
}
