/*
 * Requests measurement target details when the view is prepared and then observes the resulting
 * list. A success reaches the subclass as a cell list. A failure is not passed on; it is shown as
 * a short toast, which is skipped when the fragment has no context.
 */
package com.seltafen.fitness.modules.profile.view.userprofilefragments

import android.view.View

import com.seltafen.fitness.modules.profile.viewmodel.MeasurementViewModel
import com.seltafen.fitness.support.extension.showShortToast
import com.seltafen.fitness.support.model.DataState
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.core.BaseFragment

import org.koin.androidx.viewmodel.ext.android.viewModel

abstract class AbstractMeasurementTargetFragment : BaseFragment<MeasurementViewModel>() {

    override val viewModel by viewModel<MeasurementViewModel>()

    override fun onPreparationFinished(view: View) {
        super.onPreparationFinished(view)
        // The request comes before the observer is attached, and LiveData delivers its latest
        // value once it is observed.
        viewModel.getMeasurementTargetDetails()
        observeDataChange()
    }

    private fun observeDataChange() {
        viewModel.measurementListLiveData.observe(viewLifecycleOwner) { result ->
            when (result) {
                is DataState.Success<*> -> {
                    onGetMeasurementTargetListResponse(result.data as List<Cell>)
                }

                is DataState.Failure<*> -> {
                    context?.showShortToast(result.errorMessage)
                }
            }
        }
    }

    abstract fun onGetMeasurementTargetListResponse(list: List<Cell>)
}
