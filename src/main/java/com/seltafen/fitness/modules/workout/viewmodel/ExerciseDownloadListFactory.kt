/*
 * A singleton function object; each call returns a new, empty HashMap from String to
 * ExerciseDetail.
 */
package com.seltafen.fitness.modules.workout.viewmodel

import com.seltafen.repository.data.ExerciseDetail

internal object ExerciseDownloadListFactory:
    () -> HashMap<String, ExerciseDetail> {
        override fun invoke(): HashMap<String, ExerciseDetail> {
            return HashMap()
        }
    }
