/*
 * Supplies Koin with a MeasurementProgressionListViewModel built from the scope's Application.
 */
package com.seltafen.fitness.di

import android.app.Application
import com.seltafen.fitness.modules.progress.viewmodel.MeasurementProgressionListViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object MeasurementProgressionListViewModelDefinition : Function2<Scope, DefinitionParameters, MeasurementProgressionListViewModel> {
  /**
   * Every call returns a new view model whose Application comes from the scope passed in.
   */
  override fun invoke(scope: Scope, parameters: DefinitionParameters): MeasurementProgressionListViewModel = MeasurementProgressionListViewModel(scope.get(Application::class))
}
