package com.seltafen.fitness.ui.core

import android.os.Bundle
import android.view.View

/**
 * A PlainFragment with a view model, which is told when the view has been created.
 */
abstract class BaseFragment<VM : BaseViewModel> : PlainFragment() {

    abstract val viewModel: VM

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel.doOnViewAttached()
    }
}
