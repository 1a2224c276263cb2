/*
 * Creates a CheckInQuestionnaireViewModel for Koin; its only dependency is the Application.
 */
package com.seltafen.fitness.di

import android.app.Application
import com.seltafen.fitness.questionaire.CheckInQuestionnaireViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * Definition that builds the [CheckInQuestionnaireViewModel] from its dependencies.
 */
internal object CheckInQuestionnaireViewModelDefinition : Function2<Scope, DefinitionParameters, CheckInQuestionnaireViewModel> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): CheckInQuestionnaireViewModel {
        // The Application is looked up on each invocation, and get throws if the scope has no
        // Application binding.
        return CheckInQuestionnaireViewModel(
                scope.get<Application>()
        )
    }
}
