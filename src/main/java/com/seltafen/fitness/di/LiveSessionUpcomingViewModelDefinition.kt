/*
 * Constructs a LiveSessionUpcomingViewModel for Koin, taking its one dependency, the Application,
 * from the scope it is invoked with.
 */
package com.seltafen.fitness.di

import android.app.Application
import com.seltafen.fitness.modules.home.viewmodel.LiveSessionUpcomingViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * Definition that builds the [LiveSessionUpcomingViewModel] from its dependencies.
 */
internal object LiveSessionUpcomingViewModelDefinition : Function2<Scope, DefinitionParameters, LiveSessionUpcomingViewModel> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): LiveSessionUpcomingViewModel {
        // The lookup happens here rather than at registration, so the binding only has to exist
        // when this call runs.
        return LiveSessionUpcomingViewModel(
                scope.get<Application>()
        )
    }
}
