package com.seltafen.fitness.ui.core

import androidx.lifecycle.lifecycleScope
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope

/**
 * An activity that is itself a coroutine scope on the main thread, cancelled when the activity is
 * destroyed.
 */
abstract class BaseScopeActivity<VM : BaseViewModel> : BaseActivity<VM>(), CoroutineScope {

    override val coroutineContext: CoroutineContext
        get() = lifecycleScope.coroutineContext
}
