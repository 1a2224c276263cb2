/*
 * Wraps PlanDetailViewModel construction for Koin, resolving its one dependency from the given
 * scope.
 */
package com.seltafen.fitness.di

import com.seltafen.fitness.modules.purchase.viewmodel.PlanDetailViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object PlanDetailViewModelDefinition :
    Function2<Scope, DefinitionParameters, PlanDetailViewModel> {
    override fun invoke(
        scope: Scope,
        it: DefinitionParameters
    ): PlanDetailViewModel {
        // The type is inferred from the parameter.
        return PlanDetailViewModel(scope.get())
    }
}
