/*
 * Hosts an editing screen for the sets of one exercise in a workout. It reads the workout, day and
 * exercise position from its arguments and hands them to the view model's setUp, then renders the
 * cells the view model emits through a RepWeightEditAdapter. Adapter callbacks, add-set and save
 * events are forwarded to the view model, which also holds a deletion mark. Back navigation clears
 * that mark before leaving the screen, and tearing down the view resets the repository's shared
 * localCopy.
 */
package com.seltafen.fitness.ui.workout

import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.seltafen.fitness.R
import com.seltafen.fitness.modules.profile.view.delegate.trackmeasurement.SaveListener
import com.seltafen.fitness.support.utils.Visibility
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.core.BaseFragment
import com.seltafen.fitness.ui.workout.workoutdetailhome.adapter.delegate.OnAddSetClickListener
import com.seltafen.repository.core.WorkoutDayWiseRepository
import com.seltafen.repository.data.Workout
import org.koin.android.ext.android.inject

class RepWeightEditFragment : BaseFragment<RepWeightEditViewModel>(), OnAddSetClickListener,
    SaveListener {

    override val viewModel: RepWeightEditViewModel by inject()
    /**
     * Obtained from ViewModelProvider scoped to this fragment in viewInitialization, and every
     * call below goes through this instance, so it must not be read before that method has run.
     */
    private lateinit var repWeightViewModel: RepWeightEditViewModel


    override fun getLayoutRes(): Int = R.layout.fragment_rep_weight_edit


    override fun viewInitialization(view: View) {
        super.viewInitialization(view)
        repWeightViewModel = ViewModelProvider(this)[RepWeightEditViewModel::class.java]
        val layoutManager =
            LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager = layoutManager
        // Each callback receives a plain Cell and forwards it only when it has the type the
        // matching view model method expects; any other cell type is silently ignored.
        val adapter = RepWeightEditAdapter(this, this,
            onAltChangeDefault = { it: Cell ->
                if (it is RepWeightExerciseTitleCell) repWeightViewModel.onAltChangeDefault(it)
            },
            onAltChangePerSet = { it: Cell ->
                if (it is RepWeightEditCell) repWeightViewModel.onAltChangePerSet(it)
            },
            onLogValueChange = { it: Cell ->
                if (it is RepWeightEditCell) repWeightViewModel.onLogValueChange(it)
            },
            onSetDelete = { it: Cell ->
                if (it is RepWeightEditCell) repWeightViewModel.onSetDelete(it)
            })
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter

        requireView().findViewById<AppCompatImageView>(R.id.iv_back_button).setOnClickListener {

            // Back first cancels a pending deletion mark, and only when nothing is marked does it
            // pop the back stack; onBackPressed repeats the same rule.
            if (repWeightViewModel.isMarkedForDeletion()) {
                repWeightViewModel.unMarkDeletion()
            } else {
                activity?.supportFragmentManager?.popBackStack()
            }
        }
        arguments?.apply {
            val workout = getParcelable<Workout>("workoutData")
            val dayId = getString("dayId")
            // Missing keys fall back to an empty exercise id and index 0 for both positions, so
            // these keys must match the ones written by instance.
            val selectedExId = getString("selected_exercise", "")
            val groupIndex = getInt("selected_group_index")
            val exIndex = getInt("selected_ex_index_in_group")
            // Without a workout, no observers are registered and setUp is never called, so the
            // list stays empty.
            workout?.let {
                // An empty observer still keeps this LiveData active, so a MediatorLiveData keeps
                // listening to its sources.
                repWeightViewModel.dayMediatorLiveData.observe(viewLifecycleOwner) {

                }
                repWeightViewModel.dayWiseLiveData.observe(viewLifecycleOwner) {
                }
                repWeightViewModel.stateCellsLiveData.observe(viewLifecycleOwner) {
                    // Re-evaluated on every cell emission, so the delete icon follows the deletion
                    // mark after each change to the list.
                    Visibility(
                        repWeightViewModel.isMarkedForDeletion(),
                        requireView().findViewById<AppCompatImageView>(R.id.ivDelete)
                    )
                    adapter.submit(it)
                }
                repWeightViewModel.exerciseNameLiveData.observe(viewLifecycleOwner) {
                    requireView().findViewById<AppCompatTextView>(R.id.tvExerciseName).text = it
                }
                repWeightViewModel.loadDataLD.observe(viewLifecycleOwner) { loading ->
                    showLoading(loading == true)
                }
                repWeightViewModel.setUp(
                    wo = it,
                    dayId = dayId,
                    selectedExercise = selectedExId,
                    selectedGroupIndex = groupIndex,
                    exIndexInGroup = exIndex
                )
            }

            // Registered whenever arguments exist, even when the workout is null and setUp was
            // skipped.
            requireView().findViewById<AppCompatImageView>(R.id.ivDelete).setOnClickListener {
                repWeightViewModel.deleteSet()
            }
        }
    }

    companion object {
        fun instance(
            workout: Workout?, dayId: String?,
            selectedExercise: String, selectedGroupIndex: Int,
            exIndexInGroup: Int
        ): RepWeightEditFragment {
            val fragment = RepWeightEditFragment()
            val args = Bundle()
            // Both workout and dayId may be null here, and the key names are the ones
            // viewInitialization reads back.
            args.putParcelable("workoutData", workout)
            args.putString("dayId", dayId)
            args.putString("selected_exercise", selectedExercise)
            args.putInt("selected_group_index", selectedGroupIndex)
            args.putInt("selected_ex_index_in_group", exIndexInGroup)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onAddSet() {
        repWeightViewModel.onAddSet()
    }


    override fun onSave() {
        repWeightViewModel.save()
        activity?.supportFragmentManager?.popBackStack()
    }

    fun onBackPressed() {
        if (repWeightViewModel.isMarkedForDeletion()) {
            repWeightViewModel.unMarkDeletion()
        } else {
            activity?.supportFragmentManager?.popBackStack()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clears the repository's shared static copy each time this view is destroyed, not only
        // when the fragment leaves for good.
        WorkoutDayWiseRepository.localCopy = null
    }
}
