/*
 * Supplies check-in selection screens with a SelectCheckInViewModel that Koin resolves lazily on
 * first property access.
 */
package com.seltafen.fitness.modules.checkin.view

import com.seltafen.fitness.modules.checkin.viewmodel.SelectCheckInViewModel
import com.seltafen.fitness.ui.core.BaseFragment
import org.koin.androidx.viewmodel.ext.android.viewModel

abstract class AbstractSelectCheckInFragment : BaseFragment<SelectCheckInViewModel>() {
    override val viewModel: SelectCheckInViewModel by viewModel()
}
