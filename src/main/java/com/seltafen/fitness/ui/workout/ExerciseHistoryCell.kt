package com.seltafen.fitness.ui.workout

import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.repository.data.ExerciseInfo

/**
 * The sets last logged for an exercise. exInfoId is "<exercise id>:<log type>".
 */
class ExerciseHistoryCell(val exInfoId: String, val exName: String, val exInfo: ExerciseInfo) : Cell
