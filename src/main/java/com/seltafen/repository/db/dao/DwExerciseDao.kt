/*
 * Reads, writes and deletes rows in dw_exercise, keyed by exeId. It can also load an exercise
 * together with every workout linked to it through dw_workout_exercise.
 */
package com.seltafen.repository.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import com.seltafen.repository.db.entities.DwExercise
import com.seltafen.repository.db.entities.DwExerciseWithDwWorkout

@Dao
interface DwExerciseDao {

    @Query("SELECT * FROM dw_exercise WHERE exeId = :exeId")
    suspend fun getExerciseStatusForId(exeId: String): DwExercise?

    @Transaction
    @Query("SELECT * FROM dw_exercise WHERE exeId = :exeId")
    suspend fun getExerciseWithWorkouts(exeId: String): DwExerciseWithDwWorkout?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertOrReplace(exercise: DwExercise)

    /**
     * IGNORE leaves existing rows untouched, so an exercise that another workout already
     * downloaded keeps its media and status. insertOrReplace, by contrast, overwrites them.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertOrIgnoreAll(exercises: List<DwExercise>)

    @Query("DELETE FROM dw_exercise WHERE exeId = :exeId")
    suspend fun deleteExerciseById(exeId: String)
}
