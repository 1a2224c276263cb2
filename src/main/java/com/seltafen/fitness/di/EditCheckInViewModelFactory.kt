/*
 * Creates an EditCheckInViewModel for Koin from the Application, the check-in image upload use
 * case and the SharedPreferences registered in the calling scope.
 */
package com.seltafen.fitness.di

import android.app.Application
import android.content.SharedPreferences

import com.seltafen.fitness.ui.checkin.useCases.UploadCheckInImagesUseCase
import com.seltafen.fitness.vms.EditCheckInViewModel

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object EditCheckInViewModelFactory :
    Function2<Scope, DefinitionParameters, EditCheckInViewModel> {
    override fun invoke(scope: Scope, it: DefinitionParameters): EditCheckInViewModel {
        val application = scope.get<Application>()
        val uciiuc = scope.get<UploadCheckInImagesUseCase>()
        val preferences = scope.get<SharedPreferences>()
        // The SharedPreferences comes from the scope, so it is whichever instance the Koin module
        // binds to that type.
        return EditCheckInViewModel(application, uciiuc, preferences)
    }
}
