/*
 * Supplies ChatPagedFragmentViewModel to Koin by resolving the Application, AppPreference and
 * SharedPreferences from the given scope and passing them to the constructor.
 */
package com.seltafen.fitness.di

import android.app.Application
import android.content.SharedPreferences

import com.seltafen.fitness.modules.chat.legacy.viewmodel.ChatPagedFragmentViewModel
import com.seltafen.repository.prefs.AppPreference

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object ChatPagedFragmentViewModelDefinition : Function2<Scope, DefinitionParameters, ChatPagedFragmentViewModel> {
  override fun invoke(scope: Scope, defParams: DefinitionParameters): ChatPagedFragmentViewModel {
    val application = scope.get<Application>()
    val appPreference = scope.get<AppPreference>()
    val preferences = scope.get<SharedPreferences>()
    // Each scope.get throws if its type has no binding, so a missing dependency stops creation
    // before the constructor runs.
    return ChatPagedFragmentViewModel(application, appPreference, preferences)
  }
}
