/*
 * Base for the exercise progression list screen, on BaseScopeFragment, with a Koin-provided
 * ExerciseProgressionListViewModel; its viewInitialization only delegates to the superclass.
 */
package com.seltafen.fitness.modules.progress.view

import android.view.View
import com.seltafen.fitness.modules.progress.viewmodel.ExerciseProgressionListViewModel
import com.seltafen.fitness.ui.core.BaseScopeFragment
import org.koin.androidx.viewmodel.ext.android.viewModel

abstract class AbstractExerciseProgressionListFragment :
    BaseScopeFragment<ExerciseProgressionListViewModel>() {
    override val viewModel: ExerciseProgressionListViewModel by viewModel()

    override fun viewInitialization(view: View) {
        super.viewInitialization(view)
    }

}
