/*
 * Builds a ProgressDialogViewModel for Koin from the Application, AppPreference and
 * PaymentRepository resolved from the scope.
 */
package com.seltafen.fitness.di

import android.app.Application
import com.seltafen.fitness.vms.ProgressDialogViewModel
import com.seltafen.repository.api.repository.PaymentRepository
import com.seltafen.repository.prefs.AppPreference
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object ProgressDialogViewModelDefinition : Function2<Scope, DefinitionParameters, ProgressDialogViewModel> {
  /**
   * The lookups run in constructor order, and any missing definition makes Koin throw before the
   * view model is built.
   */
  override fun invoke(scope: Scope, parameters: DefinitionParameters): ProgressDialogViewModel = ProgressDialogViewModel(scope.get(Application::class),
      scope.get(AppPreference::class), scope.get(PaymentRepository::class))
}
