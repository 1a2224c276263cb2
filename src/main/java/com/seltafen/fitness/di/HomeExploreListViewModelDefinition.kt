/*
 * Builds a HomeExploreListViewModel for Koin from the Application, AppPreference and
 * HomeExploreRepository resolved from the scope.
 */
package com.seltafen.fitness.di

import android.app.Application
import com.seltafen.fitness.explore.viewmodel.HomeExploreListViewModel
import com.seltafen.repository.api.repository.HomeExploreRepository
import com.seltafen.repository.prefs.AppPreference
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object HomeExploreListViewModelDefinition : Function2<Scope, DefinitionParameters, HomeExploreListViewModel> {
  /**
   * The three get calls run left to right, and a missing definition for any of them makes Koin
   * throw.
   */
  override fun invoke(scope: Scope, parameters: DefinitionParameters): HomeExploreListViewModel = HomeExploreListViewModel(scope.get(Application::class),
      scope.get(AppPreference::class), scope.get(HomeExploreRepository::class))
}
