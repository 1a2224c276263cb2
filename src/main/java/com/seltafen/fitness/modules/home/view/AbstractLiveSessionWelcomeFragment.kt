package com.seltafen.fitness.modules.home.view

import com.seltafen.fitness.modules.home.viewmodel.LiveSessionActivityViewModel
import com.seltafen.fitness.ui.core.BaseFragment
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

abstract class AbstractLiveSessionWelcomeFragment : BaseFragment<LiveSessionActivityViewModel>() {

    override val viewModel: LiveSessionActivityViewModel by sharedViewModel()
}
