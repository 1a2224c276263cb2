/*
 * Shows a set-editing list made of mixed Cell rows. Each row goes to one of four adapter
 * delegates, and those delegates receive the callbacks passed to the constructor. Callers hand a
 * new list to submit. The async differ then compares it with the current list off the main thread,
 * using RepWeightEditDiffCallback, before the changed rows are bound.
 */
package com.seltafen.fitness.ui.workout

import androidx.recyclerview.widget.DiffUtil
import com.seltafen.fitness.modules.profile.view.delegate.trackmeasurement.SaveListener
import com.seltafen.fitness.modules.profile.view.delegate.trackmeasurement.SaveTracksDelegate
import com.seltafen.fitness.support.utils.dump
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.workout.workoutdetailhome.adapter.delegate.OnAddSetClickListener
import com.seltafen.fitness.ui.workout.workoutdetailhome.adapter.delegate.RepWeightTitleDelegate
import com.seltafen.fitness.ui.workout.workoutdetailhome.adapter.delegate.UserRepsAddDelegate
import com.seltafen.fitness.ui.workout.workoutdetailhome.adapter.delegate.UserRepsEditDelegate
import com.hannesdorfmann.adapterdelegates4.AsyncListDifferDelegationAdapter

class RepWeightEditAdapter(
    listener: OnAddSetClickListener,
    saveListener: SaveListener,
    onAltChangeDefault: (Cell) -> Unit,
    onAltChangePerSet: (Cell) -> Unit,
    onLogValueChange: (Cell) -> Unit,
    onSetDelete: (Cell) -> Unit,
    diffCallback: DiffUtil.ItemCallback<Cell> = RepWeightEditDiffCallback()
) : AsyncListDifferDelegationAdapter<Cell>(diffCallback) {

    /**
     * Each delegate gets only the callbacks it uses. The delegates manager then chooses, for each
     * cell, the delegate that claims that cell's type.
     */
    init {
        delegatesManager.addDelegate(
            UserRepsAddDelegate(
                listener
            )
        )
            .addDelegate(
                UserRepsEditDelegate(
                    onAltChangePerSet, onLogValueChange,onSetDelete
                )
            )
            .addDelegate(
                RepWeightTitleDelegate(
                     onAltChangeDefault
                )
            )
            .addDelegate(
                SaveTracksDelegate(
                    saveListener
                )
            )
    }

    /**
     * toList copies the list first, because the async differ ignores a submission that is the same
     * list instance it already holds, so an edited original would not refresh.
     */
    fun submit(list: List<Cell>) {
        setItems(list.toList())
    }

    class RepWeightEditDiffCallback() : DiffUtil.ItemCallback<Cell>() {
        /**
         * This uses plain equality, so for data-class cells any changed field makes the row a
         * different item, which DiffUtil removes and reinserts instead of rebinding in place.
         */
        override fun areItemsTheSame(oldItem: Cell, newItem: Cell): Boolean {
            val areEqual = oldItem == newItem
            dump("areItemsTheSame $oldItem $newItem $areEqual")
            return areEqual
        }

        /**
         * DiffUtil only asks this for pairs that areItemsTheSame already accepted, so with the
         * same equality check it returns true for them.
         */
        override fun areContentsTheSame(oldItem: Cell, newItem: Cell): Boolean {
            val areEqual = oldItem == newItem
            dump("areContentsTheSame $oldItem $newItem $areEqual")
            return areEqual
        }
    }
}
