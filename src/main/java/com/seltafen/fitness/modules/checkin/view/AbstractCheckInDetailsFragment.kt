/*
 * Supplies the check-in details screen with a CheckInDetailsViewModel that Koin resolves lazily,
 * narrowing the inherited view model type for subclasses.
 */
package com.seltafen.fitness.modules.checkin.view

import com.seltafen.fitness.modules.checkin.viewmodel.CheckInDetailsViewModel
import com.seltafen.fitness.ui.core.BaseScopeFragment
import com.seltafen.fitness.ui.core.BaseViewModel
import org.koin.androidx.viewmodel.ext.android.viewModel

abstract class AbstractCheckInDetailsFragment : BaseScopeFragment<BaseViewModel>() {
    override val viewModel: CheckInDetailsViewModel by viewModel()
}
