/*
 * Constructs IntroViewModel from four scope lookups, giving Koin a plain function object to use as
 * a definition.
 */
package com.seltafen.fitness.di

import com.seltafen.fitness.intro.IntroViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * A Function2 over Scope and DefinitionParameters has the shape of Koin's definition lambda.
 */
internal object IntroViewModelDefinition : Function2<Scope, DefinitionParameters, IntroViewModel> {
  override fun invoke(
      scope: Scope, it: DefinitionParameters
  ): IntroViewModel {
    return IntroViewModel(
        scope.get(),
        scope.get(),
        scope.get(),
        scope.get()
    )
  }
}
