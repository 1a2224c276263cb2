/*
 * Cell model for a header row: description, name, intensity, duration, target areas, progress, an
 * optional LiveClass and a download-status pair.
 */
package com.seltafen.fitness.modules.workout.cell.workoutDetail

import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.repository.data.LiveClass
import com.seltafen.repository.db.entities.DWState

/**
 * Only progress and liveClass are val, so every other field can be reassigned on an existing cell.
 */
class WorkoutDetailHeaderCell(var desc: String?,
                              var duration: Int?,
                              var intensity: String?,
                              var name: String?,
                              var targetArea: List<String>?,
                              val progress: Double,
                              val liveClass: LiveClass? = null,
                              var workoutDownloadStatus: Pair<DWState, Int>? = null) : Cell
