/*
 * Drives the onboarding screen. After a short delay it waits, if needed, for config to load, then
 * observes the trainer, the current user and the onboarding list, and hands the results to
 * subclass hooks. The user response decides between logging out a blocked user and fetching the
 * boarding list. All observers are bound to this activity's lifecycle.
 */
package com.seltafen.fitness.modules.profile.onboarding.view

import android.os.Bundle
import android.os.Handler
import com.seltafen.fitness.modules.profile.onboarding.viewmodel.OnBoardingViewModel
import com.seltafen.fitness.ui.core.BaseScopeActivity
import com.seltafen.repository.core.ConfigRepository
import com.seltafen.repository.core.UserRepository
import org.koin.androidx.viewmodel.ext.android.viewModel

abstract class AbstractOnBoardingActivity : BaseScopeActivity<OnBoardingViewModel>() {

    override val viewModel: OnBoardingViewModel by viewModel()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Observers are registered 100 ms after creation, through a Handler bound to the looper of
        // the thread that runs onCreate.
        Handler().postDelayed({ setObservers() }, 100)
    }

    private fun setObservers() {
        setBackAndForthListeners()
        // When config is empty, the first emission from the config list removes its own observer
        // and then continues. This way the onboarding observers are set up only once.
        if (ConfigRepository.isConfigEmpty()) {
            val configList = ConfigRepository.list()
            configList.observe(this) {
                configList.removeObservers(this)
                setupOnboardingObserver()
            }
        } else {
            setupOnboardingObserver()
        }
    }

    private fun setupOnboardingObserver() {
        viewModel.trainerLiveData?.observe(this) {
            UserRepository.getCurrentUser()?.let { viewModel.validateExclusiveLogin(it) }
        }

        viewModel.getCurrentUserLiveData().observe(this) {
            if (it.isSuccessful()) {
                val user = it.data()?.user
                if (user?.blocked == true) {
                    logout()
                } else {
                    // A user counts as new unless onboarding_skipped is exactly true, so a null or
                    // missing value also counts as new.
                    viewModel.isNewUser = it.data()?.user?.onboarding_skipped != true
                    viewModel.fetchBoardingList()
                    viewModel.validateExclusiveLogin(it.data())
                }
            }
        }

        viewModel.getOnBoardingList().observe(this) { res ->
            if (res.isSuccessful()) {
                this.onBoardingDetailsChanged(
                    res.data() ?: OnBoardingViewModel.OnBoardingDataList()
                )
            }
        }
    }

    abstract fun setBackAndForthListeners()

    abstract fun onBoardingDetailsChanged(typeList: OnBoardingViewModel.OnBoardingDataList)

    abstract fun logout()
}
