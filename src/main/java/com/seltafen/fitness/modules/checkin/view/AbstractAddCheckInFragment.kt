/*
 * Supplies add-check-in screens with an AddCheckInViewModel that Koin resolves lazily, narrowing
 * the inherited view model type for subclasses.
 */
package com.seltafen.fitness.modules.checkin.view

import com.seltafen.fitness.modules.checkin.viewmodel.AddCheckInViewModel
import com.seltafen.fitness.ui.core.BaseScopeFragment
import com.seltafen.fitness.ui.core.BaseViewModel
import org.koin.androidx.viewmodel.ext.android.viewModel

abstract class AbstractAddCheckInFragment : BaseScopeFragment<BaseViewModel>() {
    override val viewModel: AddCheckInViewModel by viewModel()
}
