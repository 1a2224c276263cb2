/*
 * Builds an OnBoardingQuestionnaireViewModel for Koin; it needs only the Application resolved from
 * the supplied scope.
 */
package com.seltafen.fitness.di

import android.app.Application
import com.seltafen.fitness.questionaire.OnBoardingQuestionnaireViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * Definition that builds the [OnBoardingQuestionnaireViewModel] from its dependencies.
 */
internal object OnBoardingQuestionnaireViewModelDefinition : Function2<Scope, DefinitionParameters, OnBoardingQuestionnaireViewModel> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): OnBoardingQuestionnaireViewModel {
        // Its signature, from Scope and DefinitionParameters to the view model, lets this object
        // be passed wherever Koin expects a definition lambda.
        return OnBoardingQuestionnaireViewModel(
                scope.get<Application>()
        )
    }
}
