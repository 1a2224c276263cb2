/*
 * Shows the detail screen for one progress comparison, with a header of the latest value, a list
 * of log rows and a chart. The fragment reads the view type and comparison model from its
 * arguments, registers an observer on the view model's graph data, and only then asks the view
 * model to load. Each emission refreshes the header, the log adapter and the stored goal, then
 * draws the chart. MEASUREMENT gets a line chart and NUTRITION a bar chart; any other type leaves
 * both charts unconfigured. Both chart paths hide the other chart and copy the chart's viewport
 * offsets onto overlay layouts, so those overlays line up with the plot area.
 */
package com.seltafen.fitness.ui.progress.comparison

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.seltafen.fitness.R
import com.seltafen.fitness.modules.checkin.models.ComparisonValueModel
import com.seltafen.fitness.modules.progress.model.GraphEntryModel
import com.seltafen.fitness.modules.progress.model.MeasurementModel
import com.seltafen.fitness.modules.progress.view.AbstractComparisonDetailFragment
import com.seltafen.fitness.support.extension.localeDouble
import com.seltafen.fitness.support.extension.showLongToast
import com.seltafen.fitness.support.helper.DateHelper
import com.seltafen.fitness.support.utils.NumberFormatter
import com.seltafen.fitness.support.utils.ViewUtils
import com.seltafen.fitness.ui.contract.FragmentNavigation
import com.seltafen.fitness.ui.data.ProgressViewType
import com.seltafen.fitness.ui.home.HomeActivity
import com.seltafen.fitness.ui.progress.DayAxisValueFormatter
import com.seltafen.fitness.ui.progress.adapter.ComparisonLogAdapter
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet
import com.github.mikephil.charting.listener.OnChartValueSelectedListener

/**
 * Handles clicks for its own top bar, add button and back button through the single onClick below.
 */
class ComparisonDetailFragment : AbstractComparisonDetailFragment(), FragmentNavigation,
    View.OnClickListener {

    /**
     * Starts as MEASUREMENT and is replaced only when the arguments carry a type name.
     */
    private var progressViewType: ProgressViewType = ProgressViewType.MEASUREMENT
    /**
     * Created in setAdapter, which must run before the graph observer first fires, because the
     * observer calls setData on it.
     */
    private lateinit var rvAdapter: ComparisonLogAdapter
    private var regularTypeFace: Typeface? = null
    /**
     * Written by each graph emission just before setGraph runs, so setupLineChart always sees the
     * goal from the same emission. A null or zero goal hides the goal views on the line chart.
     */
    private var goal: Float? = null
    /**
     * Null when the arguments carry no model; the header then falls back to an empty unit.
     */
    private var comparisonValueModel: ComparisonValueModel? = null

    companion object {
        /**
         * The two bundle keys and the enum-name encoding must match what getBundleArguments reads
         * back.
         */
        fun newInstance(
            progressViewType: ProgressViewType,
            comparisonValueModel: ComparisonValueModel
        ): ComparisonDetailFragment {
            val fragment = ComparisonDetailFragment()
            val bundle = Bundle()
            bundle.putString("progressViewType", progressViewType.name)
            bundle.putParcelable("comparisonModel", comparisonValueModel)
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun getLayoutRes(): Int {
        return R.layout.fragment_progress_detail
    }

    override fun statusBarColor(): Int {
        return R.color.weight_card_end_color
    }

    /**
     * With no arguments at all, both fields keep their defaults. valueOf needs the stored string
     * to be an exact constant name, which newInstance guarantees by writing progressViewType.name.
     */
    private fun getBundleArguments() {
        arguments?.let {
            val type = it.getString("progressViewType", ProgressViewType.MEASUREMENT.name)
            progressViewType = ProgressViewType.valueOf(type)
            comparisonValueModel = it.getParcelable("comparisonModel")
        }
    }

    /**
     * The order matters: the arguments are read before getData receives them, the adapter exists
     * before the observer can use it, and the observer is registered before getData starts
     * loading.
     */
    override fun viewInitialization(view: View) {
        super.viewInitialization(view)
        context?.let {
            regularTypeFace = ResourcesCompat.getFont(it, R.font.montserratmedium)
        }
        (activity as? HomeActivity)?.hideBottomNavigation()
        getBundleArguments()
        setListeners()
        setAdapter()
        // A copy of cellList goes to the adapter, so later changes to the view model's list do not
        // alter the rows already shown.
        viewModel.graphLiveData.observe(viewLifecycleOwner) { model ->
            setHeaderViewData(model.measurementModel)
            rvAdapter.setData(viewModel.cellList.toMutableList())
            goal = model.goal
            setGraph(model.graphValues.toMutableList())
        }
        viewModel.getData(progressViewType, comparisonValueModel)
    }

    /**
     * Fills the header from the measurement model, using the unit of the comparison model passed
     * in through the arguments.
     */
    private fun setHeaderViewData(measurementModel: MeasurementModel) {
        // tv_log is a container holding its own tv_title, so the title is looked up inside it
        // rather than at the root of the view.
        requireView().findViewById<View>(R.id.tv_log)
            .findViewById<AppCompatTextView>(R.id.tv_title).text =
            getString(com.seltafen.fitness.ui.R.string.title_logs)
        // A missing latest value shows "-" instead of a formatted number.
        requireView().findViewById<AppCompatTextView>(R.id.tvUserWeight).text =
            if (measurementModel.latestValue == null) "-"
            else NumberFormatter.formatNumber(measurementModel.latestValue!!)
        requireView().findViewById<TextView>(R.id.tv_measurement_type).text =
            measurementModel.title

        // A null latest date is passed on as an empty string, so the date is always formatted from
        // the "yyyyMMdd" pattern to "dd MMM yyyy".
        requireView().findViewById<AppCompatTextView>(R.id.tvWeightDate).text =
            DateHelper.formatDate("yyyyMMdd", "dd MMM yyyy", measurementModel.latestDate ?: "")
        requireView().findViewById<AppCompatTextView>(R.id.tvProgressDuration).text =
            getString(com.seltafen.fitness.ui.R.string.title_in_days, measurementModel.daysCount)
        // The unit comes from the comparison model's unitType, not from the measurement model, and
        // is empty when either one is missing.
        var unit = ""
        comparisonValueModel?.unitType?.let {
            unit = it.unit ?: ""
        }
        requireView().findViewById<AppCompatTextView>(R.id.tvDay).text =
            getString(com.seltafen.fitness.ui.R.string.string_with_space, unit)
        requireView().findViewById<AppCompatTextView>(R.id.totalProgress).text =
            getString(
                com.seltafen.fitness.ui.R.string.text_progress_change_value,
                measurementModel.targetChangeValue, unit
            )
        // "_" is shown as it is. Any other value is parsed with localeDouble, and a positive value
        // gets a "+ " prefix: "2.5" becomes "+ 2.5", while "-1.0" and "0" are shown unchanged.
        if (!measurementModel.progressValue?.equals("_")!!) {
            if (measurementModel.progressValue?.localeDouble()!! > 0) {
                requireView().findViewById<AppCompatTextView>(R.id.avlProgress).text =
                    "+ " + measurementModel.progressValue
            } else {
                requireView().findViewById<AppCompatTextView>(R.id.avlProgress).text =
                    measurementModel.progressValue
            }
        } else {
            requireView().findViewById<AppCompatTextView>(R.id.avlProgress).text =
                measurementModel.progressValue
        }
        // The leading space separates the unit from the progress value in the text view before it.
        requireView().findViewById<AppCompatTextView>(R.id.avlProgress_unit).text =
            " $unit"
    }

    private fun setListeners() {
        requireView().findViewById<ConstraintLayout>(R.id.topBarView).setOnClickListener(this)
        requireView().findViewById<AppCompatImageView>(R.id.ivAddData).setOnClickListener(this)
        requireView().findViewById<AppCompatImageView>(R.id.iv_back).setOnClickListener(this)
    }

    /**
     * The RecyclerView is looked up three times, and each lookup returns the same view.
     */
    private fun setAdapter() {
        rvAdapter = ComparisonLogAdapter()
        requireView().findViewById<RecyclerView>(R.id.rvLogs).layoutManager =
            LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        requireView().findViewById<RecyclerView>(R.id.rvLogs).adapter = rvAdapter
        requireView().findViewById<RecyclerView>(R.id.rvLogs).isNestedScrollingEnabled = true
    }

    /**
     * Routes the graph by the type read from the arguments. The goal text colour is set after the
     * chart, so each type leaves tvGoal in its own colour.
     */
    private fun setGraph(graphEntriesList: List<GraphEntryModel>) {
        when (progressViewType) {
            ProgressViewType.MEASUREMENT -> {
                setupLineChart(graphEntriesList)
                context?.let {
                    requireView().findViewById<AppCompatTextView>(R.id.tvGoal)
                        .setTextColor(ContextCompat.getColor(it, R.color.white))
                }
            }
            ProgressViewType.NUTRITION -> {
                setupBarGraph()
                context?.let {
                    requireView().findViewById<AppCompatTextView>(R.id.tvGoal)
                        .setTextColor(ContextCompat.getColor(it, R.color.nutrition_goal_text_color))
                }
            }
            else -> {
            }
        }
    }

    /**
     * Click IDs are taken from the com.dgates.app R class, while the listeners were attached using
     * this module's R.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            com.dgates.app.R.id.iv_back -> {
                activity?.onBackPressed()
            }
            // Tapping the add button does nothing.
            com.dgates.app.R.id.ivAddData -> {
            }
            // A top-bar tap resets the header to the last entry in viewModel.graphEntries, giving
            // its formatted value and date. When the list is empty, the header is left as it is.
            com.dgates.app.R.id.topBarView -> {
                if (viewModel.graphEntries.size > 0) {
                    changeCurrentValues(
                        NumberFormatter.formatNumber(viewModel.graphEntries[viewModel.graphEntries.size - 1].value),
                        DateHelper.formatDate(
                            "yyyyMMdd",
                            "dd MMM yyyy",
                            viewModel.graphEntries[viewModel.graphEntries.size - 1].date
                        )
                    )
                }
            }
        }
    }

    /**
     * Draws the NUTRITION bar chart from six fixed entries, not from the observed graph values,
     * and hides the line chart and its overlays.
     */
    private fun setupBarGraph() {
        setupViewBackGround("per leg")
        requireView().findViewById<LineChart>(R.id.lineChart).visibility = View.INVISIBLE
        val barChart = requireView().findViewById<BarChart>(R.id.barChart)
        // The chart settings are applied only when the bar chart exists in the layout; the later
        // lookups below assume it does.
        if (barChart != null) {
            barChart.run {
                visibility = View.VISIBLE
                animateXY(800, 800) // for animation
                setDrawMarkers(true)
                setDoubleTapToZoomEnabled(false)
                setPinchZoom(false)
                axisRight.isEnabled = false
                xAxis.setDrawGridLines(false)
                legend.isEnabled = false // For disable color list
                isScaleYEnabled = false
            }
        }
        // The x values 1, 2, 3, 10, 11 and 32 are spaced unevenly, so the bars cluster with gaps
        // between them. The heights 4 to 10 all fit inside the fixed 0 to 10 y-axis set at the
        // end.
        val entries: MutableList<BarEntry> =
            ArrayList()
        val format1 = BarEntry(1f, 4f)
        val format2 = BarEntry(2f, 5f)
        val format3 = BarEntry(3f, 6f)
        val format4 = BarEntry(10f, 7f)
        val format5 = BarEntry(11f, 8f)
        val format6 = BarEntry(32f, 10f)
        entries.add(format1)
        entries.add(format2)
        entries.add(format3)
        entries.add(format4)
        entries.add(format5)
        entries.add(format6)
        val barDataSet = BarDataSet(entries, "")
        barDataSet.setDrawIcons(false)
        // Both colours stay 0 when the fragment has no context.
        var endGradientResId = 0
        var startGradientResId = 0
        context?.let { context ->
            endGradientResId =
                ContextCompat.getColor(context, R.color.nutrition_card_end_color)
            startGradientResId =
                ContextCompat.getColor(context, R.color.nutrition_card_start_color)
        }
        barDataSet.setGradientColor(endGradientResId, startGradientResId)
        val dataSets: MutableList<IBarDataSet> =
            ArrayList()
        dataSets.add(barDataSet)
        val data = BarData(dataSets)
        data.setValueTextSize(10f)
        // Bar width is given in x-axis units, so each bar covers a tenth of the one-unit step that
        // granularity 1 imposes.
        data.barWidth = 0.1f
        requireView().findViewById<BarChart>(R.id.barChart).data = data
        barDataSet.setDrawValues(false)
        requireView().findViewById<BarChart>(R.id.barChart).description.isEnabled = false
        val xAxis: XAxis = requireView().findViewById<BarChart>(R.id.barChart).xAxis
        xAxis.position = XAxis.XAxisPosition.BOTTOM
        xAxis.granularity = 1f
        // An empty label list is handed to DayAxisValueFormatter, because the bar entries carry no
        // dates.
        requireView().findViewById<BarChart>(R.id.barChart).xAxis.valueFormatter =
            DayAxisValueFormatter(emptyList())
        requireView().findViewById<BarChart>(R.id.barChart).setOnChartValueSelectedListener(object :
            OnChartValueSelectedListener {
            // Selecting a bar shows its raw x and y values in a long toast.
            override fun onValueSelected(e: Entry?, h: Highlight?) {
                activity?.let {
                    it.showLongToast("x=${e?.x} y= ${e?.y}")
                }
            }

            override fun onNothingSelected() {
            }
        })
        requireView().findViewById<View>(R.id.viewLineGraph).visibility = View.INVISIBLE
        requireView().findViewById<View>(R.id.verticalLimitLine).visibility = View.INVISIBLE

        // The viewport offsets are read right after the data is set. They copy the plot area's top
        // and bottom onto the horizontal-line container and its left and right onto the limit bar.
        val marginTop =
            requireView().findViewById<BarChart>(R.id.barChart).viewPortHandler.offsetTop()
        val marginBottom =
            requireView().findViewById<BarChart>(R.id.barChart).viewPortHandler.offsetBottom()

        val marginRight =
            requireView().findViewById<BarChart>(R.id.barChart).viewPortHandler.offsetRight()
        val marginLeft =
            requireView().findViewById<BarChart>(R.id.barChart).viewPortHandler.offsetLeft()

        val horizontalLineContainerLayoutParams =
            requireView().findViewById<ConstraintLayout>(R.id.horizontalLineContainerLayout).layoutParams as ConstraintLayout.LayoutParams
        val horizontalLineBarParams =
            requireView().findViewById<View>(R.id.horizontalLimitLineBar).layoutParams as ConstraintLayout.LayoutParams

        horizontalLineContainerLayoutParams.setMargins(
            0,
            marginTop.toInt(),
            0,
            marginBottom.toInt()
        )
        horizontalLineBarParams.setMargins(marginLeft.toInt(), 0, marginRight.toInt(), 0)

        requireView().findViewById<ConstraintLayout>(R.id.horizontalLineContainerLayout).layoutParams =
            horizontalLineContainerLayoutParams
        requireView().findViewById<View>(R.id.horizontalLimitLineBar).layoutParams =
            horizontalLineBarParams

        val yLeft = requireView().findViewById<BarChart>(R.id.barChart).axisLeft

        // Six forced labels on a fixed 0 to 10 axis fall at 0, 2, 4, 6, 8 and 10.
        yLeft.setLabelCount(6, true)
        yLeft.axisMinimum = 0f
        yLeft.axisMaximum = 10f
        // Guideline percentages count from the top, so the bar guideline sits 65% of the way down.
        requireView().findViewById<Guideline>(R.id.glHorizontalBar).setGuidelinePercent(0.65f)
    }

    /**
     * Draws the MEASUREMENT line chart from the observed entries, hides the bar chart, widens the
     * y-axis to include the goal and places the goal guideline.
     */
    private fun setupLineChart(graphEntriesList: List<GraphEntryModel>) {
        // The goal views are hidden when there are fewer than two points or no non-zero goal.
        // Nothing in this method makes them visible again.
        if (graphEntriesList.size <= 1 || goal == null || goal == 0f) {
            requireView().findViewById<View>(R.id.viewLineGraph).visibility = View.GONE
            requireView().findViewById<AppCompatTextView>(R.id.tvGoal).visibility = View.GONE
            requireView().findViewById<View>(R.id.verticalLimitLine).visibility = View.GONE
        }
        requireView().findViewById<BarChart>(R.id.barChart).visibility = View.INVISIBLE
        setupViewBackGround("Measurements")

        val lineChart = requireView().findViewById<LineChart>(R.id.lineChart)
        if (lineChart != null) {
            lineChart.run {
                visibility = View.VISIBLE
                animateY(800) // for animation
                setDrawMarkers(true)
                isScaleYEnabled = false
                setDoubleTapToZoomEnabled(false)
                setPinchZoom(false)
                axisRight.isEnabled = false
                xAxis.setDrawGridLines(false)
                legend.isEnabled = false // For disable color list
                isScaleYEnabled = false
                xAxis.setAvoidFirstLastClipping(true)
                // One "MM/dd" label is made per entry in list order. Because the x values below
                // are list indices, label i belongs to point i.
                val formattedDatesList = arrayListOf<String>()
                for (i in graphEntriesList) {
                    formattedDatesList.add(DateHelper.formatDate("yyyyMMdd", "MM/dd", i.date)!!)
                }
                xAxis.valueFormatter = DayAxisValueFormatter(formattedDatesList)
                // Forcing the label count to the number of entries puts one label on each point.
                xAxis.setLabelCount(formattedDatesList.size, true)
                xAxis.textColor = R.color.white
                xAxis.position = XAxis.XAxisPosition.BOTTOM
                xAxis.setDrawLabels(true)
                xAxis.setAvoidFirstLastClipping(true)
                xAxis.axisLineColor = Color.WHITE
                // Assigning the white colour resource here replaces the textColor set a few lines
                // above.
                context?.let { context ->
                    xAxis.textSize = 10f
                    xAxis.textColor = ContextCompat.getColor(context, R.color.white)
                }
                xAxis.typeface = regularTypeFace
                val yLeft = lineChart.axisLeft
                if (yLeft != null) {
                    yLeft.setStartAtZero(true)
                    yLeft.textColor = ContextCompat.getColor(context, R.color.white)
                    yLeft.axisLineColor = ContextCompat.getColor(context, R.color.white)
                    yLeft.gridColor = ContextCompat.getColor(context, R.color.white)
                }
            }
        }
        val list: MutableList<Float> = ArrayList()
        val values: MutableList<Entry> = ArrayList()
        // Each point's x is its zero-based index, so n entries span x 0 to n-1. The list collects
        // the y values only so the emptiness check below can use it.
        for (i in 1..graphEntriesList.size) {
            values.add(Entry((i - 1).toFloat(), graphEntriesList[i - 1].value.toFloat()))
            list.add(graphEntriesList[i - 1].value.toFloat())
        }
        val dataSet = LineDataSet(values, "")
        dataSet.setDrawHorizontalHighlightIndicator(false)
        dataSet.setDrawVerticalHighlightIndicator(false)
        dataSet.setDrawCircles(true)
        dataSet.setCircleHoleColor(ContextCompat.getColor(requireContext(), R.color.white))
        dataSet.color = ContextCompat.getColor(requireContext(), R.color.white)
        dataSet.setCircleColor(ContextCompat.getColor(requireContext(), R.color.white))
        dataSet.circleHoleRadius = 0f
        dataSet.circleRadius = 3f
        dataSet.valueTextColor = ContextCompat.getColor(requireContext(), R.color.white)
        dataSet.highLightColor = ContextCompat.getColor(requireContext(), R.color.white)
        dataSet.setDrawValues(false)
        dataSet.fillDrawable =
            ContextCompat.getDrawable(requireContext(), R.drawable.gradient_progress_line_set)
        dataSet.setDrawFilled(true)
        val dataSets: MutableList<ILineDataSet> = ArrayList()
        dataSets.add(dataSet)
        val data = LineData(dataSets)
        // Setting the data makes the chart compute its axis range. The axisMaximum and axisMinimum
        // read below are therefore based on these values.
        requireView().findViewById<LineChart>(R.id.lineChart).data = data

        requireView().findViewById<LineChart>(R.id.lineChart).description.isEnabled = false
        requireView().findViewById<View>(R.id.viewBarGraph).visibility = View.INVISIBLE
        requireView().findViewById<View>(R.id.horizontalLimitLineBar).visibility = View.INVISIBLE

        // As in the bar chart, the plot area's top and bottom offsets are copied onto the
        // vertical-line container so it matches the drawn area.
        val marginTop =
            requireView().findViewById<LineChart>(R.id.lineChart).viewPortHandler.offsetTop()
        val marginBottom =
            requireView().findViewById<LineChart>(R.id.lineChart).viewPortHandler.offsetBottom()

        val verticalMarginLineContainerParams =
            requireView().findViewById<ConstraintLayout>(R.id.verticalLineContainerLayout).layoutParams as ConstraintLayout.LayoutParams
        verticalMarginLineContainerParams.setMargins(
            0,
            marginTop.toInt(),
            0,
            marginBottom.toInt()
        )
        requireView().findViewById<ConstraintLayout>(R.id.verticalLineContainerLayout).layoutParams =
            verticalMarginLineContainerParams

        val yLeft = requireView().findViewById<LineChart>(R.id.lineChart).axisLeft
        if (context != null)
            yLeft.axisLineColor = ContextCompat.getColor(requireContext(), R.color.color_white)
        // Both limits stay 0 when there is no data or no goal.
        var max = 0f
        var min = 0f // handle margins
        if (list.isNotEmpty() && goal != null) {
            // The axis is widened to fit the goal plus or minus 10. For example, with a goal of 60
            // and a computed axis of 0 to 80, the maximum stays 80 and the minimum stays 0. A goal
            // of 100 would raise the maximum to 110.
            max = Math.max(yLeft.axisMaximum, goal!! + 10f)
            min = Math.min(yLeft.axisMinimum, goal!! - 10f)
            yLeft.axisMinimum = min
            yLeft.axisMaximum = max
        }
        requireView().findViewById<LineChart>(R.id.lineChart).xAxis.typeface = regularTypeFace
        if (context != null) {
            yLeft.textSize = 10f
        }
        goal?.let {
            // The goal's position is a fraction of the axis, flipped because guidelines count from
            // the top. With min 0, max 80 and goal 60, this gives 1 - 60/80 = 0.25, a quarter of
            // the way down.
            val goalPercentage = 1 - (goal!! - min) / (max - min) //as guideline starts from top
            requireView().findViewById<Guideline>(R.id.glHorizontal)
                .setGuidelinePercent(goalPercentage)
        }
        requireView().findViewById<Guideline>(R.id.glHorizontal).visibility = View.GONE
        // invalidate redraws the chart with the data and axis limits set above.
        requireView().findViewById<LineChart>(R.id.lineChart).invalidate() // refresh

    }

    /**
     * Overwrites only the header value and date. The other header fields from setHeaderViewData
     * are kept.
     */
    private fun changeCurrentValues(measurement: String?, date: String?) {
        requireView().findViewById<AppCompatTextView>(R.id.tvUserWeight).text = measurement
        requireView().findViewById<AppCompatTextView>(R.id.tvWeightDate).text = date
    }

    /**
     * Chooses the gradient by the key string its callers pass: "Measurements" from the line chart
     * and "per leg" from the bar chart. An unknown key or a missing context produces an empty
     * colour array.
     */
    private fun setupViewBackGround(mChartType: String) {
        val gradientColors: IntArray = when (mChartType) {
            "Measurements" -> {
                context?.let {
                    intArrayOf(
                        ContextCompat.getColor(it, R.color.weight_card_start_color),
                        ContextCompat.getColor(it, R.color.weight_card_end_color)
                    )
                } ?: intArrayOf()
            }
            "per leg" -> {
                context?.let {
                    intArrayOf(
                        ContextCompat.getColor(it, R.color.nutrition_card_start_color),
                        ContextCompat.getColor(it, R.color.nutrition_card_end_color)
                    )
                } ?: intArrayOf()
            }

            else -> {
                intArrayOf()
            }
        }
        // The top bar and the chart area get the same colours and orientation, so the gradient
        // runs on across both.
        requireView().findViewById<ConstraintLayout>(R.id.topBarView)
            .setBackground(
                ViewUtils.getGradientDrawable(
                    gradientColors,
                    GradientDrawable.Orientation.RIGHT_LEFT
                )
            )
        requireView().findViewById<ConstraintLayout>(R.id.chartLayout)
            .setBackground(
                ViewUtils.getGradientDrawable(
                    gradientColors,
                    GradientDrawable.Orientation.RIGHT_LEFT
                )
            )
    }
}
