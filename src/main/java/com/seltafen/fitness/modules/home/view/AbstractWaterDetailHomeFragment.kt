/*
 * Shares the host activity's WaterViewModel and, once setValues is called, forwards each water
 * update to subclasses as a cell list plus available and maximum amounts.
 */
package com.seltafen.fitness.modules.home.view

import com.seltafen.fitness.modules.home.viewmodel.WaterViewModel
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.core.BaseFragment
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

abstract class AbstractWaterDetailHomeFragment : BaseFragment<WaterViewModel>() {

    override val viewModel: WaterViewModel by sharedViewModel()

    fun setValues() {
        // Observers are tied to viewLifecycleOwner, so setValues must run after the view exists.
        viewModel.getWaterLiveData().observe(viewLifecycleOwner) {
            setList(it.waterCellList)
            setAvlMaxWater(it.avlWater.toDouble(), it.maxWater)

        }

        viewModel.getWaterDefaultData().observe(viewLifecycleOwner) {
        }
    }

    abstract fun setAvlMaxWater(avlWater: Double?, maxWater: Double?)
    abstract fun setList(list: List<Cell>)

}
