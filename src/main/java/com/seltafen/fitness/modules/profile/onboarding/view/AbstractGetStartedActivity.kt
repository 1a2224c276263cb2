/*
 * Provides a base for getting-started screens whose GettingStartedViewModel comes lazily from
 * Koin's viewModel delegate and survives configuration changes like any Android ViewModel.
 */
package com.seltafen.fitness.modules.profile.onboarding.view

import com.seltafen.fitness.modules.profile.onboarding.viewmodel.GettingStartedViewModel
import com.seltafen.fitness.ui.core.BaseScopeActivity
import org.koin.androidx.viewmodel.ext.android.viewModel

abstract class AbstractGetStartedActivity : BaseScopeActivity<GettingStartedViewModel>() {

    override val viewModel: GettingStartedViewModel by viewModel()
}
