/*
 * Fragment base that shares one WaterViewModel with its host activity and exposes the view model's
 * water entries as cells.
 */
package com.seltafen.fitness.modules.home.view

import com.seltafen.fitness.modules.home.viewmodel.WaterViewModel
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.core.BaseFragment

import org.koin.androidx.viewmodel.ext.android.sharedViewModel

abstract class AbstractAddWaterFragment : BaseFragment<WaterViewModel>() {

    override val viewModel: WaterViewModel by sharedViewModel()

    fun getAddWaterList(currentTime: String): MutableList<Cell> {
       // toMutableList builds a new list, so callers can change it without touching the view
       // model's own list.
       return viewModel.addWaterList(currentTime).toMutableList()
    }
}
