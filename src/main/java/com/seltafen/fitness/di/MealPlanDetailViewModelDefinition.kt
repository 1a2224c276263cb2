/*
 * Builds a MealPlanDetailViewModel for Koin: invoke resolves the Application, the AppPreference,
 * the HomeExploreRepository and the ScheduleRepository from the passed scope and builds the view
 * model from them, keeping no state between calls.
 */
package com.seltafen.fitness.di

import android.app.Application

import com.seltafen.fitness.explore.viewmodel.MealPlanDetailViewModel
import com.seltafen.repository.api.repository.HomeExploreRepository
import com.seltafen.repository.api.repository.ScheduleRepository
import com.seltafen.repository.prefs.AppPreference

import kotlin.jvm.functions.Function2

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object MealPlanDetailViewModelDefinition :
    Function2<Scope, DefinitionParameters, MealPlanDetailViewModel> {
    override fun invoke(
        viewModel: Scope, it: DefinitionParameters
    ): MealPlanDetailViewModel {
        // The four lookups do not depend on each other, so their order only decides which missing
        // definition Koin reports first.
        val app = viewModel.get<Application>()
        val appPrefs = viewModel.get<AppPreference>()
        val exploreContentRepo = viewModel.get<HomeExploreRepository>()
        val scheduleRepo = viewModel.get<ScheduleRepository>()
        return MealPlanDetailViewModel(app, appPrefs, exploreContentRepo, scheduleRepo)
    }
}
