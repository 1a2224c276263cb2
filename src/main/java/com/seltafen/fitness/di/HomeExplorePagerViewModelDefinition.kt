/*
 * Builds a HomeExplorePagerViewModel for Koin: invoke resolves an Application and an AppPreference
 * from the passed scope and passes them to the constructor in that order.
 */
package com.seltafen.fitness.di

import android.app.Application

import com.seltafen.fitness.explore.viewmodel.HomeExplorePagerViewModel
import com.seltafen.repository.prefs.AppPreference

import kotlin.jvm.functions.Function2

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object HomeExplorePagerViewModelDefinition :
    Function2<Scope, DefinitionParameters, HomeExplorePagerViewModel> {
    override fun invoke(
        viewModel: Scope, it: DefinitionParameters
    ): HomeExplorePagerViewModel {
        val app = viewModel.get<Application>()
        val appPreference = viewModel.get<AppPreference>()

        // A new view model is built on each invoke, and nothing is cached here.
        return HomeExplorePagerViewModel(app, appPreference)
    }
}
