/*
 * Creates a CheckInShareViewModel for Koin from the Application in the calling scope, building a
 * new instance each time invoke runs.
 */
package com.seltafen.fitness.di

import android.app.Application

import com.seltafen.fitness.modules.checkin.viewmodel.CheckInShareViewModel

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object CheckInShareViewModelFactory :
    Function2<Scope, DefinitionParameters, CheckInShareViewModel> {
    override fun invoke(scope: Scope, it: DefinitionParameters): CheckInShareViewModel {
        val application = scope.get<Application>()
        return CheckInShareViewModel(application)
    }
}
