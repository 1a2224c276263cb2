/*
 * Creates an ExploreFavoriteViewModel for Koin: invoke resolves the Application, the
 * AppPreference, the HomeExploreRepository and the ScheduleRepository from the passed scope, then
 * builds the view model from all four. The object holds no fields, so a single instance can serve
 * every request.
 */
package com.seltafen.fitness.di

import android.app.Application

import com.seltafen.fitness.explore.viewmodel.ExploreFavoriteViewModel
import com.seltafen.repository.api.repository.HomeExploreRepository
import com.seltafen.repository.api.repository.ScheduleRepository
import com.seltafen.repository.prefs.AppPreference

import kotlin.jvm.functions.Function2

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object ExploreFavoriteViewModelDefinition :
    Function2<Scope, DefinitionParameters, ExploreFavoriteViewModel> {
    override fun invoke(
        viewModel: Scope, it: DefinitionParameters
    ): ExploreFavoriteViewModel {
        // The lookups run in this order, so the first type that is missing from the scope is the
        // one whose get throws.
        val app = viewModel.get<Application>()
        val appPreference = viewModel.get<AppPreference>()
        val exploreRepository = viewModel.get<HomeExploreRepository>()
        val scheduleRepository = viewModel.get<ScheduleRepository>()
        return ExploreFavoriteViewModel(app, appPreference, exploreRepository, scheduleRepository)
    }
}
