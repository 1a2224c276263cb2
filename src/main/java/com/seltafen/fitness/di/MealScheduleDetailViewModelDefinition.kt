/*
 * Constructs a MealScheduleDetailViewModel for Koin: invoke resolves the Application, the
 * AppPreference, the HomeExploreRepository and the ScheduleRepository from the passed scope and
 * passes them to the constructor in that order.
 */
package com.seltafen.fitness.di

import android.app.Application

import com.seltafen.fitness.explore.viewmodel.MealScheduleDetailViewModel
import com.seltafen.repository.api.repository.HomeExploreRepository
import com.seltafen.repository.api.repository.ScheduleRepository
import com.seltafen.repository.prefs.AppPreference

import kotlin.jvm.functions.Function2

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object MealScheduleDetailViewModelDefinition :
    Function2<Scope, DefinitionParameters, MealScheduleDetailViewModel> {
    override fun invoke(viewModel: Scope, it: DefinitionParameters): MealScheduleDetailViewModel {
        val app = viewModel.get<Application>()
        val appPrefs = viewModel.get<AppPreference>()
        val exploreRepo = viewModel.get<HomeExploreRepository>()
        val scheduleRepo = viewModel.get<ScheduleRepository>()

        // Each invoke constructs a fresh view model, and this object caches nothing, so every
        // caller gets its own instance.
        return MealScheduleDetailViewModel(app, appPrefs, exploreRepo, scheduleRepo)
    }
}
