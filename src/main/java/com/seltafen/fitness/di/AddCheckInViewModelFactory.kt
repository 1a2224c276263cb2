/*
 * Creates an AddCheckInViewModel for Koin by resolving the Application and both check-in upload
 * use cases from the calling scope.
 */
package com.seltafen.fitness.di

import android.app.Application

import com.seltafen.fitness.modules.checkin.useCase.UploadCheckInUseCase
import com.seltafen.fitness.modules.checkin.useCase.UploadMeasurementsUseCase
import com.seltafen.fitness.modules.checkin.viewmodel.AddCheckInViewModel

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object AddCheckInViewModelFactory :
    Function2<Scope, DefinitionParameters, AddCheckInViewModel> {
    override fun invoke(scope: Scope, it: DefinitionParameters): AddCheckInViewModel {
        val application = scope.get<Application>()
        val uciuc = scope.get<UploadCheckInUseCase>()
        val umuc = scope.get<UploadMeasurementsUseCase>()
        // Each call builds a new view model, and uciuc and umuc must stay in the order the
        // constructor declares them.
        return AddCheckInViewModel(application, uciuc, umuc)
    }
}
