/*
 * Koin definition for WaterViewModel that pulls the Application and five use cases (add, initial
 * update, remove, total update and default volume) from the scope and hands them to the
 * constructor.
 */
package com.seltafen.fitness.di

import android.app.Application

import com.seltafen.fitness.modules.home.userCases.AddWaterUseCase
import com.seltafen.fitness.modules.home.userCases.InitialWaterUpdateUseCase
import com.seltafen.fitness.modules.home.userCases.RemoveWaterUseCase
import com.seltafen.fitness.modules.home.userCases.UpdateDefaultVolumeUseCase
import com.seltafen.fitness.modules.home.userCases.UpdateWaterTotalUseCase
import com.seltafen.fitness.modules.home.viewmodel.WaterViewModel

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object WaterViewModelDefinition : Function2<Scope, DefinitionParameters, WaterViewModel> {
  override fun invoke(scope: Scope, defParams: DefinitionParameters): WaterViewModel {
    val application = scope.get<Application>()
    // Each lookup throws if its use case has no binding, which stops creation before the
    // constructor is reached.
    val addWaterUseCase = scope.get<AddWaterUseCase>()
    val initialWaterUpdateUseCase = scope.get<InitialWaterUpdateUseCase>()
    val removeWaterUseCase = scope.get<RemoveWaterUseCase>()
    val updateWaterTotalUseCase = scope.get<UpdateWaterTotalUseCase>()
    val updateDefaultVolumeUseCase = scope.get<UpdateDefaultVolumeUseCase>()
    // All six arguments differ in type, so the compiler rejects any order that does not match the
    // constructor's parameters.
    return WaterViewModel(
        application,
        addWaterUseCase,
        initialWaterUpdateUseCase,
        removeWaterUseCase,
        updateWaterTotalUseCase,
        updateDefaultVolumeUseCase
    )
  }
}
