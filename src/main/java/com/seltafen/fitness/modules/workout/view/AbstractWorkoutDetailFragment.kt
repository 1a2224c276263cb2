/*
 * Connects a fragment to the detail view model that it shares with its activity. Once the view is
 * prepared, it reads the workout and selected date from its arguments, registers its observers,
 * and then asks the view model to set up. Loaded cells and errors go to abstract hooks that
 * subclasses implement. Download info starts a download through another hook.
 */
package com.seltafen.fitness.modules.workout.view

import android.view.View

import com.seltafen.fitness.modules.workout.viewmodel.WorkoutDetailViewModel
import com.seltafen.fitness.support.common.EventObserver
import com.seltafen.fitness.support.model.DataState
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.core.BaseFragment
import com.seltafen.fitness.ui.enums.DownloadableFile
import com.seltafen.repository.data.Workout
import com.seltafen.repository.data.WorkoutType
import com.seltafen.repository.db.entities.DwWorkoutWithDwExercise
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

abstract class AbstractWorkoutDetailFragment : BaseFragment<WorkoutDetailViewModel>() {

    override val viewModel: WorkoutDetailViewModel by sharedViewModel()

    protected var isCardio = false

    override fun onPreparationFinished(view: View) {
        super.onPreparationFinished(view)
        observeDataChange()
    }

    private fun observeDataChange() {

        val workout = requireArguments().getParcelable<Workout>("workoutData")
        val selectedDate = requireArguments().getString("selectedDate")
        viewModel.workoutLiveData.observe(viewLifecycleOwner, { result ->
            when (result) {
                is DataState.Success -> {
                    onGetWorkoutDetailResponse(result.data)
                }
                is DataState.Failure -> {
                    onError(getString(com.seltafen.fitness.ui.R.string.errorMessage))
                }
            }
        })


        //Rebuild the list whenever the workout aggregate changes
        viewModel.workoutAggregateObserver().observe(viewLifecycleOwner, {

            // Cardio is judged here from the view model's current workout type, not from the
            // isCardio flag passed to setUp.
            viewModel.prepareList(viewModel.workout.type == WorkoutType.CARDIO.value)
        })

        // setUp runs only after the observers are registered. isCardio is whatever the subclass
        // set before this point, or false by default.
        viewModel.setUp(workout, isCardio, selectedDate)

        viewModel.mWorkoutDownloadInfoLive.observe(
            viewLifecycleOwner,
            EventObserver {
                // A null payload is ignored. Otherwise loading is hidden and the overload taking
                // the workout with its exercises is called.
                if (it != null) {
                    showLoading(false)
                    startWorkoutDownload(it)
                }
            })

        // Every download API error shows the same generic message, whatever the event carries.
        viewModel.downloadApiErrorLive.observe(viewLifecycleOwner, EventObserver {
            val errorMessage = getString(com.seltafen.fitness.ui.R.string.errorMessage)
            onError(errorMessage)
        })
    }

    abstract fun onGetWorkoutDetailResponse(data: List<Cell>)

    abstract fun startWorkoutDownload(workoutWithExercise: DwWorkoutWithDwExercise)

    abstract fun startWorkoutDownload(downloadList: ArrayList<DownloadableFile>)

    abstract fun onError(message: String)
}
