/*
 * Shows the reminder types in a list, backed by a ReminderViewModel that is shared with the host
 * activity. One LiveData drives the header, setting the back arrow's visibility and the title, and
 * a second feeds the rows to the adapter. Tapping a ReminderTypeCell stores its type in the shared
 * model first and then pushes the detail fragment on top of this list.
 */
package com.seltafen.fitness.reminder

import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.seltafen.fitness.R
import com.seltafen.fitness.base.BaseFitbudFragment
import com.seltafen.fitness.modules.reminder.AddMoreListReminderCell
import com.seltafen.fitness.modules.reminder.ReminderTypeCell
import com.seltafen.fitness.modules.reminder.ReminderViewModel
import com.seltafen.fitness.support.utils.Visibility
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.cell.OnCellSelectListener
import com.seltafen.fitness.ui.core.BaseActivity
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

class ReminderListFragment : BaseFitbudFragment<ReminderViewModel>(), OnCellSelectListener {
    override fun getLayoutRes(): Int {
        return R.layout.fragment_reminder_list
    }

    companion object {
        fun instance(): ReminderListFragment {
            return ReminderListFragment()
        }
    }

    /**
     * Koin's sharedViewModel scopes the model to the host activity, so it outlives this fragment
     * and is the same instance for other fragments of that activity that ask for
     * ReminderViewModel.
     */
    override val viewModel by sharedViewModel<ReminderViewModel>()

    override fun viewInitialization(view: View) {
        super.viewInitialization(view)
        // Observing with viewLifecycleOwner ties the observer to the view rather than the
        // fragment, so coming back from the back stack does not stack up duplicate observers.
        viewModel.reminderListHeaderLD.observe(viewLifecycleOwner) {
            Visibility(it.canGoBack, requireView().findViewById<AppCompatImageView>(R.id.ivBack))
            requireView().findViewById<AppCompatTextView>(R.id.tvTitle).text = it.headerText
        }
        // The adapter is created and attached before the list observer is registered, so the first
        // emission already has an adapter to update.
        val adapter = ReminderListAdapter(this)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        viewModel.reminderListLD.observe(viewLifecycleOwner) { adapter.update(it) }

        requireView().findViewById<AppCompatImageView>(R.id.ivBack).setOnClickListener {
            activity?.onBackPressed()
        }
    }

    override fun onCellSelected(cell: Cell) {
        if (cell is ReminderTypeCell) {
            // The type is stored before the detail fragment is created, so the shared model
            // already holds the choice when that screen starts.
            viewModel.setReminder(cell.reminderType)
            openReminderDetailFragment()
        } else if (cell is AddMoreListReminderCell) {

        }
    }

    private fun openReminderDetailFragment() {
        // The cast throws ClassCastException if the host activity is not a BaseActivity.
        val baseActivity = requireActivity() as BaseActivity<*>
        // The detail fragment is added over mainContent rather than replacing this one, and the
        // back stack entry means back returns to this list.
        addFragments(
            baseActivity,
            ReminderDetailFragment.instance(),
            R.id.mainContent,
            animation = true, addToBackStack = true, addFragment = true
        )
    }
}
