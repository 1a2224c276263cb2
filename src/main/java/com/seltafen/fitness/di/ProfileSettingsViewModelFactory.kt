/*
 * Creates a ProfileSettingsViewModel for Koin by resolving the Application and the
 * UnitSettingUseCase from the calling scope.
 */
package com.seltafen.fitness.di

import android.app.Application

import com.seltafen.fitness.modules.profile.useCases.UnitSettingUseCase
import com.seltafen.fitness.modules.profile.viewmodel.ProfileSettingsViewModel

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object ProfileSettingsViewModelFactory :
    Function2<Scope, DefinitionParameters, ProfileSettingsViewModel> {
    override fun invoke(scope: Scope, it: DefinitionParameters): ProfileSettingsViewModel {
        val application = scope.get<Application>()
        val usuc = scope.get<UnitSettingUseCase>()
        // usuc goes second, after the application, as the constructor expects.
        return ProfileSettingsViewModel(application, usuc)
    }
}
