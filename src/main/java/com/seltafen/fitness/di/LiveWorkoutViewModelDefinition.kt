/*
 * Gives Koin a factory for LiveWorkoutViewModel, resolving both constructor arguments from the
 * supplied scope.
 */
package com.seltafen.fitness.di

import com.seltafen.fitness.ui.workout.LiveWorkoutViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object LiveWorkoutViewModelDefinition :
    Function2<Scope, DefinitionParameters, LiveWorkoutViewModel> {
    override fun invoke(
        scope: Scope,
        it: DefinitionParameters
    ): LiveWorkoutViewModel {
        // get() takes its type from each parameter, so no qualifier is used.
        return LiveWorkoutViewModel(
            scope.get(),
            scope.get()
        )
    }
}
