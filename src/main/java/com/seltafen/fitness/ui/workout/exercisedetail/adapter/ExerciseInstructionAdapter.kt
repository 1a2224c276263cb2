/*
 * Shows a fixed list of instruction cells through one delegate. The list is given at construction
 * and never replaced.
 */
package com.seltafen.fitness.ui.workout.exercisedetail.adapter

import com.seltafen.fitness.modules.workout.cell.exerciseDetail.ExerciseInstructionCell
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.workout.exercisedetail.adapter.delegate.ExerciseInstructionDelegate
import com.hannesdorfmann.adapterdelegates4.ListDelegationAdapter

/**
 * The numbered instruction steps of an exercise.
 */
class ExerciseInstructionAdapter(instructions: List<ExerciseInstructionCell>) :
    ListDelegationAdapter<List<Cell>>() {

    init {
        delegatesManager.addDelegate(ExerciseInstructionDelegate())
        // A List of ExerciseInstructionCell is accepted as a List of Cell because Kotlin's List is
        // covariant.
        items = instructions
    }
}
