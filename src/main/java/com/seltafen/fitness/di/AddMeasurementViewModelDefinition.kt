/*
 * Builds an AddMeasurementViewModel for Koin from the Application and the delete and upload
 * measurement use cases, all resolved from the calling scope.
 */
package com.seltafen.fitness.di

import android.app.Application
import com.seltafen.fitness.modules.checkin.useCase.DeleteMeasurementsUseCase
import com.seltafen.fitness.modules.checkin.useCase.UploadMeasurementsUseCase
import com.seltafen.fitness.modules.checkin.viewmodel.AddMeasurementViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object AddMeasurementViewModelDefinition : Function2<Scope, DefinitionParameters, AddMeasurementViewModel> {
  /**
   * Each call makes a new instance, and the lookups run in argument order. If any type has no
   * definition, Koin's get throws before the constructor runs.
   */
  override fun invoke(scope: Scope, parameters: DefinitionParameters): AddMeasurementViewModel = AddMeasurementViewModel(scope.get(Application::class),
      scope.get(DeleteMeasurementsUseCase::class), scope.get(UploadMeasurementsUseCase::class))
}
