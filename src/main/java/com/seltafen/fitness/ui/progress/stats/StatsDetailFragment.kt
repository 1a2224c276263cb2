/*
 * Shows the detail screen for one progress statistic: a header with total and compliance figures,
 * a bar chart of daily values against an optional goal, and a list of log rows, with tabs to
 * switch between log types. Arguments from newInstance are read in setupView and handed to the
 * shared viewModel. The overridden callbacks onTabLoaded, onHeaderInfoLoaded, onGraphLoaded and
 * onLogLoaded then fill the views. Selecting a tab passes its Int tag to viewModel.changeLogType.
 * While the fragment is attached, the host's bottom navigation is hidden and the status and
 * navigation bars take the colour of the selected cell type, until onDetach calls
 * initStatusAndNavigationBar again.
 */
package com.seltafen.fitness.ui.progress.stats

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.LinearLayoutManager
import com.seltafen.fitness.R
import com.seltafen.fitness.modules.progress.adapter.DetailLogListAdapter
import com.seltafen.fitness.modules.progress.cell.GraphLogCell
import com.seltafen.fitness.modules.progress.cell.StatsActivityCell
import com.seltafen.fitness.modules.progress.cell.StatsNutritionCell
import com.seltafen.fitness.modules.progress.cell.StatsWaterCell
import com.seltafen.fitness.modules.progress.cell.StatsWorkoutCell
import com.seltafen.fitness.modules.progress.model.GraphEntryModel
import com.seltafen.fitness.modules.progress.model.GraphHeaderModel
import com.seltafen.fitness.modules.progress.view.AbstractStatsDetailFragment
import com.seltafen.fitness.modules.progress.viewmodel.StatsTabModel
import com.seltafen.fitness.support.extension.format
import com.seltafen.fitness.support.extension.localeDouble
import com.seltafen.fitness.support.extension.setSafeOnClickListener
import com.seltafen.fitness.support.helper.DateHelper
import com.seltafen.fitness.support.utils.ViewUtils
import com.seltafen.fitness.support.utils.Visibility
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.contract.FragmentNavigation
import com.seltafen.fitness.ui.home.HomeActivity
import com.seltafen.fitness.ui.progress.BarValueFormatter
import com.seltafen.fitness.ui.progress.DayAxisValueFormatter
import com.seltafen.repository.util.ConfigUtils
import com.github.mikephil.charting.components.LimitLine
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet
import com.google.android.material.tabs.TabLayout
import java.io.Serializable
import kotlinx.android.synthetic.main.fragment_progress_stats_detail.*
import java.math.RoundingMode
import com.seltafen.fitness.ui.R as CoreR

class StatsDetailFragment : AbstractStatsDetailFragment(), FragmentNavigation,
    DetailLogListAdapter.CellListener {

    /**
     * Created in setupRecyclerView only when rvLogs exists, and null otherwise; onLogLoaded does
     * nothing while it is null.
     */
    var mAdapter: DetailLogListAdapter? = null

    companion object {

        const val TAB_MODEL = "tab_model"
        const val CELL = "cell"
        const val ACTIVITY_TYPE = "activity_type"
        /**
         * At most eight bars are visible at once, and longer series scroll. The same cap also sets
         * the bar width and the x label count in inflateGraphData.
         */
        const val GRAPH_MAX_ENTRY_SIZE_X = 8.0f  // visible graph entry in x direction
        /**
         * Yields seven y-axis labels (this value plus one) whenever the chart has at least one
         * bar.
         */
        const val GRAPH_MAX_ENTRY_SIZE_Y = 6.0f

        /**
         * cell must implement Serializable at runtime, or the cast throws ClassCastException
         * before any argument is stored. type is written only when it is non-null, and onTabLoaded
         * reads it once to preselect a tab.
         */
        fun newInstance(
            tabModel: StatsTabModel,
            cell: Cell,
            type: Int? = null
        ): StatsDetailFragment {
            val f = StatsDetailFragment()
            val b = Bundle()
            b.putParcelable(TAB_MODEL, tabModel)
            b.putSerializable(CELL, cell as Serializable)
            if (type != null) {
                b.putInt(ACTIVITY_TYPE, type)
            }
            f.arguments = b
            return f
        }
    }

    /**
     * setupView runs before setupListener, so the viewModel receives the cell and dates before any
     * tab selection can reach changeLogType.
     */
    override fun viewInitialization(view: View) {
        super.viewInitialization(view)

        setupView()
        setupListener()
    }

    /**
     * When the host is not a HomeActivity, the cast yields null and nothing is hidden.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        (activity as? HomeActivity)?.hideBottomNavigation()
    }

    /**
     * Reverses onAttach by showing the bottom navigation again. It also calls
     * initStatusAndNavigationBar without the per-cell colours that setupViewBackGround passes.
     */
    override fun onDetach() {
        super.onDetach()
        (activity as? HomeActivity)?.showBottomNavigation()
        initStatusAndNavigationBar()
    }

    /**
     * Throws IllegalArgumentException when the cell or either date is missing. A missing title
     * becomes an empty string, which onGraphLoaded treats as having no page title.
     */
    private fun setupView() {
        val tabModel = arguments?.getParcelable<StatsTabModel>(TAB_MODEL)
        val tabTitle = tabModel?.tabTitle
        val startDate = tabModel?.tabStartDate
        val endDate = tabModel?.tabEndDate
        val cell = arguments?.getSerializable(CELL) as? Cell

        if (cell == null || startDate == null || endDate == null) {
            throw IllegalArgumentException(
                "CELL, START_DATE and END_DATE should" +
                        " present in argument"
            )
        }


        viewModel.setValues(tabTitle ?:"", cell, startDate, endDate)
        setupRecyclerView()
    }


    private fun setupRecyclerView() {
        // Skipped when the synthetic view is null, which leaves mAdapter null.
        rvLogs?.let {
            rvLogs.layoutManager = LinearLayoutManager(context)
            mAdapter = DetailLogListAdapter(this)
            rvLogs.adapter = mAdapter
        }
    }

    private fun setupListener() {
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            // Only Int tags are acted on. getTabByType sets every tab's tag to its Int type, so
            // each tab built here qualifies.
            override fun onTabSelected(tab: TabLayout.Tab?) {
                val type = tab?.tag
                if (type is Int) {
                    viewModel.changeLogType(type)
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {

            }

            override fun onTabReselected(tab: TabLayout.Tab?) {

            }
        })

        iv_back.setSafeOnClickListener {
            activity?.onBackPressed()
        }
    }

    /**
     * In each pair, first becomes the date and second the value of a GraphLogCell. The list goes
     * to the adapter together with the empty-log placeholder string.
     */
    override fun onLogLoaded(logs: List<Pair<String, String>>) {
        mAdapter?.run {
            val logList = logs.map {
                GraphLogCell(date = it.first, value = it.second)
            }.toMutableList()
            setData(logList, resources.getString(CoreR.string.stats_empty_log_placeholder))
        }
    }

    /**
     * Bolds the left title up to the first slash, or the whole text when there is none. It then
     * halves the size from the slash to the end, or from the first space when there is no slash.
     * For example, "1200/2000" shows 1200 in bold and /2000 at half size, while "45 min" is all
     * bold with " min" at half size.
     */
    override fun onHeaderInfoLoaded(graphHeaderModel: GraphHeaderModel) {
        val leftTitle = SpannableString(graphHeaderModel.leftTitle)
        leftTitle.setSpan(
            StyleSpan(Typeface.BOLD), 0, if (leftTitle.indexOf("/") == -1) leftTitle.length else leftTitle.indexOf(
                "/"
            ), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        if (leftTitle.contains("/")) {
            leftTitle.setSpan(
                RelativeSizeSpan(0.5f),
                leftTitle.indexOf("/"),
                leftTitle.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        } else if (leftTitle.contains(" ")) {
            leftTitle.setSpan(
                RelativeSizeSpan(0.5f),
                leftTitle.indexOf(" "),
                leftTitle.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
        tvTotalValue.text = leftTitle
        tvTotalValueLabel.text = graphHeaderModel.leftSubTitle


        // Right value
        val rightTitle = graphHeaderModel.rightTitle
        // The right title gets the same treatment around the percent sign, so "80%" shows 80 in
        // bold and % at half size. A null right title passes false to Visibility for the
        // compliance value and label.
        if (rightTitle != null) {
            val rightSpannable = SpannableString(rightTitle)
            rightSpannable.setSpan(
                StyleSpan(Typeface.BOLD), 0, if (rightSpannable.indexOf("%") == -1) rightSpannable.length else rightSpannable.indexOf(
                    "%"
                ), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            if (rightSpannable.contains("%")) {
                rightSpannable.setSpan(
                    RelativeSizeSpan(0.5f),
                    rightSpannable.indexOf("%"),
                    rightSpannable.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
            Visibility(true, tvComplianceValue, tvComplianceLabel)
            tvComplianceValue.text = rightSpannable
            tvComplianceLabel.text = graphHeaderModel.rightSubTitle
        } else {
            Visibility(false, tvComplianceValue, tvComplianceLabel)
        }
    }

    /**
     * Calls removeAllTabs first so that repeated loads do not stack tabs. With no types the tab
     * bar is switched off and no log type is chosen. With one type the bar is also switched off,
     * and changeLogType is called directly because no tab exists to fire onTabSelected.
     */
    override fun onTabLoaded(typeList: List<Int>) {
        tabLayout.removeAllTabs()
        val tabList = mutableListOf<TabLayout.Tab>()

        if (typeList.isEmpty()) {
            Visibility(false, tabLayout)
            return
        }

        if (typeList.size == 1) {
            Visibility(false, tabLayout)
            viewModel.changeLogType(typeList.first())
            return
        }

        typeList.forEach {
            tabList.add(getTabByType(it))
        }


        tabList.forEach {
            // TabLayout selects the first tab added to an empty layout. That fires onTabSelected,
            // so the first type becomes the default log type.
            tabLayout.addTab(it)
            tabLayout.invalidate()
        }

        Visibility(true, tabLayout)


        // ACTIVITY_TYPE is removed right after it is read. Only the first tab load preselects it;
        // later loads rebuild the tabs and fall back to the first one.
        val dataActivityType = arguments?.getInt(ACTIVITY_TYPE)
        arguments?.remove(ACTIVITY_TYPE)
        // Scans indices 0 through tabCount inclusive. At the last index there is no tab, so
        // getTabAt returns null, which never matches. The first tab whose tag equals the requested
        // type is selected, and the method returns.
        if (dataActivityType != null) {
            (0..tabLayout.tabCount).forEachIndexed { index, _ ->
                if (tabLayout.getTabAt(index)?.tag == dataActivityType) {
                    tabLayout.selectTab(tabLayout.getTabAt(index))
                    return
                }
            }
        }
    }

    /**
     * Maps each type to a labelled tab whose tag is the type itself. Types 3 and 13 share the
     * energy label. Any unlisted type falls back to the sessions label but keeps its own tag, so a
     * selection still reports the real type.
     */
    private fun getTabByType(type: Int): TabLayout.Tab {
        return when (type) {
            12 -> {
                tabLayout.newTab().apply {
                    text = getString(R.string.distance)
                    tag = type
                }

            }
            1 -> {
                tabLayout.newTab().apply {
                    text = getString(CoreR.string.sessions)
                    tag = type
                }
            }
            2 -> {
                tabLayout.newTab().apply {
                    text = getString(R.string.duration)
                    tag = type
                }
            }
            3 -> {
                tabLayout.newTab().apply {
                    text = getString(R.string.energy)
                    tag = type
                }
            }
            // Activity
            13 -> {
                tabLayout.newTab().apply {
                    text = getString(R.string.energy)
                    tag = type
                }
            }
            9 -> {
                tabLayout.newTab().apply {
                    text = getString(R.string.steps)
                    tag = type
                }
            }
            10 -> {
                tabLayout.newTab().apply {
                    text = getString(R.string.flights)
                    tag = type
                }
            }
            11 -> {
                tabLayout.newTab().apply {
                    text = getString(CoreR.string.stats_tab_mov_min)
                    tag = type
                }
            }
            5 -> {
                tabLayout.newTab().apply {
                    text = getString(CoreR.string.protein)
                    tag = type
                }
            }
            6 -> {
                tabLayout.newTab().apply {
                    text = getString(CoreR.string.fat)
                    tag = type
                }
            }
            7 -> {
                tabLayout.newTab().apply {
                    text = getString(CoreR.string.carb)
                    tag = type
                }
            }
            4 -> {
                tabLayout.newTab().apply {
                    text = getString(CoreR.string.calories)
                    tag = type
                }
            }
            else -> {
                tabLayout.newTab().apply {
                    text = getString(CoreR.string.sessions)
                    tag = type
                }
            }
        }

    }

    override fun onCellClick(cell: Cell) {

    }

    /**
     * Both dates are reformatted from yyyyMMdd to dd MMM. When they format to the same text only
     * one is shown; otherwise the title shows "start - end". With a page title the text reads
     * "title · dates"; without one it starts with a space and ends with the end date's four-digit
     * year. The graph is drawn afterwards.
     */
    override fun onGraphLoaded(graph: List<GraphEntryModel>, goal: Int) {
        val startDate = DateHelper.formatDate("yyyyMMdd", "dd MMM", viewModel.mStartDate)
        val endDate = DateHelper.formatDate("yyyyMMdd", "dd MMM", viewModel.mEndDate)


        val dateInfo = if (startDate == endDate) {
            startDate.toString()
        } else {
            "$startDate - $endDate"
        }

        tvTitle.text = "${
            if (viewModel.mPageTitle.isNullOrEmpty()) {
                ""
            } else {
                "${viewModel.mPageTitle} · "
            }
        } $dateInfo ${if (viewModel.mPageTitle.isNullOrEmpty()) {
            DateHelper.formatDate("yyyyMMdd", "yyyy", viewModel.mEndDate)
        } else {
            ""
        }}"
        inflateGraphData(graph, goal)
    }

    /**
     * The chart is cleared immediately. Everything else is queued through barChart.post, so it
     * runs later on the UI thread, after the clear.
     */
    private fun inflateGraphData(graphEntryList: List<GraphEntryModel>, goal: Int) {
        barChart.resetViewPortOffsets()
        barChart.clear()
        val typeface =
            ResourcesCompat.getFont(requireContext(), com.seltafen.fitness.R.font.montserratmedium)
        barChart.post {
            // Axis maximum starts at the goal plus a tenth of it, rounded up
            var maxValueVal = (goal / 10.0).format(
                1,
                RoundingMode.CEILING
            ).localeDouble().toInt() + goal
            // Starting maximum, worked through: goal 2000 gives 200.0, so 2200; goal 25 gives 2.5,
            // truncated to 2, so 27; goal 0 gives 0.
            val chart = barChart
            // The synthetic property is read again inside the posted block. If it is null there,
            // all chart configuration below is skipped.
            if (chart != null) {
                chart.animateXY(800, 800)
                chart.setDrawMarkers(true)
                chart.setPinchZoom(false)
                chart.axisRight.isEnabled = false
                chart.xAxis.setDrawGridLines(false)
                chart.legend.isEnabled = false
                chart.isScaleYEnabled = false
                chart.isDoubleTapToZoomEnabled = false
                chart.description.isEnabled = false
                chart.setTextAlignment(View.TEXT_ALIGNMENT_CENTER)
                val values = ArrayList<BarEntry>()
                val sublabels = ArrayList<String>()
                // Bars sit at x = 0, 1, 2 and so on, in list order. Each date becomes an MM/dd
                // label at the same index for DayAxisValueFormatter.
                for ((index, barData) in graphEntryList.withIndex()) {
                    values.add(BarEntry(index.toFloat(), barData.value.toFloat()))
                    sublabels.add(
                        DateHelper.formatDate(
                            "yyyyMMdd",
                            "MM/dd",
                            barData.date
                        ).orEmpty()
                    )
                    // A bar above the current maximum raises it to that value plus a tenth,
                    // rounded the same way. For example, 2500 over a maximum of 2200 gives 2500 +
                    // 250 = 2750, which leaves headroom above the tallest bar.
                    if (maxValueVal < barData.value) {
                        maxValueVal =
                            (barData.value + (barData.value / 10.0).format(
                                1,
                                RoundingMode.CEILING
                            ).localeDouble().toInt()).toInt()
                    }
                }
                val dataSet: BarDataSet
                dataSet = BarDataSet(values, "")
                dataSet.setValueFormatter(BarValueFormatter())
                dataSet.setDrawIcons(false)
                dataSet.setDrawValues(false)
                // On every graph load, this also recolours the header, the chart container and the
                // system bars for the selected cell.
                setupViewBackGround()
                dataSet.color = chart.resources.getColor(R.color.white)
                dataSet.setGradientColor(
                    chart.resources.getColor(R.color.transparent_semiwhite),
                    chart.resources.getColor(
                        R.color.white
                    )
                )
                val dataSets =
                    ArrayList<IBarDataSet>()
                dataSets.add(dataSet)
                val data = BarData(dataSets)
                data.isHighlightEnabled = false
                data.setValueTextSize(10f)
                data.setValueTextColor(chart.resources.getColor(R.color.white))
                // Bar width shrinks when there are fewer bars: 4 bars give 0.4 × 4 / 8 = 0.2,
                // while 8 or more stay at 0.4.
                data.barWidth =
                    (0.4 * values.size.coerceAtMost(GRAPH_MAX_ENTRY_SIZE_X.toInt()) / GRAPH_MAX_ENTRY_SIZE_X).toFloat()
                chart.data = data
                val xAxis = chart.xAxis
                xAxis.granularity = 1f
                xAxis.setDrawAxisLine(false)
                xAxis.setDrawGridLines(true)
                xAxis.enableGridDashedLine(10f, 10f, 10f)
                xAxis.gridColor = ContextCompat.getColor(chart.context, R.color.white)
                xAxis.isGranularityEnabled = true
                xAxis.valueFormatter = DayAxisValueFormatter(sublabels)
                xAxis.typeface = typeface
                // At most eight x labels, matching the visible window set after this block.
                xAxis.labelCount = values.size.coerceAtMost(GRAPH_MAX_ENTRY_SIZE_X.toInt())
                xAxis.textColor = R.color.white
                xAxis.position = XAxis.XAxisPosition.BOTTOM
                xAxis.setDrawLabels(true)
                xAxis.axisLineColor = Color.WHITE
                val mContext = chart.context
                if (mContext != null) {
                    xAxis.textSize = 10f
                    xAxis.textColor = ContextCompat.getColor(mContext, R.color.white)
                }
                val yAxis = chart.axisLeft
                // Old limit lines and any previous fixed maximum are cleared, so a reload with a
                // different goal starts fresh.
                yAxis.removeAllLimitLines()
                yAxis.resetAxisMaximum()
                yAxis.setDrawAxisLine(false)
                yAxis.setDrawGridLines(true)
                yAxis.enableGridDashedLine(10f, 10f, 10f)
                yAxis.setXOffset(8f)


                // The computed maximum is applied only when there is a goal or when it exceeds
                // 1000; otherwise the library scales the axis to the data. For example, goal 0
                // with a tallest bar of 500 gives 550, so the axis scales automatically. Goal 0
                // with a tallest bar of 1200 gives a fixed maximum of 1320.
                if (goal != 0) {
                    yAxis.axisMaximum = maxValueVal.toFloat()
                }
                if (maxValueVal > 1000) {
                    yAxis.axisMaximum = maxValueVal.toFloat()
                }
                // One label for an empty chart, otherwise seven.
                yAxis.labelCount = if (values.size == 0) {
                    1
                } else {
                    GRAPH_MAX_ENTRY_SIZE_Y.toInt() + 1
                }
                yAxis.axisMinimum = 0f
                yAxis.isGranularityEnabled = true
                yAxis.granularity = 1f
                yAxis.textColor = ContextCompat.getColor(chart.context, R.color.white)
                yAxis.axisLineColor = ContextCompat.getColor(chart.context, R.color.white)
                yAxis.gridColor = ContextCompat.getColor(chart.context, R.color.white)
                yAxis.valueFormatter = BarValueFormatter()
                yAxis.typeface = typeface
                // A white limit line labelled GOAL marks the goal; a goal of 0 draws none.
                if (goal != 0) {
                    val goalLine = LimitLine(goal.toFloat(), "GOAL")
                    goalLine.lineColor = chart.resources.getColor(R.color.white)
                    goalLine.lineWidth = 1f
                    goalLine.textColor = chart.resources.getColor(R.color.white)
                    goalLine.textSize = 12f
                    yAxis.addLimitLine(goalLine)
                }
            }
            // These calls come after chart.data is set, since the chart applies the visible range
            // to existing data. They limit the window to between 1 and 8 bars wide, and fitScreen
            // resets any earlier zoom. notifyDataSetChanged followed by invalidate makes the chart
            // recompute and redraw.
            barChart.setVisibleXRangeMinimum(1f)
            barChart.setVisibleXRangeMaximum(GRAPH_MAX_ENTRY_SIZE_X)
            barChart.fitScreen()
            barChart.setAutoScaleMinMaxEnabled(true)
            barChart.setExtraLeftOffset(5f)
            barChart.notifyDataSetChanged()
            barChart.invalidate()
        }
    }

    /**
     * Picks a gradient palette based on the selected cell's type and tints the status and
     * navigation bars with the single matching colour. Cell types not listed use the workout
     * colours. With no context, an empty array is passed to ViewUtils.getGradientDrawable for both
     * backgrounds. The chosen array is returned.
     */
    private fun setupViewBackGround(): IntArray {
        val statsColor: IntArray = if (context != null) {
            when (viewModel.mSelectedCell) {
                is StatsWorkoutCell -> {
                    initStatusAndNavigationBar(
                        statusParsedColor = ConfigUtils.getWorkoutColor(), navigationParsedColor = ConfigUtils.getWorkoutColor()
                    )
                    ConfigUtils.getWorkoutColors()
                }
                is StatsNutritionCell -> {
                    initStatusAndNavigationBar(
                        statusParsedColor = ConfigUtils.getMealColor(), navigationParsedColor = ConfigUtils.getMealColor()
                    )
                    ConfigUtils.getMealColors()
                }
                is StatsWaterCell -> {
                    initStatusAndNavigationBar(
                        statusParsedColor = ConfigUtils.getWaterColor(), navigationParsedColor = ConfigUtils.getWaterColor()
                    )
                    ConfigUtils.getWaterColors()
                }
                is StatsActivityCell -> {
                    initStatusAndNavigationBar(
                        statusParsedColor = ConfigUtils.getGoogleFitColor(), navigationParsedColor = ConfigUtils.getGoogleFitColor()
                    )
                    ConfigUtils.getGoogleFitColors()
                }
                else -> {
                    initStatusAndNavigationBar(
                        statusParsedColor = ConfigUtils.getWorkoutColor(), navigationParsedColor = ConfigUtils.getWorkoutColor()
                    )
                    ConfigUtils.getWorkoutColors()
                }
            }
        } else {
            intArrayOf()
        }
        headerView.background = ViewUtils.getGradientDrawable(
            statsColor,
            GradientDrawable.Orientation.RIGHT_LEFT
        )
        layoutChart.background = ViewUtils.getGradientDrawable(
            statsColor,
            GradientDrawable.Orientation.RIGHT_LEFT
        )
        return statsColor
    }

    /**
     * Supplies the layout that defines the synthetic views used throughout, such as rvLogs,
     * tabLayout and barChart.
     */
    override fun getLayoutRes(): Int {
        return R.layout.fragment_progress_stats_detail
    }
}
