/*
 * Binds StatsViewModel to a scope fragment through Koin and overrides onPreparationFinished with
 * an empty body, so this class attaches no observers.
 */
package com.seltafen.fitness.modules.progress.view

import android.view.View
import com.seltafen.fitness.modules.progress.viewmodel.StatsViewModel
import com.seltafen.fitness.ui.core.BaseScopeFragment
import org.koin.androidx.viewmodel.ext.android.viewModel

abstract class AbstractStatsFragment : BaseScopeFragment<StatsViewModel>() {

    override val viewModel: StatsViewModel by viewModel()

    override fun onPreparationFinished(view: View) {

    }
}
