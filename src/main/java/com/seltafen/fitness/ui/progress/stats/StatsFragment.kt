/*
 * Shows a list of stats cards for one date range, which it gets as a parcelable tab model in the
 * fragment arguments. readArguments copies that range into the view model and clamps its end to
 * today. Next the recycler view is given a StatsCardAdapter filled with the view model's initial
 * cells. Then four event streams swap updated cells into it, and the activity cell is first
 * filtered down to the allowed activity keys. Tapping a card opens StatsDetailFragment in the
 * fl_content container. The order matters: the adapter reads the tab model that readArguments
 * sets, and the observers write into the adapter.
 */
package com.seltafen.fitness.ui.progress.stats

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.seltafen.fitness.R
import com.seltafen.fitness.modules.progress.adapter.StatsCardAdapter
import com.seltafen.fitness.modules.progress.cell.StatsActivityCell
import com.seltafen.fitness.modules.progress.cell.StatsNutritionCell
import com.seltafen.fitness.modules.progress.cell.StatsWaterCell
import com.seltafen.fitness.modules.progress.cell.StatsWorkoutCell
import com.seltafen.fitness.modules.progress.view.AbstractStatsFragment
import com.seltafen.fitness.modules.progress.viewmodel.StatsRangeType
import com.seltafen.fitness.modules.progress.viewmodel.StatsTabModel
import com.seltafen.fitness.support.common.EventObserver
import com.seltafen.fitness.support.helper.DateHelper
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.contract.FragmentNavigation
import com.seltafen.fitness.ui.core.BaseActivity
import com.seltafen.fitness.ui.data.ActivityViewType
import com.seltafen.repository.core.TrainerRepository
import com.seltafen.repository.core.UserRepository
import java.util.Calendar

class StatsFragment : AbstractStatsFragment(), FragmentNavigation, StatsCardAdapter.CellListener {

    override fun getLayoutRes() = R.layout.fragment_progress_stats

    var mAdapter: StatsCardAdapter? = null

    override fun viewInitialization(view: View) {
        super.viewInitialization(view)
        // Must run before setupView, because the adapter's range type comes from mStatsTabModel;
        // without it the adapter falls back to weekly.
        readArguments()
        setupView()
        // Observers are registered after the adapter exists, so mAdapter is set when events
        // arrive.
        setupViewModelObserver()
    }

    private fun setupViewModelObserver() {
        viewModel.readTargetData()
        viewModel.mWorkoutCell.observe(
            viewLifecycleOwner,
            EventObserver { state: StatsWorkoutCell -> mAdapter?.updateCell(state) })
        viewModel.mNutritionCell.observe(
            viewLifecycleOwner,
            EventObserver { state: StatsNutritionCell ->
                mAdapter?.updateCell(state)
            })
        viewModel.mWaterCell.observe(
            viewLifecycleOwner,
            EventObserver { state: StatsWaterCell -> mAdapter?.updateCell(state) })
        viewModel.mActivityCell.observe(
            viewLifecycleOwner,
            EventObserver { state: StatsActivityCell ->
                // User overrides take precedence over the trainer's configured activities
                var allowedActivityList: List<String?> = ArrayList()
                if (UserRepository.getCurrentUser()?.user?.overrides?.activities != null) {
                    allowedActivityList = UserRepository.getCurrentUser()?.user?.overrides?.activities!!.toMutableList()
                } else if (TrainerRepository.getTrainer()?.trainer?.appConfig?.activities != null) {
                    allowedActivityList = TrainerRepository.getTrainer()?.trainer?.appConfig?.activities!!.toMutableList()
                }
                // If neither source has a list, or the chosen list is empty, every activity model
                // is kept. Otherwise only models whose type key is in the list remain. A model
                // with a null type is kept only if the list itself contains null.
                if (allowedActivityList.isNotEmpty()) {
                    state.activityModels = state.activityModels.filter { e -> allowedActivityList.contains(e.type?.key) }.toMutableList()
                }
                mAdapter?.updateCell(state)
            })
    }

    private fun setupView() {
        setupRecyclerView()
    }

    private fun setupRecyclerView() {
        requireView().findViewById<RecyclerView>(R.id.rv_stats).layoutManager =
            LinearLayoutManager(requireView().findViewById<RecyclerView>(R.id.rv_stats).context)
        // With no tab model in the arguments, the adapter is built for the weekly range.
        mAdapter = StatsCardAdapter(this, viewModel.mStatsTabModel?.tabType ?: StatsRangeType.STATS_WEEKLY)
        requireView().findViewById<RecyclerView>(R.id.rv_stats).adapter = mAdapter
        mAdapter?.setData(viewModel.getStatsCells().toMutableList())
    }

    private fun readArguments() {

        val args = arguments
        val tabModel = args?.getParcelable<StatsTabModel>(TAB_MODEL)
        if (tabModel != null) {
            val title: String = tabModel.tabTitle
            val startDate: String = tabModel.tabStartDate
            var endDate = tabModel.tabEndDate
            // Today's date is formatted as yyyyMMdd so it can be compared as an integer with the
            // range bounds, which keeps chronological order.
            val date = DateHelper.format("yyyyMMdd", Calendar.getInstance().time)
            // Clamping happens only when all three strings are numeric and today falls within the
            // range, so a current range never runs past today. If any string is not numeric, the
            // original end date is kept.
            if (startDate.toIntOrNull() != null &&
                endDate.toIntOrNull() != null &&
                date.toIntOrNull() != null &&
                startDate.toInt() <= date.toInt() &&
                endDate.toInt() >= date.toInt()
            ) {
                endDate = date
            }
            viewModel.mStatsTabModel = tabModel
            viewModel.mPageTitle = title
            viewModel.mStartDate = startDate
            viewModel.mEndDate = endDate
            // The 1 added to the day difference counts the end day itself as part of the range.
            viewModel.mDuration = (DateHelper.getDaysDifference(
                endDate, startDate, "yyyyMMdd"
            ) + 1).toDouble()
            // Only a duration below zero is rejected, and it throws straight out of view setup.
            if (viewModel.mDuration < 0) {
                throw IllegalArgumentException("end date should be after start date")
            }
        }
    }

    override fun onCellClick(cell: Cell) {
        val statsTabModel = viewModel.mStatsTabModel
        // Without a tab model the tap does nothing.
        statsTabModel?.let {
            startFragment(
                requireActivity() as BaseActivity<*>,
                R.id.fl_content,
                StatsDetailFragment.newInstance(statsTabModel, cell),
                false, false, true
            )
        }
    }

    override fun onActivityCellClick(cell: Cell, activityType: ActivityViewType) {
        val statsTabModel = viewModel.mStatsTabModel
        statsTabModel?.let {
            startFragment(
                requireActivity() as BaseActivity<*>,
                R.id.fl_content,
                StatsDetailFragment.newInstance(
                    statsTabModel,
                    cell,
                    // Detail type ids for the activity cells
                    when(activityType) {
                        ActivityViewType.STEPS -> 9
                        ActivityViewType.FLIGHTS_CLIMBED -> 10
                        ActivityViewType.DISTANCE_TRAVELLED -> 12
                        ActivityViewType.ENERGY_BURNED -> 13
                        ActivityViewType.MOVE_MINUTES -> 11
                    }
                ), false, false, true
            )
        }
    }

    companion object {
        const val TAB_MODEL = "tab_model"

        /**
         * Stores the tab model under TAB_MODEL, where readArguments looks for it. A StatsFragment
         * made without this factory keeps the view model's default range.
         */
        fun newInstance(tabModel: StatsTabModel) =
            StatsFragment().apply {
                arguments = Bundle().apply {
                    putParcelable(TAB_MODEL, tabModel)
                }
            }
    }
}
