/*
 * Constructs a FitbitResultViewModel for Koin by taking the Application and the AppPreference from
 * the passed scope and building the view model from just those two.
 */
package com.seltafen.fitness.di

import android.app.Application

import com.seltafen.fitness.modules.home.viewmodel.FitbitResultViewModel
import com.seltafen.repository.prefs.AppPreference

import kotlin.jvm.functions.Function2

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object FitbitResultViewModelDefinition :
    Function2<Scope, DefinitionParameters, FitbitResultViewModel> {
    override fun invoke(
        viewModel: Scope, it: DefinitionParameters
    ): FitbitResultViewModel {
        // Throws from Koin if either type has no definition in the scope.
        val app = viewModel.get<Application>()
        val appPref = viewModel.get<AppPreference>()

        return FitbitResultViewModel(app, appPref)
    }
}
