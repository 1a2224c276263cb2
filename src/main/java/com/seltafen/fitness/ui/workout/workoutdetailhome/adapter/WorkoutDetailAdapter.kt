/*
 * Renders both workout and cardio details from one item list through fourteen delegates and routes
 * interactions to the caller. One shared click lambda feeds buttonClickListener from the header,
 * exercise, user reps and button rows. Tabs, download buttons and alternates go to their own
 * listeners. Only headerListener and onAltClicked may be null. The list is set at construction and
 * replaced as a whole by updateList, while updateHeader redraws a single header row in place.
 */
package com.seltafen.fitness.ui.workout.workoutdetailhome.adapter

import com.seltafen.fitness.modules.workout.cell.workoutDetail.WorkoutDetailCardExerciseCell
import com.seltafen.fitness.modules.workout.cell.workoutDetail.WorkoutDetailHeaderCell
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.workout.workoutdetailhome.WorkoutBannerDelegate
import com.seltafen.fitness.ui.workout.workoutdetailhome.adapter.delegate.CardioCardFooterDelegate
import com.seltafen.fitness.ui.workout.workoutdetailhome.adapter.delegate.CardioCardHeaderDelegate
import com.seltafen.fitness.ui.workout.workoutdetailhome.adapter.delegate.CardioDetailDelegate
import com.seltafen.fitness.ui.workout.workoutdetailhome.adapter.delegate.CardioHeaderDelegate
import com.seltafen.fitness.ui.workout.workoutdetailhome.adapter.delegate.OnTabSelectListener
import com.seltafen.fitness.ui.workout.workoutdetailhome.adapter.delegate.WorkoutDetailButtonDelegate
import com.seltafen.fitness.ui.workout.workoutdetailhome.adapter.delegate.WorkoutDetailCardExerciseDelegate
import com.seltafen.fitness.ui.workout.workoutdetailhome.adapter.delegate.WorkoutDetailCardFooterDelegate
import com.seltafen.fitness.ui.workout.workoutdetailhome.adapter.delegate.WorkoutDetailCardHeaderDelegate
import com.seltafen.fitness.ui.workout.workoutdetailhome.adapter.delegate.WorkoutDetailCardSeperatorDelegate
import com.seltafen.fitness.ui.workout.workoutdetailhome.adapter.delegate.WorkoutDetailExerciseSeparatorDelegate
import com.seltafen.fitness.ui.workout.workoutdetailhome.adapter.delegate.WorkoutDetailHeaderDelegate
import com.seltafen.fitness.ui.workout.workoutdetailhome.adapter.delegate.WorkoutDetailsUserRepsDelegate
import com.seltafen.fitness.ui.workout.workoutdetailhome.adapter.delegate.WorkoutStatsDelegate
import com.hannesdorfmann.adapterdelegates4.ListDelegationAdapter

/**
 * The workout and cardio detail list. Row taps go to buttonClickListener.onCellClick, the stats
 * tabs to tabSelectListener, the header's download buttons to headerListener and the exercise
 * alternates button to onAltClicked.
 */
class WorkoutDetailAdapter(
    items: List<Cell>,
    buttonClickListener: ButtonClickListener,
    tabSelectListener: OnTabSelectListener,
    headerListener: OnHeaderInteraction? = null,
    onAltClicked: ((WorkoutDetailCardExerciseCell) -> Unit)? = null
) : ListDelegationAdapter<List<Cell>>() {

    /**
     * Receives every row click the shared lambda forwards, so the implementer tells rows apart by
     * cell type.
     */
    interface ButtonClickListener {
        fun onCellClick(cell: Cell)
    }

    /**
     * Each of the three download actions passes the header cell it came from.
     */
    interface OnHeaderInteraction {
        fun onDownloadClicked(cell: WorkoutDetailHeaderCell)
        fun onDownloadStopClicked(cell: WorkoutDetailHeaderCell)
        fun onDownloadDeleteClicked(cell: WorkoutDetailHeaderCell)
    }

    /**
     * View types follow the order in which delegates are added. For each cell, the first delegate
     * that accepts it renders the row.
     */
    init {
        // One lambda instance is shared by four delegates, so all their clicks end in onCellClick.
        val onClick: (Cell) -> Unit = { buttonClickListener.onCellClick(it) }
        // WorkoutDetailUserRepsCardHeaderDelegate takes the same cells as WorkoutDetailCardHeaderDelegate
        // and would never be reached, so it is not added.
        delegatesManager.addDelegate(WorkoutDetailHeaderDelegate(onClick, headerListener))
            .addDelegate(WorkoutStatsDelegate(tabSelectListener))
            .addDelegate(WorkoutBannerDelegate())
            .addDelegate(WorkoutDetailCardSeperatorDelegate())
            .addDelegate(WorkoutDetailCardHeaderDelegate())
            .addDelegate(WorkoutDetailExerciseSeparatorDelegate())
            .addDelegate(WorkoutDetailCardExerciseDelegate(onClick, onAltClicked))
            .addDelegate(WorkoutDetailCardFooterDelegate())
            .addDelegate(WorkoutDetailsUserRepsDelegate(onClick))
            .addDelegate(WorkoutDetailButtonDelegate(onClick))
            .addDelegate(CardioHeaderDelegate())
            .addDelegate(CardioCardHeaderDelegate())
            .addDelegate(CardioDetailDelegate())
            .addDelegate(CardioCardFooterDelegate())
        this.items = items
    }

    fun updateList(list: List<Cell>) {
        items = list
        // Reassigning items does not notify the RecyclerView, so the full refresh here rebinds
        // every row.
        notifyDataSetChanged()
    }

    fun updateHeader(cell: WorkoutDetailHeaderCell) {
        // Finds the row with indexOf, which compares by equals, then rebinds only that row. The
        // cell must be in the current items for the position to be valid.
        notifyItemChanged(items.indexOf(cell))
    }
}
