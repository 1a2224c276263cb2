package com.seltafen.fitness.ui.core

import androidx.lifecycle.lifecycleScope
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope

/**
 * A fragment that is itself a coroutine scope on the main thread, cancelled when the fragment is
 * destroyed.
 */
abstract class BaseScopeFragment<VM : BaseViewModel> : BaseFragment<VM>(), CoroutineScope {

    override val coroutineContext: CoroutineContext
        get() = lifecycleScope.coroutineContext
}
