/*
 * Creates an EditProfileViewModel for Koin by resolving the profile upload use case and the
 * Application from the calling scope.
 */
package com.seltafen.fitness.di

import android.app.Application

import com.seltafen.fitness.modules.profile.useCases.UploadProfileUseCase
import com.seltafen.fitness.modules.profile.viewmodel.EditProfileViewModel

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object EditProfileViewModelFactory :
    Function2<Scope, DefinitionParameters, EditProfileViewModel> {
    override fun invoke(scope: Scope, it: DefinitionParameters): EditProfileViewModel {
        val upuc = scope.get<UploadProfileUseCase>()
        val application = scope.get<Application>()
        // Unlike the sibling factories, this one passes the use case before the application,
        // because that is this constructor's parameter order.
        return EditProfileViewModel(upuc, application)
    }
}
