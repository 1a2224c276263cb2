/*
 * Provides a base for walkthrough screens that resolves its WalkThroughViewModel lazily through
 * Koin's viewModel delegate. The model is created on first access and kept across configuration
 * changes.
 */
package com.seltafen.fitness.modules.profile.onboarding.view

import android.os.Bundle
import com.seltafen.fitness.modules.profile.onboarding.viewmodel.WalkThroughViewModel
import com.seltafen.fitness.ui.core.BaseScopeActivity
import org.koin.androidx.viewmodel.ext.android.viewModel

abstract class AbstractWalkThroughActivity : BaseScopeActivity<WalkThroughViewModel>() {

    override val viewModel: WalkThroughViewModel by viewModel()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }
}
