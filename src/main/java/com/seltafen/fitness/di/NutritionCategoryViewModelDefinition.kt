/*
 * Creates a NutritionCategoryViewModel for Koin: invoke resolves the Application, the SearchApi
 * and the AppPreference from the passed scope and builds the view model from them.
 */
package com.seltafen.fitness.di

import android.app.Application

import com.seltafen.fitness.nutrition.vms.NutritionCategoryViewModel
import com.seltafen.repository.api.SearchApi
import com.seltafen.repository.prefs.AppPreference

import kotlin.jvm.functions.Function2

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object NutritionCategoryViewModelDefinition :
    Function2<Scope, DefinitionParameters, NutritionCategoryViewModel> {
    override fun invoke(
        viewModel: Scope, it: DefinitionParameters
    ): NutritionCategoryViewModel {
        val app = viewModel.get<Application>()
        val searchApi = viewModel.get<SearchApi>()
        val appPrefs = viewModel.get<AppPreference>()
        // Here SearchApi is passed before AppPreference, which is the reverse of the recipe and
        // workout search definitions, so the argument order follows this constructor.
        return NutritionCategoryViewModel(app, searchApi, appPrefs)
    }
}
