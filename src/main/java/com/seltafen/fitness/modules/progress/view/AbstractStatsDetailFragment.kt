/*
 * Connects the stats detail view model to four abstract hooks for tabs, log rows, graph and
 * header. Unlike the other progression fragments it extends BaseFragment and attaches its
 * observers in onPreparationFinished, after the base call.
 */
package com.seltafen.fitness.modules.progress.view

import android.view.View
import com.seltafen.fitness.modules.progress.model.GraphEntryModel
import com.seltafen.fitness.modules.progress.model.GraphHeaderModel
import com.seltafen.fitness.modules.progress.viewmodel.StatsDetailViewModel
import com.seltafen.fitness.support.common.EventObserver
import com.seltafen.fitness.ui.core.BaseFragment
import org.koin.androidx.viewmodel.ext.android.viewModel

abstract class AbstractStatsDetailFragment : BaseFragment<StatsDetailViewModel>() {

    override val viewModel: StatsDetailViewModel by viewModel()

    override fun onPreparationFinished(view: View) {
        super.onPreparationFinished(view)
        // the cell live data are observed only to keep them active
        viewModel.mWorkoutCell.observe(viewLifecycleOwner) {

        }

        viewModel.mNutritionCell.observe(viewLifecycleOwner) {

        }

        viewModel.mWaterCell.observe(viewLifecycleOwner) {

        }

        viewModel.mActivityCell.observe(viewLifecycleOwner) {

        }

        viewModel.mLogList.observe(viewLifecycleOwner, EventObserver {

            // asReversed hands the hook a reversed view of the list rather than a copy, so rows
            // given as [a, b, c] reach onLogLoaded as [c, b, a].
            onLogLoaded(it.asReversed())

        })

        viewModel.mGraphModel.observe(viewLifecycleOwner, EventObserver {

            // Only the graph entries are reversed, in the same way as the log; the goal in the
            // pair's second part is passed as is.
            onGraphLoaded(it.first.asReversed(), it.second)

        })

        viewModel.mTabList.observe(viewLifecycleOwner, EventObserver {
            onTabLoaded(it)
        })

        viewModel.mGraphHeader.observe(viewLifecycleOwner, EventObserver {
            onHeaderInfoLoaded(it)
        })
    }

    abstract fun onTabLoaded(tabList: List<Int>)
    abstract fun onLogLoaded(logs: List<Pair<String, String>>)
    abstract fun onGraphLoaded(graph: List<GraphEntryModel>, goal: Int)
    abstract fun onHeaderInfoLoaded(graphHeaderModel: GraphHeaderModel)
}
