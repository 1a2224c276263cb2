/*
 * Supplies Koin with an ExerciseProgressionListViewModel built from the scope's Application.
 */
package com.seltafen.fitness.di

import android.app.Application
import com.seltafen.fitness.modules.progress.viewmodel.ExerciseProgressionListViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object ExerciseProgressionListViewModelDefinition : Function2<Scope, DefinitionParameters, ExerciseProgressionListViewModel> {
  /**
   * Every invocation constructs a fresh view model. A scope with no Application definition makes
   * get throw.
   */
  override fun invoke(scope: Scope, parameters: DefinitionParameters): ExerciseProgressionListViewModel = ExerciseProgressionListViewModel(scope.get(Application::class))
}
