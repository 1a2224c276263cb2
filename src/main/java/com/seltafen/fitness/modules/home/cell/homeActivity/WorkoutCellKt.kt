/*
 * Maps two repository item types to the WorkoutModel used by home workout cells. Each mapper shows
 * the localized alternative name when it is non-empty and the title otherwise. It copies duration,
 * intensity, the alternative-name fields, colour, type, id, thumbnail and the single-video flag
 * into a new Workout, with target areas copied into a mutable list.
 */
@file:JvmName("WorkoutCellKt")

package com.seltafen.fitness.modules.home.cell.homeActivity

import com.seltafen.fitness.modules.home.model.WorkoutModel
import com.seltafen.repository.data.ExploreDataItemItems
import com.seltafen.repository.data.Workout
import com.seltafen.repository.model.explorehome.ExploreScheduleWorkout

fun ExploreScheduleWorkout.toWorkoutModel(): WorkoutModel {
    return WorkoutModel(displayName = if (altNameLocalized.isNullOrEmpty()) title else altNameLocalized,
        workout = Workout(duration = this.duration,
            intensity = this.intensity,
            altName = this.alt_name,
            altNameLocales = this.alt_name_locales,
            altColor = this.alt_color,
            targetArea = this.target_area?.toMutableList(),
            dtype = this.dtype,
            id = this.id,
            thumbnail = this.thumbnail,
            isSingleVideo = this.is_single_video).apply {
            // Here the name is set after construction from title, while the other mapper passes
            // titleLocalized as a constructor argument.
            name = title
        })
}

fun ExploreDataItemItems.toWorkoutModel(): WorkoutModel {
    return WorkoutModel(displayName = if (altNameLocalized.isNullOrEmpty()) titleLocalized else altNameLocalized,
        workout = Workout(duration = this.duration,
            intensity = this.intensity,
            name = this.titleLocalized,
            altName = this.alt_name,
            altNameLocales = this.alt_name_locales,
            altColor = this.alt_color,
            targetArea = this.target_area?.toMutableList(),
            dtype = this.dtype,
            id = this.id,
            thumbnail = this.thumbnail,
            isSingleVideo = this.isSingleVideo))
}
