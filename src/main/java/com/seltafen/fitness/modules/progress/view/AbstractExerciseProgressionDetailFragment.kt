/*
 * Base for the exercise progression detail screen: after BaseFragment finishes preparation, it
 * subscribes to the view model's LiveData streams. Through EventObserver it passes the tab list,
 * logs, graph and header to four abstract callbacks that subclasses implement to render them.
 */
package com.seltafen.fitness.modules.progress.view

import android.view.View
import com.seltafen.fitness.modules.progress.model.GraphEntryModel
import com.seltafen.fitness.modules.progress.model.GraphHeaderModel
import com.seltafen.fitness.modules.progress.viewmodel.ExerciseProgressionDetailViewModel
import com.seltafen.fitness.support.common.EventObserver
import com.seltafen.fitness.ui.core.BaseFragment
import org.koin.androidx.viewmodel.ext.android.viewModel

abstract class AbstractExerciseProgressionDetailFragment :
    BaseFragment<ExerciseProgressionDetailViewModel>() {
    override val viewModel: ExerciseProgressionDetailViewModel by viewModel()

    /**
     * Observers use viewLifecycleOwner, so they are removed when the fragment's view is destroyed
     * and are added again when it is recreated.
     */
    override fun onPreparationFinished(view: View) {
        super.onPreparationFinished(view)
        viewModel.mPlanLive.observe(viewLifecycleOwner) { }
        viewModel.mExerciseLogListLive.observe(
            viewLifecycleOwner,
            EventObserver(::onLogLoaded)
        )
        // The emitted pair is split into the graph entries and the integer goal.
        viewModel.mExerciseGraphModelLive.observe(
            viewLifecycleOwner,
            EventObserver { (first, second) ->
                onGraphLoaded(first, second)
            })
        viewModel.mTabList.observe(
            viewLifecycleOwner,
            EventObserver(::onTabLoaded)
        )

        // The emitted pair is split into the header model and a nullable flag that may be true,
        // false or absent.
        viewModel.mGraphHeader.observe(viewLifecycleOwner, EventObserver { (first, second) ->
            onHeaderInfoLoaded(first, second)
        })
    }

    abstract fun onTabLoaded(tabList: List<String>)
    abstract fun onLogLoaded(logs: List<Pair<String, String>>)
    abstract fun onGraphLoaded(graph: List<GraphEntryModel>, goal: Int)
    abstract fun onHeaderInfoLoaded(headerModel: GraphHeaderModel, isPositive: Boolean?)
}
