/*
 * Connects the home progression screen's view model to seven abstract hooks that a concrete
 * fragment implements to draw the screen. After the base view setup runs, setupViewModelObserver
 * attaches every observer to the view lifecycle, so they stop when the view is destroyed and are
 * attached again for a new view. A successful current-user result starts the view model's plan
 * observation. The plan, the check-in header and the lists wrapped in EventObserver then each
 * reach their own hook.
 */
package com.seltafen.fitness.modules.progress.view

import android.view.View
import com.seltafen.fitness.modules.checkin.models.CheckInHeaderModel
import com.seltafen.fitness.modules.progress.cell.ProgressionExerciseCell
import com.seltafen.fitness.modules.progress.cell.ProgressionMeasurementCell
import com.seltafen.fitness.modules.progress.viewmodel.HomeProgressionViewModel
import com.seltafen.fitness.support.common.EventObserver
import com.seltafen.fitness.support.utils.dumpError
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.core.BaseScopeFragment
import com.seltafen.repository.core.UserRepository
import org.koin.androidx.viewmodel.ext.android.viewModel

abstract class AbstractHomeProgressionFragment : BaseScopeFragment<HomeProgressionViewModel>() {

    /**
     * Koin resolves the view model lazily, on first access to this property.
     */
    override val viewModel: HomeProgressionViewModel by viewModel()

    override fun viewInitialization(view: View) {
        super.viewInitialization(view)
        setupViewModelObserver()
    }

    private fun setupViewModelObserver() {

        // Every successful user value calls observePlanLiveData again, including a value already
        // held when observing starts; unsuccessful results are ignored here.
        UserRepository.current.observe(viewLifecycleOwner) {
            if (it.isSuccessful) {
                viewModel.observePlanLiveData()
            }
        }

        // a missing plan is reported as an error
        viewModel.mPlanLive.observe(viewLifecycleOwner) {
            onPlanValue(it == null)
        }

        // observed only to keep the live data active
        viewModel.mCheckInAggregateLive.observe(viewLifecycleOwner) {

        }

        // Logs the check-in cell value as it stands before this fragment's observer is attached,
        // so it may still be null.
        dumpError("setupViewModelObserver ${viewModel.mCheckinCellLive.value}")
        viewModel.mCheckinCellLive.observe(viewLifecycleOwner) {
            if (it.isSuccessful) {
                // The cast lets a null payload through as null, while a payload of another type
                // throws ClassCastException.
                val model = it.data() as CheckInHeaderModel?
                onCheckinHeaderValue(model)
            } else {
                // A failed result clears the header the same way a missing model does, by passing
                // null.
                onCheckinHeaderValue(null)
            }
        }

        viewModel.mComparisonImageListLive.observe(viewLifecycleOwner, EventObserver {
            onComparisonImageValue(it)
        })

        viewModel.mMeasurementListLive.observe(viewLifecycleOwner, EventObserver {
            onMeasurementProgressionValue(it)
        })

        viewModel.mMeasurementTargetLive.observe(viewLifecycleOwner, EventObserver {
            onMeasurementTargetValue(it)
        })

        viewModel.mExerciseProgressionLive.observe(viewLifecycleOwner, EventObserver {
            onExerciseProgressionValue(it)
        })

        viewModel.mCheckInCountLive.observe(viewLifecycleOwner, EventObserver {
            onCheckInCountValue(it)
        })
    }

    abstract fun onCheckInCountValue(count: Int)
    abstract fun onPlanValue(isError: Boolean)
    abstract fun onCheckinHeaderValue(checkInHeaderModel: CheckInHeaderModel?)
    abstract fun onComparisonImageValue(imageCellList: List<Cell>?)
    abstract fun onMeasurementProgressionValue(measurementCellList: List<ProgressionMeasurementCell>)
    abstract fun onMeasurementTargetValue(target: Boolean)
    abstract fun onExerciseProgressionValue(exerciseCellList: List<ProgressionExerciseCell>)
}
