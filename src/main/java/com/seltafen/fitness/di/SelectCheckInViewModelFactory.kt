/*
 * Creates a SelectCheckInViewModel for Koin from the Application in the calling scope, building a
 * new instance each time invoke is called.
 */
package com.seltafen.fitness.di

import android.app.Application

import com.seltafen.fitness.modules.checkin.viewmodel.SelectCheckInViewModel

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object SelectCheckInViewModelFactory :
    Function2<Scope, DefinitionParameters, SelectCheckInViewModel> {
    override fun invoke(scope: Scope, it: DefinitionParameters): SelectCheckInViewModel {
        val application = scope.get<Application>()
        return SelectCheckInViewModel(application)
    }
}
