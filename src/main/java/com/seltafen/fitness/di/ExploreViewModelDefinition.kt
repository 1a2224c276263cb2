/*
 * Builds an ExploreViewModel for Koin from the scope's Application and AppPreference.
 */
package com.seltafen.fitness.di

import android.app.Application
import com.seltafen.fitness.explore.viewmodel.ExploreViewModel
import com.seltafen.repository.prefs.AppPreference
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object ExploreViewModelDefinition : Function2<Scope, DefinitionParameters, ExploreViewModel> {
  /**
   * The arguments are positional, so the Application lookup must stay first and AppPreference
   * second.
   */
  override fun invoke(scope: Scope, parameters: DefinitionParameters): ExploreViewModel = ExploreViewModel(scope.get(Application::class), scope.get(AppPreference::class))
}
