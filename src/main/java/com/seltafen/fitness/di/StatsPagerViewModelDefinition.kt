/*
 * Constructs a StatsPagerViewModel for Koin, taking the Application from the scope it is invoked
 * with.
 */
package com.seltafen.fitness.di

import android.app.Application
import com.seltafen.fitness.modules.progress.viewmodel.StatsPagerViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * Definition that builds the [StatsPagerViewModel] from its dependencies.
 */
internal object StatsPagerViewModelDefinition : Function2<Scope, DefinitionParameters, StatsPagerViewModel> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): StatsPagerViewModel {
        // If the Application binding is missing, get throws here.
        return StatsPagerViewModel(
                scope.get<Application>()
        )
    }
}
