package com.seltafen.fitness.modules.home.calendar.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.seltafen.fitness.modules.home.calendar.CalendarDateCell
import com.seltafen.fitness.modules.home.calendar.ClickDataClass
import com.seltafen.fitness.modules.home.calendar.DateSelectionListener
import com.seltafen.fitness.modules.home.calendar.delegates.CalendarDateDelegate
import com.seltafen.fitness.modules.home.calendar.delegates.DateSelectionData
import com.seltafen.fitness.modules.home.calendar.viewModel.CalendarViewModel
import com.seltafen.fitness.support.common.FitnessEventBus
import com.seltafen.fitness.support.extension.CalendarExtension
import com.seltafen.fitness.support.extension.getScreenWidth
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.core.BaseFragment
import com.hannesdorfmann.adapterdelegates4.ListDelegationAdapter
import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * One week page of the home calendar. A tapped date becomes the selected date and is posted on
 * the FitnessEventBus as a ClickDataClass.
 */
class CalendarFragment : BaseFragment<CalendarViewModel>(), DateSelectionListener {

    override val viewModel: CalendarViewModel by viewModel()

    private var calendarData: CalendarData? = null
    private var adapter: ListDelegationAdapter<List<Cell>>? = null

    companion object {
        private const val KEY_CALENDAR_DATA = "calendar_data"

        fun newInstance(calendarData: CalendarData): CalendarFragment {
            return CalendarFragment().apply {
                arguments = Bundle().apply { putSerializable(KEY_CALENDAR_DATA, calendarData) }
            }
        }
    }

    // The page is a single row of seven dates, so it has no layout file of its own.
    override fun getLayoutRes(): Int = 0

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = RecyclerView(inflater.context).apply {
        layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        layoutManager = LinearLayoutManager(inflater.context, RecyclerView.HORIZONTAL, false)
    }

    override fun viewInitialization(view: View) {
        super.viewInitialization(view)
        calendarData = calendarData ?: arguments?.getSerializable(KEY_CALENDAR_DATA) as? CalendarData
        adapter = ListDelegationAdapter(CalendarDateDelegate(getScreenWidth() / 7, this))
        (view as RecyclerView).adapter = adapter
        notifyAdapter()
    }

    /**
     * Rebuilds the page, with new dots or a new week when given. Before the view exists only the
     * data is kept.
     */
    fun notifyAdapter(dotList: List<Int>? = null, data: CalendarData? = null) {
        data?.let { calendarData = it }
        dotList?.let { dots -> calendarData = calendarData?.copy(dotList = dots) }
        val adapter = adapter ?: return
        adapter.items = viewModel.getCellList(calendarData)
        adapter.notifyDataSetChanged()
    }

    override fun onDateSelected(index: Int, date: String) {
        val adapter = adapter ?: return
        val items = adapter.items ?: return
        CalendarExtension.selectedDate = date
        items.forEachIndexed { position, cell ->
            val model = (cell as? CalendarDateCell)?.calendarDate ?: return@forEachIndexed
            val selected = model.date == date
            if (model.isSelected != selected) {
                model.isSelected = selected
                adapter.notifyItemChanged(position, DateSelectionData(selected))
            }
        }
        FitnessEventBus.postEvent(ClickDataClass(index, date))
    }
}
