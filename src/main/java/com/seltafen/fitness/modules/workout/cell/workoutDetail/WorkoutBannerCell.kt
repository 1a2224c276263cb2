/*
 * Holds the banner image URL and a no-media flag for the workout header.
 */
package com.seltafen.fitness.modules.workout.cell.workoutDetail

import com.seltafen.fitness.ui.cell.Cell

class WorkoutBannerCell(val imageUrl: String, val noMedia: Boolean = false) : Cell {
}
