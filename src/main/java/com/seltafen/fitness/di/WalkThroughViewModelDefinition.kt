/*
 * Instantiates WalkThroughViewModel for Koin with two dependencies looked up in the scope handed
 * to invoke.
 */
package com.seltafen.fitness.di

import com.seltafen.fitness.modules.profile.onboarding.viewmodel.WalkThroughViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object WalkThroughViewModelDefinition :
    Function2<Scope, DefinitionParameters, WalkThroughViewModel> {
    override fun invoke(
        scope: Scope,
        it: DefinitionParameters
    ): WalkThroughViewModel {
        // Changing the constructor requires matching bindings in the Koin module, since get() is
        // checked only at runtime.
        return WalkThroughViewModel(
            scope.get(),
            scope.get()
        )
    }
}
