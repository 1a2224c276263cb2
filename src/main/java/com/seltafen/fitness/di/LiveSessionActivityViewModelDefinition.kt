/*
 * Creates LiveSessionActivityViewModel with its single dependency resolved from the Koin scope
 * passed in.
 */
package com.seltafen.fitness.di

import com.seltafen.fitness.modules.home.viewmodel.LiveSessionActivityViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object LiveSessionActivityViewModelDefinition :
    Function2<Scope, DefinitionParameters, LiveSessionActivityViewModel> {
    override fun invoke(
        scope: Scope,
        it: DefinitionParameters
    ): LiveSessionActivityViewModel {
        // If no binding exists for that parameter type, this call throws instead of returning a
        // view model.
        return LiveSessionActivityViewModel(scope.get())
    }
}
