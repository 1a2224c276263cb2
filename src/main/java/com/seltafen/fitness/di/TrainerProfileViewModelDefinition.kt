/*
 * Gives Koin a TrainerProfileViewModel built around the Application fetched from the invoking
 * scope.
 */
package com.seltafen.fitness.di

import android.app.Application
import com.seltafen.fitness.profile.TrainerProfileViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * Definition that builds the [TrainerProfileViewModel] from its dependencies.
 */
internal object TrainerProfileViewModelDefinition : Function2<Scope, DefinitionParameters, TrainerProfileViewModel> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): TrainerProfileViewModel {
        // If the scope lacks an Application binding, get throws before construction.
        return TrainerProfileViewModel(
                scope.get<Application>()
        )
    }
}
