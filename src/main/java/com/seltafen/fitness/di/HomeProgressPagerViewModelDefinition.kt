/*
 * Builds a HomeProgressPagerViewModel for Koin from the scope's Application and AppPreference.
 */
package com.seltafen.fitness.di

import android.app.Application
import com.seltafen.fitness.ui.progress.stats.viewmodel.HomeProgressPagerViewModel
import com.seltafen.repository.prefs.AppPreference
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object HomeProgressPagerViewModelDefinition : Function2<Scope, DefinitionParameters, HomeProgressPagerViewModel> {
  /**
   * Every call creates a new instance. If either dependency has no definition in the scope, get
   * throws.
   */
  override fun invoke(scope: Scope, parameters: DefinitionParameters): HomeProgressPagerViewModel = HomeProgressPagerViewModel(scope.get(Application::class),
      scope.get(AppPreference::class))
}
