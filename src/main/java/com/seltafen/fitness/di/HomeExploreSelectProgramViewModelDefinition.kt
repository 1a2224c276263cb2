/*
 * Creates a HomeExploreSelectProgramViewModel for Koin: invoke resolves the Application, the
 * AppPreference and the HomeExploreRepository from the passed scope and passes all three to the
 * constructor.
 */
package com.seltafen.fitness.di

import android.app.Application

import com.seltafen.fitness.explore.viewmodel.HomeExploreSelectProgramViewModel
import com.seltafen.repository.api.repository.HomeExploreRepository
import com.seltafen.repository.prefs.AppPreference

import kotlin.jvm.functions.Function2

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object HomeExploreSelectProgramViewModelDefinition :
    Function2<Scope, DefinitionParameters, HomeExploreSelectProgramViewModel> {
    override fun invoke(
        viewModel: Scope, it: DefinitionParameters
    ): HomeExploreSelectProgramViewModel {
        val app = viewModel.get<Application>()
        val appPref = viewModel.get<AppPreference>()
        // The view model receives whatever instance the scope's HomeExploreRepository definition
        // yields.
        val exploreRepository = viewModel.get<HomeExploreRepository>()

        return HomeExploreSelectProgramViewModel(app, appPref, exploreRepository)
    }
}
