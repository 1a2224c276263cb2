/*
 * Connects the measurement progression detail view model to three abstract hooks for the log list,
 * the header and the graph. Each observer is attached after the base view setup and is tied to the
 * view lifecycle.
 */
package com.seltafen.fitness.modules.progress.view

import android.view.View
import com.seltafen.fitness.modules.progress.cell.GraphLogCell
import com.seltafen.fitness.modules.progress.model.GraphEntryModel
import com.seltafen.fitness.modules.progress.model.GraphHeaderModel
import com.seltafen.fitness.modules.progress.viewmodel.MeasurementProgressionDetailViewModel
import com.seltafen.fitness.support.common.EventObserver
import com.seltafen.fitness.ui.core.BaseScopeFragment
import org.koin.androidx.viewmodel.ext.android.viewModel

abstract class AbstractMeasurementProgressionDetailFragment :
    BaseScopeFragment<MeasurementProgressionDetailViewModel>() {

    override val viewModel: MeasurementProgressionDetailViewModel by viewModel()

    override fun viewInitialization(view: View) {
        super.viewInitialization(view)
        setupViewModelObserver()
    }

    private fun setupViewModelObserver() {
        // observed only to keep the live data active
        viewModel.mPlanLive.observe(viewLifecycleOwner) {

        }

        // This is a plain observer, so the list is passed on unchanged, null included, and a new
        // view receives the held list again.
        viewModel.mMeasurementLogListLive.observe(viewLifecycleOwner) {
            onLogLoaded(it)
        }

        viewModel.mHeaderModelLive.observe(viewLifecycleOwner, EventObserver {
            // The header arrives as a Triple whose parts map in order to the header model, the
            // nullable positive-change flag and the end-value-is-max flag.
            onHeaderLoaded(it.first, it.second, it.third)
        })

        viewModel.mGraphModelLive.observe(viewLifecycleOwner) {
            // The pair splits into the graph entries and a goal that may be null.
            onGraphLoaded(it.first, it.second)
        }
    }

    abstract fun onLogLoaded(logs: List<GraphLogCell>?)
    abstract fun onHeaderLoaded(
        headerModel: GraphHeaderModel,
        isPositiveChange: Boolean?,
        isEndValueMax: Boolean
    )

    abstract fun onGraphLoaded(graph: List<GraphEntryModel>, goal: Double?)

}
