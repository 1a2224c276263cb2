/*
 * Base for choosing a unit system. During view setup it loads the metric details first and then
 * observes the unit list. Subclasses can call the public methods to load another unit type or to
 * store the user's choice through the view model.
 */
package com.seltafen.fitness.modules.profile.view.userprofilefragments

import android.view.View
import com.seltafen.fitness.modules.profile.enums.UnitSystemEnum
import com.seltafen.fitness.modules.profile.viewmodel.ProfileSettingsViewModel
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.core.BaseFragment
import org.koin.androidx.viewmodel.ext.android.viewModel

abstract class AbstractUnitSystemFragment : BaseFragment<ProfileSettingsViewModel>() {
    override val viewModel: ProfileSettingsViewModel by viewModel()

    override fun viewInitialization(view: View) {
        super.viewInitialization(view)
        fetchUnitSystemData(UnitSystemEnum.METRIC.value)
        observeDataChange()
    }

    fun fetchUnitSystemData(unitType: String) {
        viewModel.getUnitSystemDetails(unitType)
    }

    fun setUserSelectedUnitOnFirebase(unitType: String) {
        viewModel.setUserSelectedUnitOnFirebase(unitType)
    }

    private fun observeDataChange() {
        // This LiveData carries plain cell lists with no success or failure wrapper, so every
        // emission goes straight to setListData.
        viewModel.unitSystemLiveData.observe(viewLifecycleOwner, {
            setListData(it)
        })
    }

    abstract fun setListData(list: List<Cell>)
}
