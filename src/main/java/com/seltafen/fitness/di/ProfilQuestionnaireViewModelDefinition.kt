/*
 * Creates a ProfilQuestionnaireViewModel for Koin; its single Application dependency comes from
 * the scope passed to invoke.
 */
package com.seltafen.fitness.di

import android.app.Application
import com.seltafen.fitness.questionaire.ProfilQuestionnaireViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * Definition that builds the [ProfilQuestionnaireViewModel] from its dependencies.
 */
internal object ProfilQuestionnaireViewModelDefinition : Function2<Scope, DefinitionParameters, ProfilQuestionnaireViewModel> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): ProfilQuestionnaireViewModel {
        // If the view model's constructor gains parameters, matching get calls must be added here
        // in the same order.
        return ProfilQuestionnaireViewModel(
                scope.get<Application>()
        )
    }
}
