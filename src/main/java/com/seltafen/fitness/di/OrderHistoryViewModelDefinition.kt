/*
 * Builds an OrderHistoryViewModel for Koin from the Application found in the scope.
 */
package com.seltafen.fitness.di

import android.app.Application
import com.seltafen.fitness.modules.profile.viewmodel.OrderHistoryViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * Definition that builds the [OrderHistoryViewModel] from its dependencies.
 */
internal object OrderHistoryViewModelDefinition : Function2<Scope, DefinitionParameters, OrderHistoryViewModel> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): OrderHistoryViewModel {
        // If no Application is registered in the scope, get throws before the constructor runs.
        return OrderHistoryViewModel(
                scope.get<Application>()
        )
    }
}
