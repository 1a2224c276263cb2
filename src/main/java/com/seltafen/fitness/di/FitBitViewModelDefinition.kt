/*
 * Supplies Koin with a factory for FitBitViewModel whose two dependencies are both looked up in
 * the given scope.
 */
package com.seltafen.fitness.di

import com.seltafen.fitness.fitbit.vms.FitBitViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object FitBitViewModelDefinition :
    Function2<Scope, DefinitionParameters, FitBitViewModel> {
    override fun invoke(
        scope: Scope,
        it: DefinitionParameters
    ): FitBitViewModel {
        // The requested types come from the constructor signature, not from any qualifier.
        return FitBitViewModel(
            scope.get(),
            scope.get()
        )
    }
}
