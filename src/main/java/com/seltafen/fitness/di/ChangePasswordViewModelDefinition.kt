/*
 * Creates a ChangePasswordViewModel on request, fetching all three constructor dependencies from
 * the calling Koin scope.
 */
package com.seltafen.fitness.di

import com.seltafen.fitness.ui.userprofile.changePassword.ChangePasswordViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object ChangePasswordViewModelDefinition :
    Function2<Scope, DefinitionParameters, ChangePasswordViewModel> {
    override fun invoke(
        scope: Scope,
        it: DefinitionParameters
    ): ChangePasswordViewModel {
        // Arguments resolve left to right, and a parameter type with no binding makes Koin throw
        // at this call.
        return ChangePasswordViewModel(scope.get(), scope.get(), scope.get())
    }
}
