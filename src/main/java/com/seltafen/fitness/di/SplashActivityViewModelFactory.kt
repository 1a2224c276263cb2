/*
 * Creates a SplashActivityViewModel for Koin by resolving the Application, AppPreference and
 * GetTagsConfigUseCase from the calling scope.
 */
package com.seltafen.fitness.di

import android.app.Application

import com.seltafen.fitness.modules.profile.onboarding.useCases.GetTagsConfigUseCase
import com.seltafen.fitness.modules.profile.onboarding.viewmodel.SplashActivityViewModel
import com.seltafen.repository.prefs.AppPreference

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object SplashActivityViewModelFactory :
    Function2<Scope, DefinitionParameters, SplashActivityViewModel> {
    override fun invoke(scope: Scope, it: DefinitionParameters): SplashActivityViewModel {
        val application = scope.get<Application>()
        val preference = scope.get<AppPreference>()
        val gtcuc = scope.get<GetTagsConfigUseCase>()
        // Dependencies go in as application, preference, then gtcuc. Each get call above throws if
        // the scope has no definition for its type, so the view model is never built with one
        // missing.
        return SplashActivityViewModel(application, preference, gtcuc)
    }
}
