/*
 * Creates a NutritionOverviewViewModel for Koin, with the Application from the scope as its only
 * constructor argument.
 */
package com.seltafen.fitness.di

import android.app.Application
import com.seltafen.fitness.nutrition.vms.NutritionOverviewViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * Definition that builds the [NutritionOverviewViewModel] from its dependencies.
 */
internal object NutritionOverviewViewModelDefinition : Function2<Scope, DefinitionParameters, NutritionOverviewViewModel> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): NutritionOverviewViewModel {
        // As an object, the definition holds no state, and every call asks the scope again.
        return NutritionOverviewViewModel(
                scope.get<Application>()
        )
    }
}
