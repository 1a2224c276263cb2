/*
 * Provides a base for goal-selection screens that binds an OnBoardingViewModel through Koin and
 * declares two callbacks. Subclasses implement these callbacks to show a goal response and to
 * render a list of cells.
 */
package com.seltafen.fitness.modules.profile.onboarding.view

import android.os.Bundle
import com.seltafen.fitness.modules.profile.onboarding.model.GetStartedGoalResponse
import com.seltafen.fitness.modules.profile.onboarding.viewmodel.OnBoardingViewModel
import com.seltafen.fitness.support.model.DataState
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.core.BaseScopeActivity
import org.koin.androidx.viewmodel.ext.android.viewModel

abstract class AbstractGetStartedGoalActivity : BaseScopeActivity<OnBoardingViewModel>() {

    override val viewModel: OnBoardingViewModel by viewModel()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    /**
     * Receives the wrapped DataState rather than unwrapped data, so each implementation decides
     * how every state is shown.
     */
    abstract fun onGetStartedChanged(it: DataState<GetStartedGoalResponse>)

    abstract fun onGetStartedListUpdated(cellList: List<Cell>)
}
