package com.seltafen.fitness.di

import android.app.Application

import com.seltafen.fitness.nutrition.vms.SupplementDetailsViewModel

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * Koin definition body: resolves the Application from the scope and builds a new view model on
 * every call.
 */
internal object SupplementDetailsViewModelDefinition : Function2<Scope, DefinitionParameters, SupplementDetailsViewModel> {
  override fun invoke(scope: Scope, defParams: DefinitionParameters): SupplementDetailsViewModel {
    val application = scope.get<Application>()
    return SupplementDetailsViewModel(application)
  }
}
