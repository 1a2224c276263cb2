/*
 * Reads the water settings list from the WaterViewModel shared with the host activity.
 */
package com.seltafen.fitness.modules.home.view

import com.seltafen.fitness.modules.home.viewmodel.WaterViewModel
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.core.BaseFragment
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

abstract class AbstractWaterSettingsFragment : BaseFragment<WaterViewModel>() {

    override val viewModel: WaterViewModel by sharedViewModel()

    /**
     * Returns the view model's list directly on each call, with no observation.
     */
    fun getSettingList(): List<Cell> {
        return viewModel.getWaterSettingList()
    }
}
