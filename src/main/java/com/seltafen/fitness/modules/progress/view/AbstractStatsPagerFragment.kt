/*
 * Base for stats pager screens: once the view is built it sets the shared view model to weekly
 * ranges and observes its tab list, passing a non-null list to onDateRangeChanged and a null value
 * to showDateRangeError, so subclasses only supply those two reactions.
 */
package com.seltafen.fitness.modules.progress.view

import android.view.View
import androidx.lifecycle.Observer
import com.seltafen.fitness.modules.progress.viewmodel.StatsPagerViewModel
import com.seltafen.fitness.modules.progress.viewmodel.StatsRangeType
import com.seltafen.fitness.modules.progress.viewmodel.StatsTabModel
import com.seltafen.fitness.ui.core.BaseScopeFragment
import org.koin.androidx.viewmodel.ext.android.viewModel

abstract class AbstractStatsPagerFragment : BaseScopeFragment<StatsPagerViewModel>() {

    override val viewModel: StatsPagerViewModel by viewModel()

    override fun viewInitialization(view: View) {
        super.viewInitialization(view)
        setupViewModelObserver()
    }

    private fun setupViewModelObserver() {
        viewModel.setRangeType(StatsRangeType.STATS_WEEKLY)
        // Observing with viewLifecycleOwner rather than the fragment stops delivery when the view
        // is destroyed, while the fragment itself may live on.
        viewModel.mStatsDateRange.observe(
            viewLifecycleOwner,
            Observer {
                it?.run {
                    onDateRangeChanged(it)
                }
                    ?: run {
                        showDateRangeError()
                    }
            }
        )
    }

    abstract fun onDateRangeChanged(dateRange: List<StatsTabModel>)

    abstract fun showDateRangeError()
}
