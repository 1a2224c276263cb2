/*
 * Base for the measurement-tracking screen. After preparation it requests the tracking details and
 * observes the measurement list for the life of the view. Only successful cell lists reach the
 * subclass. A failure shows its message as a short toast here.
 */
package com.seltafen.fitness.modules.profile.view.userprofilefragments

import android.view.View
import com.seltafen.fitness.modules.profile.viewmodel.MeasurementViewModel
import com.seltafen.fitness.support.extension.showShortToast
import com.seltafen.fitness.support.model.DataState
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.core.BaseFragment
import org.koin.androidx.viewmodel.ext.android.viewModel

abstract class AbstractTrackMeasurementFragment : BaseFragment<MeasurementViewModel>() {
    override val viewModel: MeasurementViewModel by viewModel()

    override fun onPreparationFinished(view: View) {
        super.onPreparationFinished(view)
        viewModel.getTrackMeasurementDetails()
        observeDataChange()
    }

    private fun observeDataChange() {
        viewModel.measurementListLiveData.observe(viewLifecycleOwner, {
            if (it is DataState.Success) {
                onGetTrackMeasurementListResponse(it.data)
            } else if (it is DataState.Failure) {
                // The safe call skips the toast when the fragment has no context, such as after it
                // is detached.
                context?.showShortToast(it.errorMessage)
            }
        })
    }

    abstract fun onGetTrackMeasurementListResponse(list: List<Cell>)
}
