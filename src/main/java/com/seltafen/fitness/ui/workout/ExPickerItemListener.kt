package com.seltafen.fitness.ui.workout

/**
 * Taps on the info and note buttons of an exercise in the picker.
 */
interface ExPickerItemListener {
    fun onMoreInfoClick(cell: ExerciseCell)
    fun onNoteClick(cell: ExerciseCell)
}
