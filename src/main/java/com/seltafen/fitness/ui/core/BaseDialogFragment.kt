package com.seltafen.fitness.ui.core

/**
 * A PlainDialogFragment with a view model.
 */
abstract class BaseDialogFragment<VM : BaseViewModel> : PlainDialogFragment() {

    abstract val viewModel: VM
}
