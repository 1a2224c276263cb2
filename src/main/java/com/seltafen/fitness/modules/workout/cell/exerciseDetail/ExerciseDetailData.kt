package com.seltafen.fitness.modules.workout.cell.exerciseDetail

/**
 * What the exercise detail screen shows. contentType is a MediaEnums value and contentUrl the
 * local file or remote url of the exercise's media; the tag lists are comma-joined names.
 */
class ExerciseDetailData(
    val name: String?,
    val description: String?,
    val thumbnail: String?,
    val contentType: String,
    val contentUrl: String,
    val muscleGroup: String?,
    val equipments: String?,
    val type: String?,
    val instructions: List<ExerciseInstructionCell>,
    val bodyParts: String?
)
