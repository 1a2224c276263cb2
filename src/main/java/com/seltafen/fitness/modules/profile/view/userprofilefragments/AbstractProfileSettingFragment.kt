/*
 * Base for the profile settings screen. After preparation it asks the view model for the setting
 * data, then observes the settings list for the life of the view. Each value is routed to the
 * subclass as either a cell list or an error message.
 */
package com.seltafen.fitness.modules.profile.view.userprofilefragments

import android.view.View
import com.seltafen.fitness.modules.profile.viewmodel.ProfileSettingsViewModel
import com.seltafen.fitness.support.common.EventObserver
import com.seltafen.fitness.support.model.DataState
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.core.BaseFragment
import org.koin.androidx.viewmodel.ext.android.viewModel

abstract class AbstractProfileSettingFragment : BaseFragment<ProfileSettingsViewModel>() {
    override val viewModel: ProfileSettingsViewModel by viewModel()

    override fun onPreparationFinished(view: View) {
        super.onPreparationFinished(view)
        viewModel.getSettingData()
        observeDataChange()
    }

    private fun observeDataChange() {
        // Unlike the sibling screens, this lambda is wrapped in EventObserver, and that class's
        // code decides which emitted values reach it.
        viewModel.profileSettingListLiveData.observe(viewLifecycleOwner, EventObserver {
            if (it is DataState.Success) {
                onGetListResponse(it.data)
            } else if (it is DataState.Failure) {
                onError(it.errorMessage)
            }
        })
    }

    abstract fun onGetListResponse(list: List<Cell>)

    abstract fun onError(errorMessage: String)
}
