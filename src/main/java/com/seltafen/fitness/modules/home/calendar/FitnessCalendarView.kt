/*
 * Shows a week-by-week calendar: a fixed header of seven day names and a ViewPager with one
 * CalendarFragment page per week, supplied by PagerAdapter. setData must run first; it moves the
 * start back so weeks begin on the user's chosen weekday and pads the dot list to match. Swipes,
 * calls to onPageChanged and day clicks arriving on the event bus all end in the
 * CalendarEventListener. CalendarExtension.selectedDate is shared state that suppresses repeat
 * selections of the same date. userInitiatedScroll tells page moves made by onPageChanged apart
 * from swipes.
 */
package com.seltafen.fitness.modules.home.calendar

import android.content.Context
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.view.LayoutInflater
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import com.seltafen.fitness.modules.checkin.utils.CheckInUtils
import com.seltafen.fitness.modules.home.calendar.adapter.DayAdapter
import com.seltafen.fitness.modules.home.calendar.adapter.PagerAdapter
import com.seltafen.fitness.modules.home.calendar.fragment.CalendarFragment
import com.seltafen.fitness.support.common.FitnessEventBus
import com.seltafen.fitness.support.extension.CalendarExtension
import com.seltafen.fitness.support.extension.CalendarExtension.addField
import com.seltafen.fitness.support.helper.DateHelper
import com.seltafen.fitness.support.helper.addDays
import com.seltafen.fitness.ui.R
import com.seltafen.repository.core.UserRepository

import java.util.Calendar
import java.util.Date
import java.util.Locale

import kotlinx.android.synthetic.main.layout_calendar_view.view.*

import org.greenrobot.eventbus.Subscribe

class FitnessCalendarView : ConstraintLayout, DateSelectionListener {

  /**
   * Kotlin runs the property initializers below before this body, so cellWidth is set here after
   * its default and before DayAdapter receives it.
   */
  constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
    LayoutInflater.from(context).inflate(R.layout.layout_calendar_view, this, true)
    calculateCellWidth()
    rv_day.layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
    setListeners()
    dayAdapter = DayAdapter(cellWidth)
    rv_day.adapter = dayAdapter
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    // Subscribes only while attached, so listenToClickEvent stops receiving click events once the
    // view leaves the window.
    FitnessEventBus.subscribe(this)
  }

  override fun onDetachedFromWindow() {
    FitnessEventBus.unSubscribe(this)
    super.onDetachedFromWindow()
  }

  private var pagerAdapter: PagerAdapter? = null
  private var calendarEventListener: CalendarEventListener? = null
  private var cellWidth: Int = 0
  private lateinit var dayAdapter: DayAdapter
  private var planStartDate: Date? = null
  private var calendarStartDate: Date? = null
  private var lastPosition = 0
  private var dotList: List<Int>? = null
  private var userInitiatedScroll = false
  var weekDayAlignOffset: Int = 0

  private fun setListeners() {
    vp_calendar.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
      override fun onPageScrollStateChanged(state: Int) {
      }

      override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
      }

      override fun onPageSelected(position: Int) {
        // Reports a 1-based week number, so page 0 is week 1.
        calendarEventListener?.onWeekChanged(position + 1)
        // False when onPageChanged moved the pager and has already picked the date, so the week's
        // default day is not chosen again; it also starts false, so the first selection is skipped
        // too.
        if (userInitiatedScroll) {
          onWeekChanged(position)
        }
        userInitiatedScroll = true
        // Deferred to a later message-loop turn so the page fragment exists; if the adapter has no
        // cached fragment, instantiateItem fetches or creates it.
        postDelayed({
          if (pagerAdapter?.getCalendarFragment(position) == null) {
            val calendarFragment = pagerAdapter?.instantiateItem(vp_calendar, position) as? CalendarFragment
            calendarFragment?.notifyAdapter()

          } else {
            pagerAdapter?.getCalendarFragment(position)?.notifyAdapter()
          }
        }, 0)
        // Stored after onWeekChanged runs, so that call still sees the previous page when judging
        // swipe direction.
        lastPosition = position
      }
    })
  }

  private fun onWeekChanged(pagePosition: Int) {
    // For example, page 3 starts 21 days after calendarStartDate and ends 6 days later.
    val daysAdded = pagePosition * 7
    calendarStartDate?.let { startDate ->
      val tempStartDate = startDate.addDays(daysAdded)
      val tempLastDate = tempStartDate.addDays(6)
      val today = Calendar.getInstance().time
      val isCurrentWeek = today >= tempStartDate && today < tempStartDate.addDays(7)
      // In the current week, today is chosen; otherwise a backward swipe picks the week's last day
      // with index 6, and a forward swipe picks its first day, where daysAdded % 7 is 0 because
      // daysAdded is a multiple of 7.
      val (parsedDate, index) = if (isCurrentWeek) {
        val currentDate = DateHelper.getCurrentDate("yyyyMMdd")
        Pair(
            currentDate,
            CheckInUtils.getDisplayDaysDifference(
                currentDate,
                DateHelper.parseDate(planStartDate, "yyyyMMdd"), "yyyyMMdd"
            ) % 7
        )
      } else {
        if (lastPosition > pagePosition) {
          Pair(DateHelper.parseDate(tempLastDate, "yyyyMMdd"), 6)
        } else {
          Pair(DateHelper.parseDate(tempStartDate, "yyyyMMdd"), daysAdded % 7)
        }
      }
      parsedDate?.let {
        // Only a changed date is reported, so landing on the already selected date fires no
        // callback.
        if (CalendarExtension.selectedDate != it) {
          CalendarExtension.selectedDate = parsedDate
          onDateSelected(index, parsedDate)
        }
      }
      val calendarFragment = pagerAdapter?.instantiateItem(vp_calendar, pagePosition) as? CalendarFragment
      calendarFragment?.notifyAdapter()
    }
  }

  fun setCalendarEventListener(calendarEventListener: CalendarEventListener) {
    this.calendarEventListener = calendarEventListener
  }

  fun setData(weekNo: Int, startDate: Date, duration: Int, dotList: MutableList<Int>?, fm: FragmentManager) {
    // With offset 2, the calendar start moves 2 days before startDate, and those 2 leading cells
    // get rest-day dots so every later dot stays under its date.
    weekDayAlignOffset = UserRepository.getCurrentUser()?.getHomeWeekdayStartOffsetValue() ?: 0

    val calendar = Calendar.getInstance()
    calendar.time = startDate
    calendar.addField(Calendar.DAY_OF_YEAR, -weekDayAlignOffset)

//    push rest days at the start of dotList to show user dots correctly aligned
    dotList?.let { dataList ->
      if (dataList.isNotEmpty()) {
        // Inserts into the caller's list, so passing the same list again pads it twice; an empty
        // list is left unpadded.
        repeat(weekDayAlignOffset) {
          dotList.add(
              0,
              CalendarDayColors.REST_DAY.ordinal
          )
        }
      }
    }

    calendarStartDate = calendar.time

    calendarEventListener?.onWeekChanged(weekNo)
    this.planStartDate = startDate

    pagerAdapter = PagerAdapter(
        weekDayAlignOffset,
        calendar.time,
        startDate,
        duration,
        dotList,
        fm
    )

    vp_calendar.adapter = pagerAdapter
    val calendarDaysList = ArrayList<CalendarDayCell>()
    val calendar1 = Calendar.getInstance(Locale.getDefault())
    calendar1.time = calendar.time
    // Header names start at the shifted calendar start, so they line up with the page columns;
    // each name is the first three letters of the weekday name.
    for (i in 0..6) {
      val date = calendar1.time
      val day = DateHelper.format("EEEE", date).substring(0, 3)
      val calendarDayModel = CalendarDayModel(day)
      calendarDaysList.add(CalendarDayCell(calendarDayModel))
      calendar1.add(Calendar.DAY_OF_MONTH, 1)
    }
    dayAdapter.setData(calendarDaysList)
  }

  fun changeCalendarData(index: Int?, dotList: MutableList<Int>?) {
    dotList?.let { dataList ->
      if (dataList.isNotEmpty()) {
        // Same padding as setData, so index plus offset points into the padded list.
        repeat(weekDayAlignOffset) { dotList.add(0, CalendarDayColors.REST_DAY.ordinal) }
      }
    }
    index?.let {
      // Each page holds 7 dots, so with no offset index 15 maps to page 2 and slice 14 until 21. Only the visible
      // page is refreshed, and only when all 7 entries exist.
      val position = (index + weekDayAlignOffset) / 7
      if (vp_calendar.currentItem == position) {
        position.let {
          val startIndex = it * 7
          val lastIndex = startIndex + 7
          if (startIndex <= (dotList?.size ?: 0) && lastIndex <= (dotList?.size ?: 0)) {
            if (pagerAdapter?.getCalendarFragment(vp_calendar.currentItem) == null) {
              val calendarFragment = pagerAdapter?.instantiateItem(vp_calendar, vp_calendar.currentItem) as? CalendarFragment
              calendarFragment?.notifyAdapter(dotList?.subList(startIndex, lastIndex))
            } else {
              pagerAdapter?.getCalendarFragment(vp_calendar.currentItem)?.notifyAdapter(
                  dotList?.subList(
                      startIndex,
                      lastIndex
                  )
              )
            }
          }
        }
      }
    }
  }

  /**
   * One seventh of the screen width, so 1080 px gives 154 px per cell; the width stays 0 when the
   * context is not an AppCompatActivity.
   */
  private fun calculateCellWidth() {
    val activity = context as? AppCompatActivity
    activity?.let {
      val displayMetrics = DisplayMetrics()
      it.windowManager?.defaultDisplay?.getMetrics(displayMetrics)
      cellWidth = displayMetrics.widthPixels / 7
    }
  }

  /**
   * position counts days from the plan start; with offset 2, day 5 sits on page (5 + 2) / 7 = 1
   * and is reported with index 5 % 7 = 5.
   */
  fun onPageChanged(position: Int) {
    planStartDate?.also {
      val date = it.addDays(position)
      val parseDate = DateHelper.parseDate(date, "yyyyMMdd")
      parseDate?.let {
        if (CalendarExtension.selectedDate != it) {
          CalendarExtension.selectedDate = parseDate
          onDateSelected(position % 7, parseDate)
        }
      }
      val vpIndex = (position + weekDayAlignOffset) / 7
      if (vp_calendar.currentItem != vpIndex) {
        // Cleared so the onPageSelected call that follows does not replace the day just chosen
        // with the week's default day.
        userInitiatedScroll = false
        vp_calendar.setCurrentItem(vpIndex, true)
      }
      val calendarFragment = pagerAdapter?.instantiateItem(vp_calendar, vpIndex) as? CalendarFragment
      // Refreshes the target page with the adapter's data for that page rather than with a slice
      // of dots.
      calendarFragment?.notifyAdapter(null, (pagerAdapter as PagerAdapter).getData(vpIndex))
    }
  }

  override fun onDateSelected(index: Int, date: String) {
    calendarEventListener?.onDateSelected(index, date)
  }

  @Subscribe
  fun listenToClickEvent(clickData: ClickDataClass) {
    calendarEventListener?.onDateSelected(clickData.index, clickData.date)
  }
}
