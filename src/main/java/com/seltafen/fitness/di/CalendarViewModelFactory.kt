/*
 * Creates a CalendarViewModel for Koin; its only dependency is the Application, taken from the
 * scope passed to invoke, and each invocation builds a new instance.
 */
package com.seltafen.fitness.di

import android.app.Application

import com.seltafen.fitness.modules.home.calendar.viewModel.CalendarViewModel

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object CalendarViewModelFactory :
    Function2<Scope, DefinitionParameters, CalendarViewModel> {
    override fun invoke(scope: Scope, it: DefinitionParameters): CalendarViewModel {
        val application = scope.get<Application>()
        return CalendarViewModel(application)
    }
}
