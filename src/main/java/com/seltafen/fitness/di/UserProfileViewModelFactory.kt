/*
 * Creates a UserProfileViewModel for Koin from the Application, the DwWorkoutDao and the
 * AppPreference found in the calling scope.
 */
package com.seltafen.fitness.di

import android.app.Application

import com.seltafen.fitness.modules.profile.viewmodel.UserProfileViewModel
import com.seltafen.repository.db.dao.DwWorkoutDao
import com.seltafen.repository.prefs.AppPreference

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object UserProfileViewModelFactory :
    Function2<Scope, DefinitionParameters, UserProfileViewModel> {
    override fun invoke(scope: Scope, it: DefinitionParameters): UserProfileViewModel {
        val application = scope.get<Application>()
        val dao = scope.get<DwWorkoutDao>()
        val preference = scope.get<AppPreference>()
        // The DAO goes in second, between application and preference, which matches the
        // constructor's parameter order.
        return UserProfileViewModel(application, dao, preference)
    }
}
