/*
 * Supplies Koin with an ExerciseProgressionDetailViewModel built from the scope's Application.
 */
package com.seltafen.fitness.di

import android.app.Application
import com.seltafen.fitness.modules.progress.viewmodel.ExerciseProgressionDetailViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * Because it is a Function2 of Scope and DefinitionParameters, this object fits where Koin expects
 * a definition lambda.
 */
internal object ExerciseProgressionDetailViewModelDefinition : Function2<Scope, DefinitionParameters, ExerciseProgressionDetailViewModel> {
  override fun invoke(scope: Scope,
      parameters: DefinitionParameters): ExerciseProgressionDetailViewModel = ExerciseProgressionDetailViewModel(scope.get(Application::class))
}
