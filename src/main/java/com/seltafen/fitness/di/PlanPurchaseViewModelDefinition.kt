/*
 * Builds PlanPurchaseViewModel from three scope lookups in constructor order.
 */
package com.seltafen.fitness.di

import com.seltafen.fitness.modules.purchase.viewmodel.PlanPurchaseViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object PlanPurchaseViewModelDefinition :
    Function2<Scope, DefinitionParameters, PlanPurchaseViewModel> {
    override fun invoke(
        scope: Scope,
        it: DefinitionParameters
    ): PlanPurchaseViewModel {
        // The line split is layout only, and three get() calls still fill three parameters in
        // order.
        return PlanPurchaseViewModel(
            scope.get(),
            scope.get(), scope.get()
        )
    }
}
