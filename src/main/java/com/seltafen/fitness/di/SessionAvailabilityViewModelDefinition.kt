/*
 * Builds a SessionAvailabilityViewModel for Koin from the Application, the preference store and
 * the video call repository, each resolved from the scope. It needs the same three bindings as the
 * book-session definition.
 */
package com.seltafen.fitness.di

import android.app.Application
import com.seltafen.fitness.modules.home.viewmodel.SessionAvailabilityViewModel
import com.seltafen.repository.api.repository.VideoCallRepository
import com.seltafen.repository.prefs.AppPreference
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * Definition that builds the [SessionAvailabilityViewModel] from its dependencies.
 */
internal object SessionAvailabilityViewModelDefinition : Function2<Scope, DefinitionParameters, SessionAvailabilityViewModel> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): SessionAvailabilityViewModel {
        // Arguments are positional and must follow the constructor's order.
        return SessionAvailabilityViewModel(
                scope.get<Application>(),
                scope.get<AppPreference>(),
                scope.get<VideoCallRepository>()
        )
    }
}
