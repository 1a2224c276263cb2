/*
 * Supplies Koin with a MeasurementProgressionDetailViewModel built from the scope's Application.
 */
package com.seltafen.fitness.di

import android.app.Application
import com.seltafen.fitness.modules.progress.viewmodel.MeasurementProgressionDetailViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object MeasurementProgressionDetailViewModelDefinition : Function2<Scope, DefinitionParameters, MeasurementProgressionDetailViewModel> {
  /**
   * Each invocation constructs a fresh view model. Koin's get throws when Application is not
   * defined in the scope.
   */
  override fun invoke(scope: Scope,
      parameters: DefinitionParameters): MeasurementProgressionDetailViewModel = MeasurementProgressionDetailViewModel(scope.get(Application::class))
}
