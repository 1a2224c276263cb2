/*
 * Base for flex-box onboarding steps. It uses the activity-shared OnBoardingViewModel, paints the
 * status and navigation bars off-white, and requires subclasses to accept a step through sendData.
 */
package com.seltafen.fitness.modules.profile.onboarding.view.stepAbstractfragments

import com.seltafen.fitness.modules.profile.onboarding.model.OnBoardingResponse
import com.seltafen.fitness.modules.profile.onboarding.viewmodel.OnBoardingViewModel
import com.seltafen.fitness.ui.R
import com.seltafen.fitness.ui.core.BaseFragment
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

abstract class AbstractFlexBoxFragment : BaseFragment<OnBoardingViewModel>() {
    override val viewModel: OnBoardingViewModel by sharedViewModel()

    override fun statusBarColor(): Int = R.color.off_white

    override fun navigationBarColor(): Int = R.color.off_white

    /**
     * Each subclass decides how a received OnBoardingResponse.Steps is applied to its view.
     */
    abstract fun sendData(response: OnBoardingResponse.Steps)

    fun getData(currentFragmentIndex: Int) {
    }
}
