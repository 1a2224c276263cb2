/*
 * Creates a ProfileQuestionnaireViewModel for Koin by resolving the Application, AppPreference and
 * AccountApi from the calling scope.
 */
package com.seltafen.fitness.di

import android.app.Application

import com.seltafen.fitness.modules.profile.viewmodel.ProfileQuestionnaireViewModel
import com.seltafen.repository.api.AccountApi
import com.seltafen.repository.prefs.AppPreference

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object ProfileQuestionnaireViewModelFactory :
    Function2<Scope, DefinitionParameters, ProfileQuestionnaireViewModel> {
    override fun invoke(scope: Scope, it: DefinitionParameters): ProfileQuestionnaireViewModel {
        val application = scope.get<Application>()
        val preference = scope.get<AppPreference>()
        val api = scope.get<AccountApi>()
        // The AccountApi is passed straight in, so the view model uses whatever instance the scope
        // binds to that type.
        return ProfileQuestionnaireViewModel(application, preference, api)
    }
}
