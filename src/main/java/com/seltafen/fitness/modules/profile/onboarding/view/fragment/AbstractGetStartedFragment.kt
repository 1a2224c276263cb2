/*
 * Base scoped fragment whose subclasses share a GettingStartedViewModel, resolved lazily through
 * Koin's viewModel delegate on first access.
 */
package com.seltafen.fitness.modules.profile.onboarding.view.fragment

import com.seltafen.fitness.modules.profile.onboarding.viewmodel.GettingStartedViewModel
import com.seltafen.fitness.ui.core.BaseScopeFragment
import org.koin.androidx.viewmodel.ext.android.viewModel

abstract class AbstractGetStartedFragment() :
    BaseScopeFragment<GettingStartedViewModel>() {

    override val viewModel: GettingStartedViewModel by viewModel()
}
