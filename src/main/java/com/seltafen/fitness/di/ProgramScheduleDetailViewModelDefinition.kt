/*
 * Builds a ProgramScheduleDetailViewModel for Koin: invoke resolves the Application, the
 * AppPreference, the HomeExploreRepository and the ScheduleRepository from the passed scope. It
 * then hands them to the constructor in that order and holds no state between calls.
 */
package com.seltafen.fitness.di

import android.app.Application

import com.seltafen.fitness.explore.viewmodel.ProgramScheduleDetailViewModel
import com.seltafen.repository.api.repository.HomeExploreRepository
import com.seltafen.repository.api.repository.ScheduleRepository
import com.seltafen.repository.prefs.AppPreference

import kotlin.jvm.functions.Function2

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object ProgramScheduleDetailViewModelDefinition :
    Function2<Scope, DefinitionParameters, ProgramScheduleDetailViewModel> {
    override fun invoke(
        viewModel: Scope, it: DefinitionParameters
    ): ProgramScheduleDetailViewModel {
        val app = viewModel.get<Application>()
        val appPref = viewModel.get<AppPreference>()
        val exploreProgramRepo = viewModel.get<HomeExploreRepository>()
        // programRepo holds the scope's ScheduleRepository and is passed last, after the explore
        // repository.
        val programRepo = viewModel.get<ScheduleRepository>()

        return ProgramScheduleDetailViewModel(app, appPref, exploreProgramRepo, programRepo)
    }
}
