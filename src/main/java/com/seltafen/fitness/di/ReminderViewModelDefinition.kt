/*
 * Builds a ReminderViewModel for Koin: invoke resolves the Application and the AppPreference from
 * the passed scope and constructs the view model from those two alone.
 */
package com.seltafen.fitness.di

import android.app.Application

import com.seltafen.fitness.modules.reminder.ReminderViewModel
import com.seltafen.repository.prefs.AppPreference

import kotlin.jvm.functions.Function2

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object ReminderViewModelDefinition :
    Function2<Scope, DefinitionParameters, ReminderViewModel> {
    override fun invoke(
        viewModel: Scope, it: DefinitionParameters
    ): ReminderViewModel {
        // Koin's get throws when a type has no definition in the scope.
        val app = viewModel.get<Application>()
        val appPref = viewModel.get<AppPreference>()
        return ReminderViewModel(app, appPref)
    }
}
