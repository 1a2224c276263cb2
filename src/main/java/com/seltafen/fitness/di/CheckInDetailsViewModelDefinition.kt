/*
 * Produces a new CheckInDetailsViewModel on each call as a Koin definition, and its only
 * dependency is the Application looked up in the scope that Koin passes in.
 */
package com.seltafen.fitness.di

import android.app.Application

import com.seltafen.fitness.modules.checkin.viewmodel.CheckInDetailsViewModel

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object CheckInDetailsViewModelDefinition : Function2<Scope, DefinitionParameters, CheckInDetailsViewModel> {
  override fun invoke(scope: Scope, defParams: DefinitionParameters): CheckInDetailsViewModel {
    val application = scope.get<Application>()
    return CheckInDetailsViewModel(application)
  }
}
