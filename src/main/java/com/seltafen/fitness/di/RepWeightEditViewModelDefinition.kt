/*
 * Creates RepWeightEditViewModel with a single dependency resolved from the Koin scope that runs
 * this definition.
 */
package com.seltafen.fitness.di

import com.seltafen.fitness.ui.workout.RepWeightEditViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object RepWeightEditViewModelDefinition :
    Function2<Scope, DefinitionParameters, RepWeightEditViewModel> {
    override fun invoke(
        scope: Scope,
        it: DefinitionParameters
    ): RepWeightEditViewModel {
        // Resolution fails here if that type has no binding.
        return RepWeightEditViewModel(
            scope.get()
        )
    }
}
