/*
 * Supplies Koin with a NutritionDayViewModel built from the scope's Application.
 */
package com.seltafen.fitness.di

import android.app.Application
import com.seltafen.fitness.nutrition.vms.NutritionDayViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object NutritionDayViewModelDefinition : Function2<Scope, DefinitionParameters, NutritionDayViewModel> {
  /**
   * Each invocation makes a fresh instance, and get throws if Application is missing.
   */
  override fun invoke(scope: Scope, parameters: DefinitionParameters): NutritionDayViewModel = NutritionDayViewModel(scope.get(Application::class))
}
