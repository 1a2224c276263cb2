/*
 * Base for scale onboarding steps. It sets off-white system bars and reads per-step ScaleModel
 * data from the activity-shared OnBoardingViewModel.
 */
package com.seltafen.fitness.modules.profile.onboarding.view.stepAbstractfragments

import com.seltafen.fitness.modules.profile.onboarding.viewmodel.OnBoardingViewModel
import com.seltafen.fitness.ui.R
import com.seltafen.fitness.ui.core.BaseFragment
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

abstract class AbstractScaleFragment : BaseFragment<OnBoardingViewModel>() {
    override val viewModel: OnBoardingViewModel by sharedViewModel()

    override fun statusBarColor(): Int = R.color.off_white

    override fun navigationBarColor(): Int = R.color.off_white

    /**
     * The index selects which step's scale data the view model returns.
     */
    fun getData(currentFragmentIndex: Int): OnBoardingViewModel.ScaleModel {
        return viewModel.getScaleData(currentFragmentIndex)
    }
}
