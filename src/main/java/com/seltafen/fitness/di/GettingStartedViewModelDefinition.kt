/*
 * Resolves three dependencies from the Koin scope and passes them in order to a new
 * GettingStartedViewModel.
 */
package com.seltafen.fitness.di

import com.seltafen.fitness.modules.profile.onboarding.viewmodel.GettingStartedViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object GettingStartedViewModelDefinition :
    Function2<Scope, DefinitionParameters, GettingStartedViewModel> {
    override fun invoke(
        scope: Scope,
        it: DefinitionParameters
    ): GettingStartedViewModel {
        // Because get() infers each type, a new constructor parameter needs a matching binding in
        // the Koin module.
        return GettingStartedViewModel(
            scope.get(),
            scope.get(),
            scope.get()
        )
    }
}
