/*
 * Produces a MarkCompleteViewModel by asking the Koin scope for its two constructor dependencies.
 */
package com.seltafen.fitness.di

import com.seltafen.fitness.ui.workout.MarkCompleteViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object MarkCompleteViewModelDefinition :
    Function2<Scope, DefinitionParameters, MarkCompleteViewModel> {
    override fun invoke(
        scope: Scope,
        it: DefinitionParameters
    ): MarkCompleteViewModel {
        // Resolution runs on every invoke, so each new view model receives whatever the scope
        // returns at that moment.
        return MarkCompleteViewModel(
            scope.get(),
            scope.get()
        )
    }
}
