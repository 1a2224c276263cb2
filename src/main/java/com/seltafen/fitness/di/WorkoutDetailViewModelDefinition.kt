/*
 * Builds a WorkoutDetailViewModel for Koin from the API client, the Application, AppPreference and
 * the workout and exercise DAOs, all of them resolved from the given scope.
 */
package com.seltafen.fitness.di

import android.app.Application

import com.seltafen.fitness.modules.workout.viewmodel.WorkoutDetailViewModel
import com.seltafen.repository.api.FitbuddVimeoApi
import com.seltafen.repository.db.dao.DwExerciseDao
import com.seltafen.repository.db.dao.DwWorkoutDao
import com.seltafen.repository.prefs.AppPreference

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object WorkoutDetailViewModelDefinition : Function2<Scope, DefinitionParameters, WorkoutDetailViewModel> {
  override fun invoke(scope: Scope, defParams: DefinitionParameters): WorkoutDetailViewModel {
    // The API client is resolved first, so if it is unbound, get throws before the other four
    // lookups run, and the five values then go to the constructor in its parameter order.
    val api = scope.get<FitbuddVimeoApi>()
    val application = scope.get<Application>()
    val appPreferences = scope.get<AppPreference>()
    val dwWorkoutDao = scope.get<DwWorkoutDao>()
    val dwExerciseDao = scope.get<DwExerciseDao>()
    return WorkoutDetailViewModel(api, application, appPreferences, dwWorkoutDao, dwExerciseDao)
  }
}
