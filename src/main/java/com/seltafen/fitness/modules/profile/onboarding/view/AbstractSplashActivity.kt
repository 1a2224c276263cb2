/*
 * Provides a base for splash screens that gets a SplashActivityViewModel from Koin on first access
 * and leaves all screen behavior to subclasses.
 */
package com.seltafen.fitness.modules.profile.onboarding.view

import com.seltafen.fitness.modules.profile.onboarding.viewmodel.SplashActivityViewModel
import com.seltafen.fitness.ui.core.BaseScopeActivity
import org.koin.androidx.viewmodel.ext.android.viewModel

abstract class AbstractSplashActivity : BaseScopeActivity<SplashActivityViewModel>() {

    override val viewModel: SplashActivityViewModel by viewModel()
}
