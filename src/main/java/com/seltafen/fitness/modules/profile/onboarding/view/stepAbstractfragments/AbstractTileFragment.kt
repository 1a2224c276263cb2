/*
 * Base for tile onboarding steps. It sets off-white system bars, reads per-step tile data, and
 * stores or restores string lists by key in the activity-shared OnBoardingViewModel.
 */
package com.seltafen.fitness.modules.profile.onboarding.view.stepAbstractfragments

import com.seltafen.fitness.modules.profile.onboarding.viewmodel.OnBoardingViewModel
import com.seltafen.fitness.ui.R
import com.seltafen.fitness.ui.core.BaseFragment
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

abstract class AbstractTileFragment : BaseFragment<OnBoardingViewModel>() {
    override val viewModel: OnBoardingViewModel by sharedViewModel()

    override fun statusBarColor(): Int = R.color.off_white

    override fun navigationBarColor(): Int = R.color.off_white

    fun getData(currentFragmentIndex: Int): OnBoardingViewModel.OnBoardingDataModel {
        return viewModel.getTileData(currentFragmentIndex)
    }

    /**
     * Storing the list in the shared view model lets later steps in the same activity read it back
     * with getArray and the same key.
     */
    protected fun saveArray(list: ArrayList<String>, key: String?) {
        viewModel.saveArrayList(list, key)
    }

    protected fun getArray(key: String?): ArrayList<String> {
        return viewModel.getArrayList(key)
    }
}
