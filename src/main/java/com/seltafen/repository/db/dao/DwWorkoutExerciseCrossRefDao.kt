/*
 * Maintains the dw_workout_exercise links between workouts and exercises. Each link is one (woId,
 * exeId) pair, and links can be removed one at a time or for a whole workout.
 */
package com.seltafen.repository.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.seltafen.repository.db.entities.DwWorkoutDwExerciseCrossRef

@Dao
interface DwWorkoutExerciseCrossRefDao {

    @Query("SELECT * FROM dw_workout_exercise WHERE woId = :woId")
    suspend fun getCrossRefForWorkoutId(woId: String): List<DwWorkoutDwExerciseCrossRef>

    /**
     * The primary key is the (woId, exeId) pair, so inserting the same pair twice leaves a single
     * row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertExerciseWorkoutRef(crossRef: DwWorkoutDwExerciseCrossRef)

    @Query("DELETE FROM dw_workout_exercise WHERE exeId = :exeId AND woId = :woId")
    suspend fun deleteCrossRef(exeId: String, woId: String)

    @Query("DELETE FROM dw_workout_exercise WHERE woId = :woId")
    suspend fun deleteCrossRefForWorkoutId(woId: String)
}
