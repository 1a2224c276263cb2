/*
 * Builds LiveCardioViewModel with two dependencies fetched from whichever Koin scope evaluates
 * this definition.
 */
package com.seltafen.fitness.di

import com.seltafen.fitness.ui.workout.LiveCardioViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object LiveCardioViewModelDefinition :
    Function2<Scope, DefinitionParameters, LiveCardioViewModel> {
    override fun invoke(
        scope: Scope,
        it: DefinitionParameters
    ): LiveCardioViewModel {
        // Each call returns the instance Koin holds or creates for that parameter type.
        return LiveCardioViewModel(
            scope.get(),
            scope.get()
        )
    }
}
