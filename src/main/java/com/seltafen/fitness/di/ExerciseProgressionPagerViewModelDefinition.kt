/*
 * Supplies Koin with an ExerciseProgressionPagerViewModel built from the scope's Application.
 */
package com.seltafen.fitness.di

import android.app.Application
import com.seltafen.fitness.modules.progress.viewmodel.ExerciseProgressionPagerViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object ExerciseProgressionPagerViewModelDefinition : Function2<Scope, DefinitionParameters, ExerciseProgressionPagerViewModel> {
  /**
   * Every invocation constructs a fresh view model. Koin resolves Application from the scope
   * passed in.
   */
  override fun invoke(scope: Scope, parameters: DefinitionParameters): ExerciseProgressionPagerViewModel = ExerciseProgressionPagerViewModel(scope.get(Application::class))
}
