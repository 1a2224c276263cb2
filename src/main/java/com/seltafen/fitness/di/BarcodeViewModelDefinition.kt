/*
 * Koin definition that builds a BarcodeViewModel, resolving both constructor arguments by type
 * from the scope passed in.
 */
package com.seltafen.fitness.di

import com.seltafen.fitness.mlkit.BarcodeViewModel

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object BarcodeViewModelDefinition : Function2<Scope, DefinitionParameters, BarcodeViewModel> {
    override fun invoke(viewModel: Scope, parameters: DefinitionParameters): BarcodeViewModel {
        return BarcodeViewModel(viewModel.get(), viewModel.get())
    }
}
