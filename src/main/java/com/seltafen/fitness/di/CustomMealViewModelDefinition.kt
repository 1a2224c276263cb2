/*
 * Creates a CustomMealViewModel from the scope's Application as a Koin definition, and since the
 * object keeps no state, separate invocations are independent.
 */
package com.seltafen.fitness.di

import android.app.Application

import com.seltafen.fitness.nutrition.vms.CustomMealViewModel

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object CustomMealViewModelDefinition : Function2<Scope, DefinitionParameters, CustomMealViewModel> {
  override fun invoke(scope: Scope, defParams: DefinitionParameters): CustomMealViewModel {
    val application = scope.get<Application>()
    return CustomMealViewModel(application)
  }
}
