/*
 * Supplies SocialShareViewModel to Koin, filling both constructor arguments from the calling
 * scope.
 */
package com.seltafen.fitness.di

import com.seltafen.fitness.ui.workout.socialshare.SocialShareViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object SocialShareViewModelDefinition :
    Function2<Scope, DefinitionParameters, SocialShareViewModel> {
    override fun invoke(
        scope: Scope,
        it: DefinitionParameters
    ): SocialShareViewModel {
        // Each get() is resolved by the type of the matching parameter.
        return SocialShareViewModel(scope.get(), scope.get())
    }
}
