/*
 * Lets a fragment share the activity's detail view model and react to its user reps results. After
 * the view is prepared, it observes the reps live data. Successful cell lists go to an abstract
 * hook, and failures show as a short toast.
 */
package com.seltafen.fitness.modules.workout.view

import android.view.View

import com.seltafen.fitness.modules.workout.viewmodel.WorkoutDetailViewModel
import com.seltafen.fitness.support.extension.showShortToast
import com.seltafen.fitness.support.model.DataState
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.core.BaseFragment
import com.google.firebase.firestore.FirebaseFirestore
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

abstract class AbstractWorkoutUserRepsFragment : BaseFragment<WorkoutDetailViewModel>() {

    override val viewModel: WorkoutDetailViewModel by sharedViewModel()

    private val firestore: FirebaseFirestore by inject()

    protected var isCardio = false

    override fun onPreparationFinished(view: View) {
        super.onPreparationFinished(view)
        observeDataChange()
    }

    private fun observeDataChange() {
        viewModel.workoutUserRepsLiveData.observe(viewLifecycleOwner, { result ->
            when (result) {
                is DataState.Success -> {
                    onGetWorkoutUserRepsResponse(result.data)
                }
                is DataState.Failure -> {
                    // A failure is shown as a toast with the failure's own message. If the
                    // fragment has no context at that moment, nothing is shown.
                    context?.showShortToast(result.errorMessage)
                }
            }
        })
    }

    abstract fun onGetWorkoutUserRepsResponse(data: List<Cell>)

    abstract fun onError(message: String?)
}
