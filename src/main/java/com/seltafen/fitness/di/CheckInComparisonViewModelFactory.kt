/*
 * Creates a CheckInComparisonViewModel for Koin by resolving only the Application from the calling
 * scope and building a new view model with it on every invocation.
 */
package com.seltafen.fitness.di

import android.app.Application

import com.seltafen.fitness.modules.checkin.viewmodel.CheckInComparisonViewModel

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object CheckInComparisonViewModelFactory :
    Function2<Scope, DefinitionParameters, CheckInComparisonViewModel> {
    override fun invoke(scope: Scope, it: DefinitionParameters): CheckInComparisonViewModel {
        val application = scope.get<Application>()
        return CheckInComparisonViewModel(application)
    }
}
