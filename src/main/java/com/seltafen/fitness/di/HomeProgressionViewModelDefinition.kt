/*
 * Supplies Koin with a HomeProgressionViewModel built from the scope's Application.
 */
package com.seltafen.fitness.di

import android.app.Application
import com.seltafen.fitness.modules.progress.viewmodel.HomeProgressionViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object HomeProgressionViewModelDefinition : Function2<Scope, DefinitionParameters, HomeProgressionViewModel> {
  /**
   * A new view model is made on each invocation, with Application taken from the given scope.
   */
  override fun invoke(scope: Scope, parameters: DefinitionParameters): HomeProgressionViewModel = HomeProgressionViewModel(scope.get(Application::class))
}
