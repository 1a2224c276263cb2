/*
 * Fragment base for the home screen with its own HomeFragmentViewModel. It receives
 * FitnessEventBus events only while the fragment is started.
 */
package com.seltafen.fitness.modules.home.view

import com.seltafen.fitness.modules.home.viewmodel.HomeFragmentViewModel
import com.seltafen.fitness.support.common.FitnessEventBus
import com.seltafen.fitness.ui.core.BaseFragment

import org.koin.androidx.viewmodel.ext.android.viewModel

abstract class AbstractHomeFragment : BaseFragment<HomeFragmentViewModel>() {

    override val viewModel: HomeFragmentViewModel by viewModel()

    override fun onStart() {
        super.onStart()
        // Subscribing in onStart and unsubscribing in onStop pairs each subscribe with one
        // unsubscribe, so no events arrive while the fragment is stopped.
        FitnessEventBus.subscribe(this)
    }

    override fun onStop() {
        super.onStop()
        FitnessEventBus.unSubscribe(this)
    }

    abstract fun getBundleArguments()
}
