/*
 * Supplies the comparison screen with a CheckInComparisonViewModel that Koin resolves lazily,
 * narrowing the inherited view model type for subclasses.
 */
package com.seltafen.fitness.modules.checkin.view

import com.seltafen.fitness.modules.checkin.viewmodel.CheckInComparisonViewModel
import com.seltafen.fitness.ui.core.BaseFragment
import com.seltafen.fitness.ui.core.BaseViewModel
import org.koin.androidx.viewmodel.ext.android.viewModel

abstract class AbstractComparisonFragment : BaseFragment<BaseViewModel>() {
    override val viewModel: CheckInComparisonViewModel by viewModel()
}
