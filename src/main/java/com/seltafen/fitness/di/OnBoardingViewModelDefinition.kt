/*
 * Assembles an OnBoardingViewModel for Koin from nine scope lookups: the Application, five use
 * cases, UpdateOnboardingComplete, SharedPreferences and AppPreference. Each invocation asks the
 * scope for every dependency and then passes them positionally to the constructor.
 */
package com.seltafen.fitness.di

import android.app.Application
import android.content.SharedPreferences

import com.seltafen.fitness.modules.checkin.useCase.UploadCheckInUseCase
import com.seltafen.fitness.modules.profile.onboarding.useCases.UpdateOnBoardingBmrUseCase
import com.seltafen.fitness.modules.profile.onboarding.useCases.UpdateOnBoardingUseCase
import com.seltafen.fitness.modules.profile.onboarding.useCases.UpdateOnboardingComplete
import com.seltafen.fitness.modules.profile.onboarding.useCases.UpdatePlanDateUseCase
import com.seltafen.fitness.modules.profile.onboarding.useCases.UpdateProfileUseCase
import com.seltafen.fitness.modules.profile.onboarding.viewmodel.OnBoardingViewModel
import com.seltafen.repository.prefs.AppPreference

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object OnBoardingViewModelDefinition : Function2<Scope, DefinitionParameters, OnBoardingViewModel> {
  override fun invoke(scope: Scope, defParams: DefinitionParameters): OnBoardingViewModel {
    val application = scope.get<Application>()
    // If any of these types has no binding in the scope, get throws and the view model is never
    // built, so a new constructor dependency needs a matching module entry.
    val updateOnBoardingUseCase = scope.get<UpdateOnBoardingUseCase>()
    val updateOnBoardingBmrUseCase = scope.get<UpdateOnBoardingBmrUseCase>()
    val uploadCheckInUseCase = scope.get<UploadCheckInUseCase>()
    val updateProfileUseCase = scope.get<UpdateProfileUseCase>()
    val updatePlanDateUseCase = scope.get<UpdatePlanDateUseCase>()
    val sharedPreferences = scope.get<SharedPreferences>()
    val appPreference = scope.get<AppPreference>()
    val updateOnboardingComplete = scope.get<UpdateOnboardingComplete>()
    // Every argument has a distinct type, so putting them out of step with the constructor's
    // parameters fails to compile rather than silently swapping dependencies.
    return OnBoardingViewModel(
        application,
        updateOnBoardingUseCase,
        updateOnBoardingBmrUseCase,
        uploadCheckInUseCase,
        updateProfileUseCase,
        updatePlanDateUseCase,
        sharedPreferences,
        appPreference,
        updateOnboardingComplete
    )
  }
}
