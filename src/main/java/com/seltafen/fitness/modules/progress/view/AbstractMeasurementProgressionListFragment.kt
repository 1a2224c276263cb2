/*
 * Connects the measurement progression list view model to a single hook, onMeasurementValue, which
 * receives the list of measurement cells.
 */
package com.seltafen.fitness.modules.progress.view

import android.view.View
import com.seltafen.fitness.modules.progress.cell.ProgressionMeasurementCell
import com.seltafen.fitness.modules.progress.viewmodel.MeasurementProgressionListViewModel
import com.seltafen.fitness.support.common.EventObserver
import com.seltafen.fitness.ui.core.BaseScopeFragment
import com.seltafen.repository.core.UserRepository
import org.koin.androidx.viewmodel.ext.android.viewModel

abstract class AbstractMeasurementProgressionListFragment :
    BaseScopeFragment<MeasurementProgressionListViewModel>() {

    override val viewModel: MeasurementProgressionListViewModel by viewModel()

    override fun viewInitialization(view: View) {
        super.viewInitialization(view)
        setupViewModelObserver()
    }

    private fun setupViewModelObserver() {

        // Attached before the user observer, so it is already in place when a successful user
        // result triggers observePlanLiveData.
        viewModel.mMeasurementListLive.observe(viewLifecycleOwner, EventObserver {
            onMeasurementValue(it)
        })

        // Each successful current-user value starts plan observation again; failures are ignored
        // here.
        UserRepository.current.observe(viewLifecycleOwner) {
            if (it.isSuccessful) {
                viewModel.observePlanLiveData()
            }
        }

        // observed only to keep the live data active
        viewModel.mPlanLive.observe(viewLifecycleOwner) {

        }
    }

    abstract fun onMeasurementValue(measurements: List<ProgressionMeasurementCell>)
}
