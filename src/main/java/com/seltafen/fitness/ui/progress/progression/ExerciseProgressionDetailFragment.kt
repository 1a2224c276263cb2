/*
 * Shows the progression of one exercise: header values with their units styled, one tab per log
 * type, a line chart of logged values and a list of log rows. newInstance stores the exercise
 * model and an optional type in the arguments. setupView hands them to the inherited viewModel,
 * and the tab listener forwards each chosen type to viewModel.changeLogType. The overridden
 * callbacks onTabLoaded, onHeaderInfoLoaded, onGraphLoaded and onLogLoaded then fill the views.
 * viewModel.logType is shared state that decides whether duration styling and minute scaling
 * apply, and the EXERCISE_TYPE argument is consumed the first time several tabs are built.
 */
package com.seltafen.fitness.ui.progress.progression

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.Spannable
import android.text.SpannableString
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager
import com.seltafen.fitness.R
import com.seltafen.fitness.modules.progress.adapter.DetailLogListAdapter
import com.seltafen.fitness.modules.progress.cell.GraphLogCell
import com.seltafen.fitness.modules.progress.cell.ProgressionExerciseCell
import com.seltafen.fitness.modules.progress.model.GraphEntryModel
import com.seltafen.fitness.modules.progress.model.GraphHeaderModel
import com.seltafen.fitness.modules.progress.view.AbstractExerciseProgressionDetailFragment
import com.seltafen.fitness.modules.workout.utils.ExerciseType
import com.seltafen.fitness.support.extension.setSafeOnClickListener
import com.seltafen.fitness.support.helper.DateHelper
import com.seltafen.fitness.support.utils.ViewUtils
import com.seltafen.fitness.support.utils.Visibility
import com.seltafen.fitness.support.utils.getDrawableWithTheme
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.contract.FragmentNavigation
import com.seltafen.fitness.ui.home.HomeActivity
import com.seltafen.fitness.ui.progress.ProgressionValueFormatter
import com.seltafen.repository.util.ConfigUtils
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet
import com.google.android.material.tabs.TabLayout
import kotlinx.android.synthetic.main.fragment_exercise_progression_detail.*

class ExerciseProgressionDetailFragment : AbstractExerciseProgressionDetailFragment(),
  FragmentNavigation, DetailLogListAdapter.CellListener {

  override fun getLayoutRes(): Int = R.layout.fragment_exercise_progression_detail

  // Stays null when rvLogs is missing at setup, in which case onLogLoaded shows nothing.
  var mAdapter: DetailLogListAdapter? = null
  // The base class setup runs first, and the view must be set up before listeners are attached.
  override fun viewInitialization(view: View) {
    super.viewInitialization(view)
    setupView()
    setupListener()
  }

  // The as? cast means a host other than HomeActivity keeps its bottom navigation.
  override fun onAttach(context: Context) {
    super.onAttach(context)
    (activity as? HomeActivity)?.hideBottomNavigation()
  }

  private fun setupView() {
    // The fragment must come from newInstance: this hard cast throws if EXERCISE_MODEL does not
    // hold a ProgressionExerciseCell.
    val model = arguments?.getSerializable(EXERCISE_MODEL) as ProgressionExerciseCell
    // A null type is stored as null by newInstance and reaches the viewModel here as an empty
    // string.
    val type = arguments?.getString(EXERCISE_TYPE) ?: ""
    viewModel.setValues(model, type)
    tvTitle.text = model.exercise.exName
    setupRecyclerView()
  }

  private fun setupRecyclerView() {
    if (rvLogs != null) {
      rvLogs.layoutManager = LinearLayoutManager(context)
      mAdapter = DetailLogListAdapter(this)
      rvLogs.adapter = mAdapter
    }
  }

  private fun setupListener() {
    tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
      override fun onTabReselected(tab: TabLayout.Tab?) {

      }

      override fun onTabUnselected(tab: TabLayout.Tab?) {

      }

      // Tabs carry their log-type string as the tag (see getTabByType), and tags that are not
      // Strings are ignored.
      override fun onTabSelected(tab: TabLayout.Tab?) {
        val type = tab?.tag
      if (type is String)
        viewModel.changeLogType(type)
      }
    })
    iv_back.setSafeOnClickListener {
      activity?.onBackPressed()
    }
  }

  // Each (first, second) pair becomes one GraphLogCell. The placeholder text is passed to the
  // adapter together with the cells.
  override fun onLogLoaded(logs: List<Pair<String, String>>) {
    mAdapter?.setData(logs.map { GraphLogCell(it.first, it.second) }.toMutableList(),resources.getString(R.string.stats_empty_log_placeholder))
  }

  // Splits each title into a value part and a unit part, making the value bold and the unit half
  // size; a null isPositive means the change has no direction.
  override fun onHeaderInfoLoaded(headerModel: GraphHeaderModel, isPositive: Boolean?) {

    val leftTitle = SpannableString(headerModel.leftTitle.trim())
    if (viewModel.logType == ExerciseType.DURATION.value) {
      var indexA = -1
      var indexB = -1
      // For duration logs, each space-separated token equal to "m" or "s" gets a one-character
      // bold, half-size span at the first place that letter occurs in the title: "12 m 30 s"
      // styles index 3 to 4 and index 8 to 9.
      leftTitle.split(" ").forEach {
        if (it.equals("m", ignoreCase = true) || it.equals("s", ignoreCase = true)) {
          indexA = leftTitle.indexOf(it)
          indexB = if (leftTitle.indexOf(it) + 1 <= leftTitle.length)
            leftTitle.indexOf(it) + 1
          else indexA

          if (indexA > -1) {
            leftTitle.setSpan(
              StyleSpan(Typeface.BOLD),
              indexA,
              indexB,
              Spannable.SPAN_INCLUSIVE_INCLUSIVE
            )
            leftTitle.setSpan(
              RelativeSizeSpan(0.5f),
              indexA,
              indexB,
              Spannable.SPAN_INCLUSIVE_INCLUSIVE
            )
          }
        }

      }
    } else {
      // Bold runs from the start up to the first space, or over the whole title if there is none:
      // in "80 kg", "80" covers indices 0 to 2.
      leftTitle.setSpan(
        StyleSpan(Typeface.BOLD), 0, if (leftTitle.indexOf(" ") == -1) leftTitle.length else leftTitle.indexOf(" "),
        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
      )
      // A unit part exists only after a space; in "80 kg" the span from index 2 to 5 makes " kg"
      // half size.
      if (leftTitle.contains(" ")) {
        leftTitle.setSpan(
          RelativeSizeSpan(0.5f),
          leftTitle.indexOf(" "),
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
    }
    tvLatestValue.text = leftTitle

    // The subtitle is trimmed, like the title.
    tvDateLabel.text = headerModel.leftSubTitle.trim()

    // When there is no right title, the change views are cleared.
    if (headerModel.rightTitle?.isNotEmpty() == true) {
      val rightTitle = SpannableString(headerModel.rightTitle?.trim())
      if (viewModel.logType == ExerciseType.DURATION.value) {
        var indexA = -1
        var indexB = -1
        rightTitle.split(" ").forEach {
          if (it.equals("m", ignoreCase = true) || it.equals("s", ignoreCase = true)) {
            indexA = rightTitle.indexOf(it)
            indexB = if (rightTitle.indexOf(it) + 1 <= rightTitle.length)
              rightTitle.indexOf(it) + 1
            else indexA

            if (indexA > -1) {
              rightTitle.setSpan(
                StyleSpan(Typeface.BOLD),
                indexA,
                indexB,
                Spannable.SPAN_INCLUSIVE_INCLUSIVE
              )
              rightTitle.setSpan(
                RelativeSizeSpan(0.5f),
                indexA,
                indexB,
                Spannable.SPAN_INCLUSIVE_INCLUSIVE
              )
            }
          }

        }
      } else {
        // Finds the second space, so the value and the first word after it stay bold. For "+5 kg
        // more", fromIndex is 3 and then 3+2=5, making "+5 kg" bold and " more" half size. For "+5
        // kg", the remainder has no space, so fromIndex becomes 3-1=2. For "10", fromIndex becomes
        // 0-1=-1, so the whole title is bold.
        var fromIndex = rightTitle.indexOf(" ") + 1
        fromIndex += rightTitle.subSequence(fromIndex, rightTitle.length).indexOf(" ")
        rightTitle.setSpan(
          StyleSpan(Typeface.BOLD), 0, if (fromIndex == -1) rightTitle.length
          else fromIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        if (fromIndex != -1)
          rightTitle.setSpan(
            RelativeSizeSpan(0.5f),
            fromIndex,
            rightTitle.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
          )
      }
      tvChangeInValue.text = rightTitle
      // rightSubTitle may be null, so the duration label may be set to null.
      tvChangeDuration.text = headerModel.rightSubTitle?.trim()
    } else {
      tvChangeInValue.text = ""
      tvChangeDuration.text = ""
    }

    // true picks the up arrow and false the down arrow, both themed with the neutral progression
    // style.
    if (isPositive != null) {
      tvChangeInValue.setCompoundDrawablesWithIntrinsicBounds(
        if (isPositive) requireContext().getDrawableWithTheme(
          R.drawable.ic_up_arrow_full_circular,
          R.style.Custom_View_Theme_NeutralProgression
        ) else requireContext().getDrawableWithTheme(
          R.drawable.ic_down_arrow_full_circular,
          R.style.Custom_View_Theme_NeutralProgression
        ),
        null,
        null,
        null
      )
    } else {
      // This runs after the change text is set, so an empty change text passes resource 0 and
      // clears the left drawable, and otherwise the no-progression icon is shown.
      tvChangeInValue.setCompoundDrawablesWithIntrinsicBounds(
        if (tvChangeInValue.text.isEmpty()) 0 else R.drawable.ic_no_progression_circular,
        0,
        0,
        0
      )
    }
  }

  // Removing all tabs first keeps repeated calls from stacking tabs.
  override fun onTabLoaded(tabList: List<String>) {
    tabLayout.removeAllTabs()
    val list = ArrayList<TabLayout.Tab>()

    if (tabList.isEmpty()) {
      Visibility(false, tabLayout)
      return
    }

    // With a single log type the tab bar stays hidden and never fires a selection, so the type is
    // pushed to the viewModel directly.
    if (tabList.size == 1) {
      Visibility(false, tabLayout)
      viewModel.changeLogType(tabList.first())
      return
    }

    tabList.forEach { list.add(getTabByType(it)) }
    list.forEach { tabLayout.addTab(it) }
    tabLayout.invalidate()
    Visibility(true, tabLayout)

    // The type passed to newInstance preselects a tab only once: it is removed from the arguments
    // so later reloads keep the user's choice.
    val type = arguments?.getSerializable(EXERCISE_TYPE) as? String
    arguments?.remove(EXERCISE_TYPE)
    if (type != null) {
      // The first tab whose tag equals the requested type is selected, and selecting it goes
      // through onTabSelected into changeLogType.
      for (i in 0..tabLayout.tabCount) {
        val selectedTab = tabLayout.getTabAt(i)
        if (selectedTab?.tag == type) {
          tabLayout.selectTab(tabLayout.getTabAt(i))
          break
        }
      }
    }
  }

  // Maps repository ExerciseType values to tab labels. An unknown value gets an unlabelled tab,
  // and the tag is always the raw value so onTabSelected can send it back.
  private fun getTabByType(value: String): TabLayout.Tab {
    if (value == com.seltafen.repository.data.ExerciseType.REPS_W_WEIGHT.value) {
      val tab = tabLayout.newTab()
      tab.text = getString(R.string.weight)
      tab.tag = value
      return tab
    } else if (value == com.seltafen.repository.data.ExerciseType.REPS.value) {
      val tab = tabLayout.newTab()
      tab.text = getString(R.string.reps).capitalize()
      tab.tag = value
      return tab
    }else if(value == com.seltafen.repository.data.ExerciseType.DURATION.value){
      val tab = tabLayout.newTab()
      tab.text = getString(R.string.duration)
      tab.tag = value
      return tab
    }

    val tab = tabLayout.newTab()
    tab.text = ""
    tab.tag = value
    return tab
  }

  override fun onGraphLoaded(graph: List<GraphEntryModel>, goal: Int) {
    inflateGraphData(graph, goal)
  }
  // Every entry becomes one chart point at x = its index, so points are evenly spaced whatever
  // their dates.
  private fun inflateGraphData(graphEntriesList: List<GraphEntryModel>, goal: Int) {
    // durations over two minutes are plotted in minutes instead of seconds
    val isDurationGraph: Boolean = viewModel.logType == com.seltafen.repository.data.ExerciseType.DURATION.value &&
      graphEntriesList.firstOrNull { it.value > 120 }!=null
    //reset all
    lineChart.resetViewPortOffsets()
    // Clearing first drops data, limits and viewport left over from the previously shown log type.
    lineChart.clear()

    // The header, chart background and status bar are recoloured on every graph load.
    setupViewBackGround()
    val font = ResourcesCompat.getFont(requireContext(), R.font.montserratmedium)
    lineChart?.let {
      it.animateXY(800, 800)
      it.setDrawMarkers(true)
      it.setPinchZoom(false)
      it.xAxis.setAvoidFirstLastClipping(true)
      it.setScaleYEnabled(false)
      it.setDoubleTapToZoomEnabled(false)
      it.axisRight.isEnabled = false
      it.xAxis.setDrawGridLines(false)
      it.legend.isEnabled = false
      it.description.isEnabled = false
      it.textAlignment = View.TEXT_ALIGNMENT_CENTER
      // Dates are read as yyyyMMdd and shown as MM/dd, and a null from formatDate is shown as
      // "N/A". xLabels[i] belongs to the point at x = i.
      val xLabels = graphEntriesList.map {
        DateHelper.formatDate(
          "yyyyMMdd",
          "MM/dd", it.date
        ) ?: "N/A"
      }.toCollection(ArrayList<String>())

      val xAxis = it.xAxis
      xAxis.valueFormatter = ProgressionValueFormatter(xLabels)

      // Label count is capped at GRAPH_MAX_ENTRY_SIZE_X, matching the visible range set below.
      xAxis.labelCount = Math.min(xLabels.size, GRAPH_MAX_ENTRY_SIZE_X.toInt())
      xAxis.granularity = 1f
      xAxis.setDrawAxisLine(false)
      xAxis.setDrawGridLines(false)
      xAxis.isGranularityEnabled = true

      xAxis.textColor = R.color.white

      xAxis.position = XAxis.XAxisPosition.BOTTOM

      xAxis.setDrawLabels(true)
      xAxis.setAvoidFirstLastClipping(true)
      xAxis.axisLineColor = Color.WHITE

      // When the chart has a context, the text size and the resolved white colour are applied
      // here.
      it.context?.let { xAxis.textSize = 10f;xAxis.textColor = ContextCompat.getColor(it,R.color.white)}
      xAxis.typeface = font

      val leftAxis = it.axisLeft
      leftAxis.removeAllLimitLines()
      leftAxis.resetAxisMaximum()
      leftAxis.setDrawAxisLine(false)
      leftAxis.setDrawGridLines(true)
      leftAxis.textColor = ContextCompat.getColor(it.context,R.color.white)
      leftAxis.axisLineColor = ContextCompat.getColor(it.context,R.color.white)
      leftAxis.gridColor = ContextCompat.getColor(it.context,R.color.white)
      // Seven y labels are shown, or one when there are no entries.
      leftAxis.labelCount = if(xLabels.size==0)1 else 7
      leftAxis.axisMinimum = 0f
      leftAxis.isGranularityEnabled = true
      leftAxis.granularity = 1f
      leftAxis.typeface = font
      leftAxis.textSize = 10f
    }

    val lineEntries: MutableList<Entry> = mutableListOf()

    // When isDurationGraph is set, seconds are plotted as minutes: entries of 90 and 150 become
    // 1.5 and 2.5. If no entry exceeds 120, values such as 60 and 100 stay in seconds.
    for (i in 0 until graphEntriesList.size) {
      lineEntries.add(
        Entry(
          i.toFloat(),
          if (isDurationGraph) (graphEntriesList[i].value.toFloat() / 60).toFloat() else graphEntriesList[i].value.toFloat()
        )
      )
    }

    // The label is empty because the legend is disabled.
    val lineDataSet = LineDataSet(lineEntries, "")
    lineDataSet.setDrawFilled(true)
    lineDataSet.fillDrawable = ContextCompat.getDrawable(
      requireContext(),
      R.drawable.gradient_progress_line_set
    )
    lineDataSet.highLightColor = ContextCompat.getColor(requireContext(), R.color.white)
    lineDataSet.lineWidth = 2f
    lineDataSet.setDrawCircles(true)
    lineDataSet.circleHoleRadius = 0f
    lineDataSet.circleRadius = 4f
    lineDataSet.valueTextSize = 10f
    lineDataSet.setDrawValues(true)
    lineDataSet.circleHoleColor = ContextCompat.getColor(requireContext(), R.color.white)
    lineDataSet.color = ContextCompat.getColor(requireContext(), R.color.white)
    lineDataSet.valueTextColor = ContextCompat.getColor(requireContext(), R.color.white)
    lineDataSet.setCircleColor(ContextCompat.getColor(requireContext(), R.color.white))
    lineDataSet.setDrawHorizontalHighlightIndicator(false)
    lineDataSet.setDrawVerticalHighlightIndicator(false)
    lineDataSet.valueTypeface = font
    lineDataSet.valueFormatter = ProgressionValueFormatter(emptyList())

    val dataSets = mutableListOf<ILineDataSet>()
    dataSets.add(lineDataSet)
    val data = LineData(dataSets)

    lineChart.data = data

    val yAxis = lineChart.axisLeft
    // A positive goal widens the y range so that goal ±10 fits, in the plotted unit. For goal 50
    // on a reps graph with minimum 0, the minimum stays min(0, 40)=0 and the maximum becomes at
    // least 60. A duration graph divides the goal by 60 first.
    if (lineEntries.isNotEmpty()) {
      if (goal > 0) {
        val goalValue = if (isDurationGraph) goal / 60f else goal.toFloat()
        val graphMaxRange = Math.max(yAxis.axisMaximum, (goalValue + 10f))
        val graphMinRange = Math.min(yAxis.axisMinimum, (goalValue - 10f))
        yAxis.axisMinimum = graphMinRange

        yAxis.axisMaximum = graphMaxRange
      }
    } else {
      // With no entries, a fixed 0 to 10 range gives the empty chart a scale.
      yAxis.axisMinimum = 0f
      yAxis.axisMaximum = 10f
    }

    // allow 1 values to be displayed at a time on the x-axis
    lineChart.setVisibleXRangeMinimum(1f)
    // At most 8 x positions are visible at once, and more entries are reached by scrolling.
    lineChart.setVisibleXRangeMaximum(GRAPH_MAX_ENTRY_SIZE_X)

    // fitScreen resets any zoom before the y axis is rescaled to the visible data.
    lineChart.fitScreen()
    lineChart.autoScaleMinMaxEnabled = true

    //To show date label  complete
    lineChart.extraLeftOffset = 5f
    // The chart must be notified and redrawn after its data and axes change, or it keeps its old
    // rendering.
    lineChart.notifyDataSetChanged()
    lineChart.invalidate()
  }

  // Returns the workout colours, or an empty array when there is no context. The second colour, if
  // present, tints the status bar, and getOrNull passes null when there are fewer than two.
  private fun setupViewBackGround(): IntArray {
    var resArray = IntArray(0)
    context?.let {
      resArray = ConfigUtils.getWorkoutColors()
      initStatusAndNavigationBar(
        statusParsedColor = resArray.getOrNull(1)
      )
    }

    headerView.background = ViewUtils.getGradientDrawable(
      resArray,
      GradientDrawable.Orientation.RIGHT_LEFT
    )

    layoutChart.background = ViewUtils.getGradientDrawable(
      resArray,
      GradientDrawable.Orientation.RIGHT_LEFT
    )

    return resArray
  }

  companion object {

    /**
     * Maximum number of x positions visible at once and of x labels.
     */
    const val GRAPH_MAX_ENTRY_SIZE_X = 8f
    const val GRAPH_MAX_ENTRY_SIZE_Y = 6f
    /**
     * Argument keys shared by newInstance, setupView and onTabLoaded.
     */
    const val EXERCISE_MODEL = "exercise"
    const val EXERCISE_TYPE = "type"


    /**
     * type may be null; then no tab is preselected and setupView passes an empty string.
     */
    fun newInstance(
      model: ProgressionExerciseCell,
      type: String?
    ) = ExerciseProgressionDetailFragment().apply {
      arguments = bundleOf(
        EXERCISE_MODEL to model,
        EXERCISE_TYPE to type
      )
    }
  }

  override fun onCellClick(cell: Cell) {

  }
}
