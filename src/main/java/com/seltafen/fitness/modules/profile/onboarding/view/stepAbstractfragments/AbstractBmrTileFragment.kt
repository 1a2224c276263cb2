/*
 * Base for BMR tile onboarding steps. It sets off-white system bars and reads per-step tile data
 * and string lists from the activity-shared OnBoardingViewModel.
 */
package com.seltafen.fitness.modules.profile.onboarding.view.stepAbstractfragments

import com.seltafen.fitness.modules.profile.onboarding.viewmodel.OnBoardingViewModel
import com.seltafen.fitness.ui.R
import com.seltafen.fitness.ui.core.BaseFragment
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

abstract class AbstractBmrTileFragment : BaseFragment<OnBoardingViewModel>() {
    override val viewModel: OnBoardingViewModel by sharedViewModel()

    override fun statusBarColor(): Int = R.color.off_white

    override fun navigationBarColor(): Int = R.color.off_white

    fun getData(currentFragmentIndex: Int): OnBoardingViewModel.BmrDataModel {
        return viewModel.getBMRTileData(currentFragmentIndex)
    }

    /**
     * Lists go to the shared view model under the given key, so other steps in the same activity
     * can read them back through getArray.
     */
    protected fun saveArray(list: ArrayList<String>, key: String?) {
        viewModel.saveArrayList(list, key)
    }

    protected fun getArray(key: String?): ArrayList<String> {
        return viewModel.getArrayList(key)
    }
}
