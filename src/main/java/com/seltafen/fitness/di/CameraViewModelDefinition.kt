/*
 * Builds a new CameraViewModel on each invocation from the Application resolved in the Koin scope,
 * and the object's Function2 shape matches that of a Koin definition.
 */
package com.seltafen.fitness.di

import android.app.Application

import com.seltafen.fitness.modules.progress.viewmodel.CameraViewModel

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object CameraViewModelDefinition : Function2<Scope, DefinitionParameters, CameraViewModel> {
  override fun invoke(scope: Scope, defParams: DefinitionParameters): CameraViewModel {
    val application = scope.get<Application>()
    return CameraViewModel(application)
  }
}
