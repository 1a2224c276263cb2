package com.seltafen.fitness.modules.home.view

import com.seltafen.fitness.modules.home.viewmodel.LiveSessionActivityViewModel
import com.seltafen.fitness.ui.core.BaseScopeActivity
import org.koin.androidx.viewmodel.ext.android.viewModel

abstract class AbstractLiveSessionActivity : BaseScopeActivity<LiveSessionActivityViewModel>() {

    override val viewModel: LiveSessionActivityViewModel by viewModel()
}
