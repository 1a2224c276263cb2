/*
 * Builds a SubmitReviewViewModel for Koin from the Application and the app preference store, both
 * resolved from the scope.
 */
package com.seltafen.fitness.di

import android.app.Application
import com.seltafen.fitness.modules.profile.viewmodel.SubmitReviewViewModel
import com.seltafen.repository.prefs.AppPreference
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * Definition that builds the [SubmitReviewViewModel] from its dependencies.
 */
internal object SubmitReviewViewModelDefinition : Function2<Scope, DefinitionParameters, SubmitReviewViewModel> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): SubmitReviewViewModel {
        // The order follows the constructor: Application first, then preferences. Either lookup
        // can throw if its type is unbound.
        return SubmitReviewViewModel(
                scope.get<Application>(),
                scope.get<AppPreference>()
        )
    }
}
