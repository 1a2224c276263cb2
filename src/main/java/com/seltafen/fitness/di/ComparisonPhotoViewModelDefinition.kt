/*
 * Constructs a ComparisonPhotoViewModel for Koin by fetching the Application from the supplied
 * scope, and because the object holds no state, it can serve repeated requests.
 */
package com.seltafen.fitness.di

import android.app.Application

import com.seltafen.fitness.modules.progress.viewmodel.ComparisonPhotoViewModel

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object ComparisonPhotoViewModelDefinition : Function2<Scope, DefinitionParameters, ComparisonPhotoViewModel> {
  override fun invoke(scope: Scope, defParams: DefinitionParameters): ComparisonPhotoViewModel {
    val application = scope.get<Application>()
    return ComparisonPhotoViewModel(application)
  }
}
