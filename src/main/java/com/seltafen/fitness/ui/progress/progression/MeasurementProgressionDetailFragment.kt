/*
 * Shows the detail screen for one body measurement: a header with the latest value and its change,
 * a list of logged entries, and a line chart of the values with an optional goal point. The
 * measurement list and the selected name arrive as fragment arguments from newInstance, and
 * setupView passes them to the view model. The overridden onLogLoaded, onHeaderLoaded and
 * onGraphLoaded callbacks render the results. The adapter is created during viewInitialization, so
 * logs delivered before that are dropped by the null-safe call in onLogLoaded. A popup list of
 * measurement names lets the user switch types, and tapping a log opens the add-measurement screen
 * for users whose plan allows it.
 */
package com.seltafen.fitness.ui.progress.progression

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
import android.view.ViewGroup
import android.widget.PopupWindow

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.seltafen.fitness.R
import com.seltafen.fitness.modules.progress.adapter.DetailLogListAdapter
import com.seltafen.fitness.modules.progress.cell.GraphLogCell
import com.seltafen.fitness.modules.progress.model.GraphEntryModel
import com.seltafen.fitness.modules.progress.model.GraphHeaderModel
import com.seltafen.fitness.modules.progress.model.ProgressionMeasurementModel
import com.seltafen.fitness.modules.progress.view.AbstractMeasurementProgressionDetailFragment
import com.seltafen.fitness.support.extension.getScreenWidth
import com.seltafen.fitness.support.extension.setSafeOnClickListener
import com.seltafen.fitness.support.helper.DateHelper
import com.seltafen.fitness.support.utils.ViewUtils
import com.seltafen.fitness.support.utils.Visibility
import com.seltafen.fitness.support.utils.getDrawableWithTheme
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.checkin.view.AddMeasurementFragment
import com.seltafen.fitness.ui.contract.FragmentNavigation
import com.seltafen.fitness.ui.core.BaseActivity
import com.seltafen.fitness.ui.helper.StringAdapter
import com.seltafen.fitness.ui.home.HomeActivity
import com.seltafen.fitness.ui.progress.ProgressionValueFormatter
import com.seltafen.repository.core.UserRepository
import com.seltafen.repository.data.PlanState
import com.seltafen.repository.util.ConfigUtils
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.formatter.ValueFormatter
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet

import kotlin.math.max
import kotlin.math.min

class MeasurementProgressionDetailFragment :
    AbstractMeasurementProgressionDetailFragment(),
    FragmentNavigation,
    DetailLogListAdapter.CellListener {

    /**
     * Stays null until setupRecyclerView runs, so onLogLoaded can safely receive data early
     * without crashing.
     */
    var mAdapter: DetailLogListAdapter? = null
    /**
     * Holds the most recent popup so the item click handler can dismiss it; each call to
     * openSpinner replaces it.
     */
    var typePopup: PopupWindow? = null

    override fun viewInitialization(view: View) {
        // The base class runs first so viewModel and the inflated view exist before the arguments
        // are read and the listeners are bound.
        super.viewInitialization(view)
        setupView()
        setupListener()
    }

    override fun onAttach(context: Context) {
        // The safe cast means hosts other than HomeActivity are left unchanged.
        super.onAttach(context)
        (activity as? HomeActivity)?.hideBottomNavigation()
    }

    override fun getLayoutRes(): Int = R.layout.fragment_measurement_progression_detail

    private fun setupListener() {
        requireView().findViewById<AppCompatImageView>(R.id.iv_back).setSafeOnClickListener {
            activity?.onBackPressed()
        }
        requireView().findViewById<AppCompatImageView>(R.id.iv_add).setSafeOnClickListener {
            openAddMeasurement()
        }
        requireView().findViewById<AppCompatTextView>(R.id.tvTitle).setSafeOnClickListener {
            openSpinner()
        }
    }

    /**
     * The add button passes no log, and onCellClick passes the tapped log cell; the key of the
     * currently selected measurement is always sent along.
     */
    private fun openAddMeasurement(logValue: GraphLogCell? = null) {
        addFragments(
            requireActivity() as BaseActivity<*>,
            AddMeasurementFragment.newInstance(viewModel.getSelectedMeasurementKey(), logValue),
            R.id.fl_content, true, addFragment = true, animation = true
        )
    }

    private fun setupView() {
        // Without arguments both values are null, so the view model is not seeded and the title
        // keeps its layout text.
        val selected = arguments?.getString(MEASUREMENT_SELECTED)
        val measurements = arguments?.getSerializable(MEASUREMENT_LIST)

        // newInstance stores the list as a typed array because arrays are Serializable, so it is
        // checked as Array<*> here and converted back to a mutable list.
        if (measurements is Array<*>) {
            viewModel.setMeasurement(
                measurements.toMutableList() as MutableList<ProgressionMeasurementModel>,
                selected
            )
            requireView().findViewById<AppCompatTextView>(R.id.tvTitle).text = selected
        }
        Visibility(
            false,
            requireView().findViewById<AppCompatImageView>(R.id.iv_add)
        )
        setupRecyclerView()
    }

    /**
     * Builds a fresh popup on every title tap, listing the names from the view model; picking one
     * updates the view model, retitles the header and closes the popup.
     */
    private fun openSpinner() {
        val measurementList =
            viewModel.getMeasurementSpinnerList()

        // clTopView is passed only so the root's layout params resolve; attachToRoot is false
        // because the PopupWindow hosts the view.
        val view = layoutInflater.inflate(
            R.layout.layout_popup_recycler_view,
            requireView().findViewById<ConstraintLayout>(R.id.clTopView),
            false
        )
        view.findViewById<RecyclerView>(R.id.rv_devices)
            .adapter = StringAdapter(
            measurementList
        ) { measurement ->
            viewModel.changeSelectedMeasurementType(measurement)
            requireView().findViewById<AppCompatTextView>(R.id.tvTitle).text =
                measurement
            typePopup?.dismiss()
        }

        view.findViewById<RecyclerView>(R.id.rv_devices).addItemDecoration(
            DividerItemDecoration(
                view.findViewById<RecyclerView>(R.id.rv_devices).context,
                DividerItemDecoration.VERTICAL
            )
        )

        // Half the screen width, height wrapping the list, and focusable so the popup takes input
        // while shown.
        typePopup =
            PopupWindow(
                view,
                (getScreenWidth() * 0.5).toInt(),
                ViewGroup.LayoutParams.WRAP_CONTENT,
                true
            )

        typePopup?.apply {
            elevation = 12f
            showAsDropDown(requireView().findViewById<AppCompatTextView>(R.id.tvTitle))
        }
    }

    private fun setupRecyclerView() {
        // Guards the lookup before wiring the layout manager and adapter to the log list.
        if (requireView().findViewById<RecyclerView>(R.id.rvLogs) != null) {
            requireView().findViewById<RecyclerView>(R.id.rvLogs).layoutManager = LinearLayoutManager(context)
            mAdapter = DetailLogListAdapter(this)
            requireView().findViewById<RecyclerView>(R.id.rvLogs).adapter =
                mAdapter
        }
    }

    override fun onCellClick(cell: Cell) {
        // A null user compares unequal to both states, so without a current user the tap is
        // ignored; only Activated or InGrace plans may open a log.
        var isAllowedToOpen = UserRepository.getCurrentUser()?.planState() == PlanState.Activated
        if (!isAllowedToOpen) {
            isAllowedToOpen = UserRepository.getCurrentUser()?.planState() == PlanState.InGrace
        }
        if (isAllowedToOpen) {
            // Only GraphLogCell instances can be opened for editing; any other cell type does
            // nothing.
            var cell =
                if (cell is GraphLogCell) cell else null
            if (cell != null) {
                openAddMeasurement(cell)
            }
        }
    }

    override fun onLogLoaded(logs: List<GraphLogCell>?) {
        // A null list becomes an empty one, and the adapter also receives the localized no-logs
        // message.
        mAdapter?.let {
            it.setData(
                logs?.toMutableList() ?: arrayListOf(),
                resources.getString(com.seltafen.fitness.ui.R.string.noLogsAvailable)
            )
        }
    }

    override fun onHeaderLoaded(
        headerModel: GraphHeaderModel,
        isPositiveChange: Boolean?,
        isEndValueMax: Boolean
    ) {
        // Bolds the number before the first space and halves the size of the rest; for "72.5 kg"
        // the first space is at index 4, so "72.5" is bold and " kg" is half size. With no space
        // the whole title is bold.
        SpannableString(headerModel.leftTitle).apply {
            setSpan(
                StyleSpan(Typeface.BOLD),
                0,
                indexOf(" ").let {
                    if (it == -1) length else indexOf(
                        " "
                    )
                },
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            if (contains(" "))
                setSpan(
                    RelativeSizeSpan(0.5f),
                    indexOf(" "),
                    length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            else if (contains(" ")) {
                setSpan(
                    RelativeSizeSpan(0.5f),
                    indexOf(" "),
                    length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
            requireView().findViewById<AppCompatTextView>(R.id.tvLatestValue).text = this
        }

        // The subtitle is set as-is, with no styling.
        requireView().findViewById<AppCompatTextView>(R.id.tvDateLabel).text =
            headerModel.leftSubTitle

        // A null right title leaves the change value and duration views untouched.
        if (headerModel.rightTitle != null) {
            SpannableString(headerModel.rightTitle).apply {
                // With a target, the part before the slash is bold and the slash onward is half
                // size; for "3/10" "3" is bold and "/10" is shrunk.
                if (contains("/") && headerModel.hasTarget) {
                    setSpan(
                        StyleSpan(Typeface.BOLD),
                        0,
                        indexOf("/"),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    setSpan(
                        RelativeSizeSpan(0.5f),
                        indexOf("/"),
                        length,
                        Spannable.SPAN_INCLUSIVE_INCLUSIVE
                    )
                } else {
                    // Bold text up to the second space, shrink the remainder
                    val startIndex = indexOf(" ") + 1

                    // endIndex is the second space, found by searching after the first; for "12.5
                    // kg lost" the first space is at index 4, so startIndex is 5, the next space
                    // is 2 further on, giving endIndex 7, so "12.5 kg" is bold and " lost" is half
                    // size.
                    val endIndex =
                        subSequence(startIndex, length).toString().indexOf(" ") + startIndex
                    setSpan(
                        StyleSpan(Typeface.BOLD),
                        0,
                        if (endIndex == -1) length else endIndex,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    if (endIndex != -1) {
                        setSpan(
                            RelativeSizeSpan(0.5f),
                            endIndex,
                            length,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                    }
                }
                requireView().findViewById<AppCompatTextView>(R.id.tvChangeInValue).text =
                    this
            }

            requireView().findViewById<AppCompatTextView>(R.id.tvChangeDuration).text =
                headerModel.rightSubTitle
        }

        // The direction flag only decides whether an arrow is shown; the arrow itself points up or
        // down by isEndValueMax, tinted through the neutral progression theme.
        if (isPositiveChange != null) {
            requireView().findViewById<AppCompatTextView>(R.id.tvChangeInValue)
                .setCompoundDrawablesWithIntrinsicBounds(
                    requireContext().getDrawableWithTheme(
                        if (isEndValueMax) {
                            com.seltafen.fitness.ui.R.drawable.ic_up_arrow_full_circular
                        } else {
                            com.seltafen.fitness.ui.R.drawable.ic_down_arrow_full_circular
                        },
                        R.style.Custom_View_Theme_NeutralProgression
                    ), null, null, null
                )
        } else {
            // With no known direction, the no-progression icon is shown unless the change text is
            // empty, where resource id 0 clears the drawable; this reads the text as set above or
            // left from an earlier call.
            requireView().findViewById<AppCompatTextView>(R.id.tvChangeInValue)
                .setCompoundDrawablesWithIntrinsicBounds(
                    if (requireView().findViewById<AppCompatTextView>(R.id.tvChangeInValue).text.isEmpty()) {
                        0
                    } else com.seltafen.fitness.ui.R.drawable.ic_no_progression_circular,
                    0,
                    0,
                    0
                )
        }
    }

    override fun onGraphLoaded(graph: List<GraphEntryModel>, goal: Double?) {
        // A null goal becomes 0, which skips the goal point; a fractional goal is truncated, so
        // 72.8 plots as 72.
        inflateGraphData(graph, goal?.toInt() ?: 0)
    }

    private fun inflateGraphData(graphEntriesList: List<GraphEntryModel>, goal: Int) {
        // Resets offsets and clears old data so a previously shown measurement type does not
        // linger when the chart is rebuilt.
        requireView().findViewById<LineChart>(R.id.lineChart).resetViewPortOffsets()
        requireView().findViewById<LineChart>(R.id.lineChart).clear()
        // Also repaints the header and chart backgrounds; the returned colors feed the goal marker
        // below.
        val colors = setupViewBackGround()
        val font = ResourcesCompat.getFont(requireContext(), R.font.montserratmedium)
        requireView().findViewById<LineChart>(R.id.lineChart)?.apply {
            animateXY(800, 800)
            setDrawMarkers(true)
            setPinchZoom(false)
            xAxis.setAvoidFirstLastClipping(true)
            setScaleYEnabled(false)
            setDoubleTapToZoomEnabled(false)
            axisRight.isEnabled = false
            xAxis.setDrawGridLines(false)
            legend.isEnabled = false
            description.isEnabled = false
            setTextAlignment(View.TEXT_ALIGNMENT_CENTER)

            val entryLabel = ArrayList<String>()
            // One label per entry, converted from yyyyMMdd to MM/dd; a date that fails to format
            // shows "N/A" so labels stay aligned with entry indices.
            for (i in graphEntriesList) {
                entryLabel.add(
                    DateHelper.formatDate(
                        "yyyyMMdd",
                        "MM/dd",
                        i.date
                    ) ?: "N/A"
                )
            }

            xAxis.let {
                it.valueFormatter =
                    ProgressionValueFormatter(
                        entryLabel
                    )
                // At most 8 x labels, matching the 8-unit visible range set after the data is
                // loaded.
                it.setLabelCount(min(entryLabel.size, 8))
                it.granularity = 1f
                it.setDrawAxisLine(false)
                it.setDrawGridLines(false) // For hiding vertical line
                it.isGranularityEnabled = true
                it.textColor = R.color.white
                it.position = XAxis.XAxisPosition.BOTTOM
                it.setDrawLabels(true)
                it.setAvoidFirstLastClipping(true)
                it.axisLineColor = Color.WHITE
                context?.let { it1 ->
                    it.textSize = 10f
                    it.textColor = ContextCompat.getColor(it1, R.color.white)
                }
                it.typeface = font
            }

            axisLeft.let {
                it.removeAllLimitLines()
                it.resetAxisMaximum()
                it.setDrawAxisLine(false)
                it.setDrawGridLines(true)
                it.textColor = ContextCompat.getColor(context, R.color.white)
                it.axisLineColor = ContextCompat.getColor(context, R.color.white)
                it.gridColor = ContextCompat.getColor(context, R.color.white)
                // A single y label is used when there are no entries, otherwise 7.
                it.setLabelCount(if (entryLabel.size == 0) 1 else 7)
                it.axisMinimum = 0f
                it.isGranularityEnabled = true
                it.granularity = 1f
                it.typeface = font
                it.textSize = 10f
            }
        }

        var entryList = ArrayList<Entry>()

        // X is the entry index rather than the date, so points are evenly spaced and line up with
        // entryLabel by position.
        for (i in graphEntriesList.indices) {
            val value = graphEntriesList[i].value.toFloat()
            entryList.add(Entry(i.toFloat(), value))
        }

        val dataSets: ArrayList<ILineDataSet> = arrayListOf()
        val set = LineDataSet(entryList, "").apply {
            setDrawFilled(true)
            fillDrawable =
                ContextCompat.getDrawable(requireContext(), R.drawable.gradient_progress_line_set)
            highLightColor = ContextCompat.getColor(requireContext(), R.color.white)
            lineWidth = 2f
            setDrawCircles(true)
            circleHoleRadius = 0f
            circleRadius = 4f
            valueTextSize = 10f
            setDrawValues(true)
            circleHoleColor = ContextCompat.getColor(requireContext(), R.color.white)
            color = ContextCompat.getColor(requireContext(), R.color.white)
            valueTextColor = ContextCompat.getColor(requireContext(), R.color.white)
            setCircleColor(ContextCompat.getColor(requireContext(), R.color.white))
            setDrawHorizontalHighlightIndicator(false)
            setDrawVerticalHighlightIndicator(false)
            valueTypeface = font
            valueFormatter = ProgressionValueFormatter(emptyList())
        }
        dataSets.add(set)

        // The goal is drawn as a separate one-point set at the last entry's x position, with a
        // larger ring filled with the first gradient color.
        if (goal > 0) {
            dataSets.add(
                LineDataSet(listOf(Entry((entryList.size - 1).toFloat(), goal.toFloat())), "")
                    .apply {
                        circleHoleColor = colors[0]
                        setCircleColor(ContextCompat.getColor(requireContext(), R.color.white))
                        circleHoleRadius = 3f
                        circleRadius = 8f
                        valueTextColor = ContextCompat.getColor(requireContext(), R.color.white)
                        valueTextSize = 10f
                        valueTypeface = font
                        setDrawHorizontalHighlightIndicator(false)
                        setDrawVerticalHighlightIndicator(false)
                        // Labels the goal point with the localized goal text instead of its
                        // number.
                        valueFormatter = object : ValueFormatter() {
                            override fun getFormattedValue(value: Float): String {
                                return getString(com.seltafen.fitness.ui.R.string.goal)
                            }
                        }
                    })
        }

        // Data is assigned before the axis limits are adjusted so the chart's computed maximum can
        // be compared against the goal.
        requireView().findViewById<LineChart>(R.id.lineChart).data = LineData(dataSets)

        val axis = requireView().findViewById<LineChart>(R.id.lineChart).axisLeft
        if (entryList.isNotEmpty()) {
            if (goal > 0) {
                // Widens the y range to leave 10 units around the goal; with goal 80 the maximum
                // becomes at least 90 and the minimum at most 70, on top of the zero minimum set
                // earlier.
                axis.axisMaximum = max(axis.axisMaximum, goal + 10f)
                axis.axisMinimum = min(axis.axisMinimum, goal - 10f)
            }
        } else {
            // With no entries, the axis gets a fixed 0 to 10 range so the chart still draws a
            // scale.
            axis.axisMinimum = 0f
            axis.axisMaximum = 10f
        }

        // Shows between 1 and 8 x units at once, so more than 8 entries scroll horizontally;
        // fitScreen then resets any earlier zoom.
        requireView().findViewById<LineChart>(R.id.lineChart).setVisibleXRangeMinimum(1f)
        requireView().findViewById<LineChart>(R.id.lineChart).setVisibleXRangeMaximum(8f)
        requireView().findViewById<LineChart>(R.id.lineChart).fitScreen()
        requireView().findViewById<LineChart>(R.id.lineChart).setAutoScaleMinMaxEnabled(true)
        requireView().findViewById<LineChart>(R.id.lineChart).setExtraLeftOffset(5f)
        // The chart is told its data changed and redrawn only after every range and offset is set.
        requireView().findViewById<LineChart>(R.id.lineChart).notifyDataSetChanged()
        requireView().findViewById<LineChart>(R.id.lineChart).invalidate()
    }

    /**
     * The gradient colors come from ConfigUtils and paint both the header and the chart; getOrNull
     * passes null for the status bar when there is no second color, while the goal marker reads
     * index 0.
     */
    private fun setupViewBackGround(): IntArray {
        val colors = ConfigUtils.getProgressionMeasurementColors()
        initStatusAndNavigationBar(statusParsedColor = colors.getOrNull(1))
        requireView().findViewById<ConstraintLayout>(R.id.headerView).background =
            ViewUtils.getGradientDrawable(colors, GradientDrawable.Orientation.RIGHT_LEFT)
        requireView().findViewById<ConstraintLayout>(R.id.layoutChart).background =
            ViewUtils.getGradientDrawable(colors, GradientDrawable.Orientation.RIGHT_LEFT)
        return colors
    }

    companion object {
        private const val MEASUREMENT_LIST = "measurement_list"
        private const val MEASUREMENT_SELECTED = "measurement_selected"

        /**
         * The caller's list is copied into an array for the bundle, and the selected name becomes
         * the initial title and the view model's selection.
         */
        fun newInstance(
            measurement: List<ProgressionMeasurementModel>,
            selected: String
        ): MeasurementProgressionDetailFragment {
            val fragment = MeasurementProgressionDetailFragment()
            val args = Bundle()
            args.putSerializable(MEASUREMENT_LIST, measurement.toTypedArray())
            args.putString(MEASUREMENT_SELECTED, selected)
            fragment.arguments = args
            return fragment
        }
    }
}
