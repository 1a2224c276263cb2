/*
 * Base for grid onboarding steps on the activity-shared OnBoardingViewModel. It leaves the system
 * bar colours to BaseFragment's own definitions.
 */
package com.seltafen.fitness.modules.profile.onboarding.view.stepAbstractfragments

import com.seltafen.fitness.modules.profile.onboarding.model.OnBoardingResponse
import com.seltafen.fitness.modules.profile.onboarding.viewmodel.OnBoardingViewModel
import com.seltafen.fitness.ui.core.BaseFragment
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

abstract class AbstractGridFragment : BaseFragment<OnBoardingViewModel>() {
    override val viewModel: OnBoardingViewModel by sharedViewModel()

    fun getData(currentFragmentIndex: Int) {
    }

    /**
     * Subclasses apply a received step to their grid.
     */
    abstract fun sendData(response: OnBoardingResponse.Steps)
}
