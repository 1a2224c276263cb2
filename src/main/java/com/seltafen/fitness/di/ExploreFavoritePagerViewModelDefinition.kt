/*
 * Builds an ExploreFavoritePagerViewModel for Koin: invoke resolves an Application and an
 * AppPreference from the passed scope and hands them to the constructor, keeping no state between
 * calls.
 */
package com.seltafen.fitness.di

import android.app.Application

import com.seltafen.fitness.explore.viewmodel.ExploreFavoritePagerViewModel
import com.seltafen.repository.prefs.AppPreference

import kotlin.jvm.functions.Function2

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object ExploreFavoritePagerViewModelDefinition :
    Function2<Scope, DefinitionParameters, ExploreFavoritePagerViewModel> {
    override fun invoke(
        viewModel: Scope, it: DefinitionParameters
    ): ExploreFavoritePagerViewModel {
        // Koin's get throws if the scope has no definition for the requested type.
        val app = viewModel.get<Application>()
        val appPreference = viewModel.get<AppPreference>()

        return ExploreFavoritePagerViewModel(app, appPreference)
    }
}
