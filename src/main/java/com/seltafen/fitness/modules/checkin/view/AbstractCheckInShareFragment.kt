/*
 * Supplies share screens with a CheckInShareViewModel that Koin resolves lazily when the property
 * is first read.
 */
package com.seltafen.fitness.modules.checkin.view

import com.seltafen.fitness.modules.checkin.viewmodel.CheckInShareViewModel
import com.seltafen.fitness.ui.core.BaseFragment
import org.koin.androidx.viewmodel.ext.android.viewModel

abstract class AbstractCheckInShareFragment : BaseFragment<CheckInShareViewModel>() {
    override val viewModel: CheckInShareViewModel by viewModel()
}
