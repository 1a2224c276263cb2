/*
 * Supplies Koin with a StatsDetailViewModel built from the scope's Application.
 */
package com.seltafen.fitness.di

import android.app.Application
import com.seltafen.fitness.modules.progress.viewmodel.StatsDetailViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object StatsDetailViewModelDefinition : Function2<Scope, DefinitionParameters, StatsDetailViewModel> {
  /**
   * Each invocation constructs a new view model, with Application taken from the given scope.
   */
  override fun invoke(scope: Scope, parameters: DefinitionParameters): StatsDetailViewModel = StatsDetailViewModel(scope.get(Application::class))
}
