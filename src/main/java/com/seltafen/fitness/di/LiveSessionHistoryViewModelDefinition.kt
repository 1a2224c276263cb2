/*
 * Gives Koin a factory for LiveSessionHistoryViewModel, resolving its single Application argument
 * from the calling scope.
 */
package com.seltafen.fitness.di

import android.app.Application
import com.seltafen.fitness.modules.home.viewmodel.LiveSessionHistoryViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * Definition that builds the [LiveSessionHistoryViewModel] from its dependencies.
 */
internal object LiveSessionHistoryViewModelDefinition : Function2<Scope, DefinitionParameters, LiveSessionHistoryViewModel> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): LiveSessionHistoryViewModel {
        // If the scope cannot provide an Application, get throws and no view model is built.
        return LiveSessionHistoryViewModel(
                scope.get<Application>()
        )
    }
}
