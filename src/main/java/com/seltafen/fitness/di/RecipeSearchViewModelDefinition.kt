/*
 * Constructs a RecipeSearchViewModel for Koin: invoke resolves the Application, the AppPreference
 * and the SearchApi from the passed scope and builds the view model from them.
 */
package com.seltafen.fitness.di

import android.app.Application

import com.seltafen.fitness.explore.viewmodel.RecipeSearchViewModel
import com.seltafen.repository.api.SearchApi
import com.seltafen.repository.prefs.AppPreference

import kotlin.jvm.functions.Function2

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object RecipeSearchViewModelDefinition :
    Function2<Scope, DefinitionParameters, RecipeSearchViewModel> {
    override fun invoke(
        viewModel: Scope, it: DefinitionParameters
    ): RecipeSearchViewModel {
        val app = viewModel.get<Application>()
        val appPref = viewModel.get<AppPreference>()
        // exploreRepository holds the SearchApi instance, which is passed third, after the
        // preferences.
        val exploreRepository = viewModel.get<SearchApi>()

        return RecipeSearchViewModel(app, appPref, exploreRepository)
    }
}
