/*
 * Base for photo onboarding steps with off-white system bars. Once the view is initialised, it
 * starts loading the onboarding list and observes it, and it reads per-step photo data from the
 * shared OnBoardingViewModel.
 */
package com.seltafen.fitness.modules.profile.onboarding.view.stepAbstractfragments

import android.view.View
import androidx.lifecycle.Observer
import com.seltafen.fitness.modules.profile.onboarding.viewmodel.OnBoardingViewModel
import com.seltafen.fitness.ui.R
import com.seltafen.fitness.ui.core.BaseFragment
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

abstract class AbstractPhotosFragment : BaseFragment<OnBoardingViewModel>() {
    override val viewModel: OnBoardingViewModel by sharedViewModel()

    override fun statusBarColor(): Int = R.color.off_white

    override fun navigationBarColor(): Int = R.color.off_white

    override fun viewInitialization(view: View) {
        // super runs first so that BaseFragment's setup finishes before the observers attach.
        super.viewInitialization(view)
        setObservers()
    }

    private fun setObservers() {
        // The fetch starts before the observer attaches. LiveData hands the latest value to a new
        // active observer, so a result that arrives early is still delivered.
        viewModel.fetchBoardingList()
        // Binding to viewLifecycleOwner removes the observer when the view is destroyed.
        viewModel.getOnBoardingList().observe(viewLifecycleOwner, Observer {
            if (it.isSuccessful()) {
                val onBoardingData = it.data() ?: OnBoardingViewModel.OnBoardingDataList()
            }
        })
    }

    fun getData(currentFragmentIndex: Int): OnBoardingViewModel.PhotoResourceData {
        return viewModel.getPhotoData(currentFragmentIndex)
    }
}
