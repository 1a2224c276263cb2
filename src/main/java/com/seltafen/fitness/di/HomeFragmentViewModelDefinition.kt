/*
 * Creates a HomeFragmentViewModel from two scope lookups, the Application and AppPreference, so
 * the view model receives whichever AppPreference binding the Koin graph provides.
 */
package com.seltafen.fitness.di

import android.app.Application

import com.seltafen.fitness.modules.home.viewmodel.HomeFragmentViewModel
import com.seltafen.repository.prefs.AppPreference

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object HomeFragmentViewModelDefinition : Function2<Scope, DefinitionParameters, HomeFragmentViewModel> {
  override fun invoke(scope: Scope, defParams: DefinitionParameters): HomeFragmentViewModel {
    val application = scope.get<Application>()
    val appPreferences = scope.get<AppPreference>()
    return HomeFragmentViewModel(application, appPreferences)
  }
}
