/*
 * Supplies ComparisonDetailViewModel to Koin: each invocation resolves the Application from the
 * scope and builds a new instance around it, and fails if no Application is bound.
 */
package com.seltafen.fitness.di

import android.app.Application

import com.seltafen.fitness.modules.progress.viewmodel.ComparisonDetailViewModel

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object ComparisonDetailViewModelDefinition : Function2<Scope, DefinitionParameters, ComparisonDetailViewModel> {
  override fun invoke(scope: Scope, defParams: DefinitionParameters): ComparisonDetailViewModel {
    val application = scope.get<Application>()
    return ComparisonDetailViewModel(application)
  }
}
