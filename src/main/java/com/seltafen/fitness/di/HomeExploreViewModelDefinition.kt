/*
 * Builds a HomeExploreViewModel for Koin from the Application, AppPreference and
 * HomeExploreRepository found in the scope.
 */
package com.seltafen.fitness.di

import android.app.Application
import com.seltafen.fitness.explore.viewmodel.HomeExploreViewModel
import com.seltafen.repository.api.repository.HomeExploreRepository
import com.seltafen.repository.prefs.AppPreference
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object HomeExploreViewModelDefinition : Function2<Scope, DefinitionParameters, HomeExploreViewModel> {
  /**
   * The argument order matches the constructor's parameters, and each call returns a new view
   * model.
   */
  override fun invoke(scope: Scope, parameters: DefinitionParameters): HomeExploreViewModel = HomeExploreViewModel(scope.get(Application::class),
      scope.get(AppPreference::class), scope.get(HomeExploreRepository::class))
}
