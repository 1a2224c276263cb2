/*
 * Resolves the Application from the Koin scope and wraps it in a new ExerciseDetailViewModel, and
 * the object's Function2 signature matches the shape of a Koin definition.
 */
package com.seltafen.fitness.di

import android.app.Application

import com.seltafen.fitness.modules.workout.viewmodel.ExerciseDetailViewModel

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object ExerciseDetailViewModelDefinition : Function2<Scope, DefinitionParameters, ExerciseDetailViewModel> {
  override fun invoke(scope: Scope, defParams: DefinitionParameters): ExerciseDetailViewModel {
    val application = scope.get<Application>()
    return ExerciseDetailViewModel(application)
  }
}
