/*
 * Shows and edits a reminder's details through the view model it shares with the hosting activity.
 * One LiveData drives the header (title and back arrow visibility) and another drives the rows of
 * a RecyclerView. Tapping a day row opens a weekday bottom sheet, and tapping a time row opens a
 * time picker. An edited cell goes back to the view model through onCellUpdate, which can then
 * publish new rows.
 */
package com.seltafen.fitness.reminder

import android.app.TimePickerDialog
import android.view.View
import androidx.annotation.LayoutRes
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.seltafen.fitness.R
import com.seltafen.fitness.base.BaseFitbudFragment
import com.seltafen.fitness.modules.reminder.DayOfWeekCell
import com.seltafen.fitness.modules.reminder.ReminderViewModel
import com.seltafen.fitness.modules.reminder.TimeOfDayCell
import com.seltafen.fitness.support.helper.DateHelper
import com.seltafen.fitness.support.utils.Visibility
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.cell.OnCellSelectListener
import com.seltafen.fitness.ui.cell.OnCellUpdateListener
import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import java.util.Calendar
import java.util.Date

class ReminderDetailFragment : BaseFitbudFragment<ReminderViewModel>(), OnCellSelectListener, OnCellUpdateListener {

    @LayoutRes
    override fun getLayoutRes(): Int {
        return R.layout.fragment_reminder_detail
    }

    override val viewModel: ReminderViewModel by sharedViewModel()

    override fun viewInitialization(view: View) {
        super.viewInitialization(view)
        // The observers are tied to viewLifecycleOwner, so they stop when the view is destroyed
        // and are added again on each new view.
        viewModel.reminderDetailHeaderLD.observe(viewLifecycleOwner,
            Observer { cell ->
                Visibility(cell.canGoBack, requireView().findViewById<AppCompatImageView>(R.id.ivBack))
                requireView().findViewById<AppCompatTextView>(R.id.tvTitle).setText(cell.headerText)
            })
        // The fragment is both select and update listener. Row taps reach onCellSelected, and row
        // edits reach onCellUpdated.
        var adapter = ReminderDetailAdapter(this, this)
        view.findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        viewModel.reminderDetailLD.observe(viewLifecycleOwner, Observer {
            adapter.update(it)
        })
        requireView().findViewById<AppCompatImageView>(R.id.ivBack).setOnClickListener { activity?.onBackPressed() }
    }

    override fun onCellSelected(cell: Cell) {
        if (cell is DayOfWeekCell)
            // The sheet is shown on parentFragmentManager, so it shares the host's fragment
            // manager.
            WeekdaySheetFragment.instance().show(parentFragmentManager, "WeekdaySheetFragment")
        else if (cell is TimeOfDayCell)
            openTimePickerDialog(cell)
    }

    override fun onCellUpdated(cell: Cell) {
        viewModel.onCellUpdate(cell)
    }

    private fun openTimePickerDialog(timeOfDayCell: TimeOfDayCell) {
        // The cell value is read as an "HH:mm" string. A value that is not a String is passed on
        // as null.
        val cal = DateHelper.getCalender("HH:mm", timeOfDayCell.value as? String)
        val hour = cal.get(Calendar.HOUR_OF_DAY)
        val minute = cal.get(Calendar.MINUTE)
        // The last argument false makes the picker use 12-hour AM/PM mode. The listener's minute
        // shadows the outer one.
        TimePickerDialog(requireContext(), TimePickerDialog.OnTimeSetListener { view, hourOfDay, minute ->
            cal.time = Date()
            cal.set(Calendar.HOUR_OF_DAY, hourOfDay)
            cal.set(Calendar.MINUTE, minute)
            timeOfDayCell.value = DateHelper.format(cal.time, "HH:mm")
            // The mutated cell is sent to the view model, which applies the change.
            onCellUpdated(timeOfDayCell)
        }, hour, minute, false).show()
    }

    companion object {
        fun instance(): ReminderDetailFragment {
            return ReminderDetailFragment()
        }
    }
}
