/*
 * Builds a BodyFatCalculatorViewModel for Koin, pulling both constructor arguments from the scope
 * that resolves this definition.
 */
package com.seltafen.fitness.di

import com.seltafen.fitness.modules.profile.onboarding.viewmodel.BodyFatCalculatorViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object BodyFatCalculatorViewModelDefinition :
    Function2<Scope, DefinitionParameters, BodyFatCalculatorViewModel> {
    override fun invoke(
        scope: Scope,
        it: DefinitionParameters
    ): BodyFatCalculatorViewModel {
        // Each get() takes its type from its constructor slot, so Koin picks a binding per
        // parameter.
        return BodyFatCalculatorViewModel(
            scope.get(),
            scope.get()
        )
    }
}
