/*
 * Gives add-measurement screens an AddMeasurementViewModel that Koin resolves lazily on first
 * access, and leaves view setup to the base class and subclasses.
 */
package com.seltafen.fitness.modules.checkin.view

import android.view.View
import com.seltafen.fitness.modules.checkin.viewmodel.AddMeasurementViewModel
import com.seltafen.fitness.ui.core.BaseScopeFragment
import org.koin.androidx.viewmodel.ext.android.viewModel

abstract class AbstractAddMeasurementFragment :
    BaseScopeFragment<AddMeasurementViewModel>() {
    override val viewModel: AddMeasurementViewModel by viewModel()

    override fun viewInitialization(view: View) {
        super.viewInitialization(view)
    }
}
