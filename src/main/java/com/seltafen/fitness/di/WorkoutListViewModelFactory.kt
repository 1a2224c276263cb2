/*
 * Creates a WorkoutListViewModel for Koin with only the Application from the calling scope,
 * building a new instance whenever invoke runs.
 */
package com.seltafen.fitness.di

import android.app.Application

import com.seltafen.fitness.modules.home.viewmodel.WorkoutListViewModel

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object WorkoutListViewModelFactory :
    Function2<Scope, DefinitionParameters, WorkoutListViewModel> {
    override fun invoke(scope: Scope, it: DefinitionParameters): WorkoutListViewModel {
        val application = scope.get<Application>()
        return WorkoutListViewModel(application)
    }
}
