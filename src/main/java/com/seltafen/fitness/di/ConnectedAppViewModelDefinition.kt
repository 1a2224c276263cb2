/*
 * Produces a ConnectedAppViewModel for Koin from the Application and the app preference store,
 * both fetched from the scope.
 */
package com.seltafen.fitness.di

import android.app.Application
import com.seltafen.fitness.modules.profile.viewmodel.ConnectedAppViewModel
import com.seltafen.repository.prefs.AppPreference
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * Definition that builds the [ConnectedAppViewModel] from its dependencies.
 */
internal object ConnectedAppViewModelDefinition : Function2<Scope, DefinitionParameters, ConnectedAppViewModel> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): ConnectedAppViewModel {
        // Both lookups run before construction, in constructor order, and a missing binding stops
        // construction with Koin's exception.
        return ConnectedAppViewModel(
                scope.get<Application>(),
                scope.get<AppPreference>()
        )
    }
}
