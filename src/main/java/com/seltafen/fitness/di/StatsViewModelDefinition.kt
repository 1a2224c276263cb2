/*
 * Creates a StatsViewModel for Koin, resolving its one argument, the Application, from the given
 * scope.
 */
package com.seltafen.fitness.di

import android.app.Application
import com.seltafen.fitness.modules.progress.viewmodel.StatsViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * Definition that builds the [StatsViewModel] from its dependencies.
 */
internal object StatsViewModelDefinition : Function2<Scope, DefinitionParameters, StatsViewModel> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): StatsViewModel {
        // Each invocation repeats the lookup, and the object itself keeps nothing.
        return StatsViewModel(
                scope.get<Application>()
        )
    }
}
