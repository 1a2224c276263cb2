/*
 * Reads, writes and deletes rows in dw_workout, keyed by woId. It can also load a workout with its
 * exercises through the junction table, either once or as LiveData.
 */
package com.seltafen.repository.db.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import com.seltafen.repository.db.entities.DwWorkout
import com.seltafen.repository.db.entities.DwWorkoutWithDwExercise

@Dao
interface DwWorkoutDao {

    @Query("SELECT * FROM dw_workout WHERE woId = :woId")
    suspend fun getWorkoutForId(woId: String): DwWorkout?

    @Query("SELECT * FROM dw_workout")
    suspend fun getAllWorkouts(): List<DwWorkout>

    /**
     * Transaction makes the workout row and its junction-joined exercises one consistent read. An
     * id with no row returns null.
     */
    @Transaction
    @Query("SELECT * FROM dw_workout WHERE woId = :woId")
    suspend fun getWorkoutsWithExerciseForId(woId: String): DwWorkoutWithDwExercise?

    @Transaction
    @Query("SELECT * FROM dw_workout WHERE woId = :woId")
    fun getWorkoutsWithExerciseForIdLive(woId: String): LiveData<DwWorkoutWithDwExercise?>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertOrReplace(workout: DwWorkout)

    /**
     * Same REPLACE insert as insertOrReplace; both overwrite the whole row, including the embedded
     * media and status columns.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertOrReplaceItem(workout: DwWorkout)

    /**
     * Removes only the workout row; its dw_workout_exercise links are cleared separately by
     * deleteCrossRefForWorkoutId.
     */
    @Query("DELETE FROM dw_workout WHERE woId = :woId")
    suspend fun deleteWorkoutById(woId: String)
}
