/*
 * Creates an AboutTrainerViewModel for Koin by pulling the Application and AppPreference out of
 * the calling scope and passing them to its constructor.
 */
package com.seltafen.fitness.di

import android.app.Application

import com.seltafen.fitness.modules.profile.viewmodel.AboutTrainerViewModel
import com.seltafen.repository.prefs.AppPreference

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object AboutTrainerViewModelFactory :
    Function2<Scope, DefinitionParameters, AboutTrainerViewModel> {
    override fun invoke(scope: Scope, it: DefinitionParameters): AboutTrainerViewModel {
        val application = scope.get<Application>()
        val preference = scope.get<AppPreference>()
        // Arguments are positional, so they must follow the constructor's order: application
        // first, then preference.
        return AboutTrainerViewModel(application, preference)
    }
}
