/*
 * Builds a BookSessionViewModel when Koin invokes this object as a definition, taking every
 * constructor argument from the given scope.
 */
package com.seltafen.fitness.di

import android.app.Application
import com.seltafen.fitness.modules.home.viewmodel.BookSessionViewModel
import com.seltafen.repository.api.repository.VideoCallRepository
import com.seltafen.repository.prefs.AppPreference
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * Definition that builds the [BookSessionViewModel] from its dependencies.
 */
internal object BookSessionViewModelDefinition : Function2<Scope, DefinitionParameters, BookSessionViewModel> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): BookSessionViewModel {
        // Arguments are positional, so their order must match the constructor. Koin's get throws
        // if any of the three types has no binding.
        return BookSessionViewModel(
                scope.get<Application>(),
                scope.get<AppPreference>(),
                scope.get<VideoCallRepository>()
        )
    }
}
