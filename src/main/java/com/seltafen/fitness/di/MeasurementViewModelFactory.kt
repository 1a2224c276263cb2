/*
 * Creates a MeasurementViewModel for Koin using only the Application from the calling scope,
 * building a new instance on every invocation.
 */
package com.seltafen.fitness.di

import android.app.Application

import com.seltafen.fitness.modules.profile.viewmodel.MeasurementViewModel

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object MeasurementViewModelFactory :
    Function2<Scope, DefinitionParameters, MeasurementViewModel> {
    override fun invoke(scope: Scope, it: DefinitionParameters): MeasurementViewModel {
        val application = scope.get<Application>()
        return MeasurementViewModel(application)
    }
}
