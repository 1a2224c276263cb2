/*
 * Builds a VideoCallViewModel for Koin from three scope lookups: the Application, the VideoCallApi
 * and the preference store.
 */
package com.seltafen.fitness.di

import android.app.Application
import com.seltafen.fitness.ui.livesession.viewmodel.VideoCallViewModel
import com.seltafen.repository.api.VideoCallApi
import com.seltafen.repository.prefs.AppPreference
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * Definition that builds the [VideoCallViewModel] from its dependencies.
 */
internal object VideoCallViewModelDefinition : Function2<Scope, DefinitionParameters, VideoCallViewModel> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): VideoCallViewModel {
        // Unlike the book-session and availability definitions, this one takes VideoCallApi rather
        // than VideoCallRepository and puts preferences last, as this constructor requires.
        return VideoCallViewModel(
                scope.get<Application>(),
                scope.get<VideoCallApi>(),
                scope.get<AppPreference>()
        )
    }
}
