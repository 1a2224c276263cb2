package com.seltafen.repository.db.entities

import androidx.room.Embedded
import androidx.room.Entity
import androidx.room.Index
import androidx.room.Junction
import androidx.room.PrimaryKey
import androidx.room.Relation

/**
 * START: not downloaded yet; PARTIAL: some exercises are missing; the others follow DownloadManager.
 */
enum class DWState { START, PENDING, IN_PROGRESS, PARTIAL, COMPLETE, FAILED }

/**
 * mediaUrl is the media as the workout names it, mediaDownloadableUrl the file fetched for it and
 * mediaLocalUrl where it is stored.
 */
data class DwMedia(
    val mediaUrl: String,
    val mediaDownloadableUrl: String,
    val mediaLocalUrl: String
)

/**
 * dwIdentifier is the DownloadManager id (-1 before queueing).
 */
data class DwStatusInfo(
    var dwStatus: DWState,
    var dwIdentifier: Long,
    var dwPercentage: Int
) {
    companion object {
        fun getInitialDownloadInfo() = DwStatusInfo(DWState.START, -1L, 0)
    }
}

/**
 * A downloaded workout. media is set only for a single-video workout; others download their
 * exercises.
 */
@Entity(tableName = "dw_workout")
data class DwWorkout(
    @PrimaryKey val woId: String,
    val refName: String,
    val name: String,
    val type: String,
    @Embedded(prefix = "media_") var media: DwMedia?,
    @Embedded(prefix = "status_") val dwStatusInfo: DwStatusInfo
)

/**
 * A downloaded exercise video; exeId is its local file name, so workouts share it.
 */
@Entity(tableName = "dw_exercise")
data class DwExercise(
    @PrimaryKey val exeId: String,
    val refName: String,
    val name: String,
    val type: String,
    @Embedded(prefix = "media_") var media: DwMedia?,
    @Embedded(prefix = "status_") val dwStatusInfo: DwStatusInfo
)

@Entity(tableName = "dw_workout_exercise", primaryKeys = ["woId", "exeId"], indices = [Index("exeId")])
data class DwWorkoutDwExerciseCrossRef(val woId: String, val exeId: String)

data class DwWorkoutWithDwExercise(
    @Embedded val dwWorkout: DwWorkout,
    @Relation(
        parentColumn = "woId",
        entityColumn = "exeId",
        associateBy = Junction(DwWorkoutDwExerciseCrossRef::class)
    )
    val dwExercises: List<DwExercise>
)

data class DwExerciseWithDwWorkout(
    @Embedded val dwExercise: DwExercise,
    @Relation(
        parentColumn = "exeId",
        entityColumn = "woId",
        associateBy = Junction(DwWorkoutDwExerciseCrossRef::class)
    )
    val dwWorkouts: List<DwWorkout>
)
