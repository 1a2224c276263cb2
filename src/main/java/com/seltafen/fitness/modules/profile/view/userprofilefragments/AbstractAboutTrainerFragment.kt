/*
 * Loads a trainer profile through the injected view model and passes the result on to the subclass
 * hooks: a success becomes a cell list, a failure becomes its error text. The load is requested
 * before the observer is attached, and LiveData delivers its latest value once it is observed.
 */
package com.seltafen.fitness.modules.profile.view.userprofilefragments

import android.view.View

import com.seltafen.fitness.modules.profile.viewmodel.AboutTrainerViewModel
import com.seltafen.fitness.support.model.DataState
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.core.BaseFragment

import org.koin.androidx.viewmodel.ext.android.viewModel

abstract class AbstractAboutTrainerFragment : BaseFragment<AboutTrainerViewModel>() {

    override val viewModel by viewModel<AboutTrainerViewModel>()

    override fun onPreparationFinished(view: View) {
        super.onPreparationFinished(view)
        // A missing arguments bundle or a missing "assign_trainer" key both yield false.
        viewModel.getTrainerProfile(arguments?.getBoolean("assign_trainer") ?: false)
        observeDataChange()
    }

    private fun observeDataChange() {
        viewModel.trainerProfileCellList.observe(viewLifecycleOwner) { result ->
            when (result) {
                is DataState.Success<*> -> {
                    onGetProfileResponse(result.data as List<Cell>)

                }

                is DataState.Failure<*> -> {
                    onError(result.errorMessage)

                }
            }
        }
    }

    abstract fun onGetProfileResponse(list: List<Cell>)

    abstract fun onError(errorMessage: String)

}
