/*
 * Base for text-field onboarding steps. It sets off-white system bars and reads per-step
 * text-field data from the activity-shared OnBoardingViewModel.
 */
package com.seltafen.fitness.modules.profile.onboarding.view.stepAbstractfragments

import com.seltafen.fitness.modules.profile.onboarding.viewmodel.OnBoardingViewModel
import com.seltafen.fitness.ui.R
import com.seltafen.fitness.ui.core.BaseFragment
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

abstract class AbstractTextFieldFragment : BaseFragment<OnBoardingViewModel>() {
    override val viewModel: OnBoardingViewModel by sharedViewModel()

    override fun statusBarColor(): Int = R.color.off_white

    override fun navigationBarColor(): Int = R.color.off_white

    /**
     * The index picks the step whose text-field data is returned.
     */
    fun getData(currentFragmentIndex: Int): OnBoardingViewModel.OnBoardingDataModel {
        return viewModel.getTextFieldData(currentFragmentIndex)
    }
}
