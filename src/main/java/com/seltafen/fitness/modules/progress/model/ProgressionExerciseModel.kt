package com.seltafen.fitness.modules.progress.model

import java.io.Serializable

/**
 * One exercise shown for one ExerciseType value (type); typeValue holds its values per type.
 */
class ProgressionExerciseModel(
    val exId: String,
    val exName: String,
    val type: String,
    val typeValue: HashMap<String, ProgressionExerciseValueModel>,
    var isBookmarked: Boolean
) : Serializable
