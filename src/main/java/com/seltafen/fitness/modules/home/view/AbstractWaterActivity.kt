/*
 * Gives water activities a WaterViewModel injected by Koin and scoped to the activity, for
 * subclasses to use.
 */
package com.seltafen.fitness.modules.home.view

import com.seltafen.fitness.modules.home.viewmodel.WaterViewModel
import com.seltafen.fitness.ui.core.BaseScopeActivity
import org.koin.androidx.viewmodel.ext.android.viewModel

abstract class AbstractWaterActivity : BaseScopeActivity<WaterViewModel>() {
    override val viewModel: WaterViewModel by viewModel()
}
