/*
 * Shows one week page of bookable call slots, taking its week from the fragment arguments and
 * listing day cells through BookSessionAdapter. Tapping a slot stores it on the shared booking
 * view model and opens a confirmation dialog. Confirming gets a Firebase ID token and then books,
 * or reschedules when the view model holds a booking being cancelled. Results come back through
 * onSessionLoaded, showMessage and shouldShowLoader.
 */
package com.seltafen.fitness.ui.livesession.fragment

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import com.seltafen.fitness.R
import com.seltafen.fitness.modules.home.cell.BookSessionDayCell
import com.seltafen.fitness.modules.home.cell.BookSessionTimeCell
import com.seltafen.fitness.modules.home.cell.BookSessionWeekCell
import com.seltafen.fitness.modules.home.view.AbstractSessionAvailabilityPagerFragment
import com.seltafen.fitness.support.common.Event
import com.seltafen.fitness.support.helper.DateHelper
import com.seltafen.fitness.support.utils.Visibility
import com.seltafen.fitness.ui.livesession.adapter.BookSessionAdapter
import com.seltafen.fitness.ui.popup.DialogPopup
import com.seltafen.repository.components.BookingWrap
import com.seltafen.repository.core.UserRepository
import com.seltafen.repository.hubspot.HubSpotManager
import com.google.firebase.auth.FirebaseAuth
import kotlinx.android.synthetic.main.fragment_book_session_week.*
import java.util.Calendar

class SessionAvailabilityPagerFragment : AbstractSessionAvailabilityPagerFragment(),
    BookSessionAdapter.BookSessionListener {
    companion object {
        /**
         * The "week_data" key must match the one read back in viewInitialization.
         */
        fun newInstance(weekData: BookSessionWeekCell):
                SessionAvailabilityPagerFragment {
            val fragment = SessionAvailabilityPagerFragment()
            val bundle = Bundle()
            bundle.putSerializable("week_data", weekData)
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * Stays null until viewInitialization, so the safe calls made earlier do nothing.
     */
    var mAdapter: BookSessionAdapter? = null
    override fun getLayoutRes(): Int {
        return R.layout.fragment_book_session_week
    }


    override fun onResume() {
        super.onResume()
        // Redraws every row from the adapter's current data each time the page resumes.
        mAdapter?.notifyDataSetChanged()
    }

    override fun viewInitialization(view: View) {
        super.viewInitialization(view)
        mAdapter = BookSessionAdapter(this)
        rvSessions.layoutManager = LinearLayoutManager(rvSessions.context)
        // 1 is DividerItemDecoration.VERTICAL, which matches the vertical LinearLayoutManager.
        rvSessions.addItemDecoration(DividerItemDecoration(rvSessions.context, 1))

        rvSessions.adapter = mAdapter
        // The cast to a non-null type throws if the arguments or the "week_data" entry are
        // missing, so pages must come from newInstance. It is set before the observers are
        // attached.
        mWeekInfo = arguments?.getSerializable("week_data") as BookSessionWeekCell
        setupViewModelObservers()
    }


    override fun onTimeSelected(selectedValue: BookSessionTimeCell) {
        // The pending slot is kept on the view model while the dialog is open and cleared if the
        // user cancels.
        bookSessionViewModel.mSelectedSession = selectedValue
        val calendar = Calendar.getInstance()
        calendar.time = selectedValue.date.time
        DialogPopup.builder().setTitle(getString(com.seltafen.fitness.ui.R.string.bookCall))
            .setMessage(
                getString(
                    com.seltafen.fitness.ui.R.string.callConfirmationMessage,
                    UserRepository.getCurrentUser()?.user?.vid_call?.duration ?: selectedValue.duration.toString(),
                    DateHelper.format("hh:mm a", calendar.time),
                    DateHelper.format("EEE, dd MMM yyyy", calendar.time)
                )
            )
            .setPositiveButtonText(
                getString(com.seltafen.fitness.ui.R.string.confirm)
            ) {
                bookSession(selectedValue)
            }.setNegativeButtonText(getString(com.seltafen.fitness.ui.R.string.cancel)) {
                bookSessionViewModel.mSelectedSession = null
            }.build().show(
                childFragmentManager,
                SessionAvailabilityPagerFragment::class.java.name
            )
    }

    private fun bookSession(bookSessionTimeCell: BookSessionTimeCell) {
        // With no signed-in user the chain stops and nothing is booked. Passing false lets
        // Firebase reuse a cached token that has not expired.
        FirebaseAuth.getInstance().currentUser?.getIdToken(false)?.addOnSuccessListener { res ->
            res.token?.run {
                // This is logged before the request is sent, so it is recorded whatever the
                // outcome.
                HubSpotManager.logHubSpotEvent("client_scheduled_call")
                if (bookSessionViewModel.mCancellationBooking != null) {
                    bookSessionViewModel.rescheduleSession(
                        this,
                        bookSessionTimeCell,
                        bookSessionViewModel.mCancellationBooking as BookingWrap
                    )
                } else bookSessionViewModel.bookSession(this, bookSessionTimeCell)
            }
        }
    }


    override fun showMessage(errorMessage: String?) {
        // A null message shows an empty toast.
        showLongToast(errorMessage.orEmpty())
    }

    override fun onSessionLoaded(sessions: List<BookSessionDayCell>) {
        viewModel.loader.postValue(Event(Pair(false, false)))
        // The placeholder and rvBooking get opposite flags, so an empty list shows only the
        // placeholder.
        Visibility(
            sessions.isEmpty(), layout_placeholder
        )
        Visibility(sessions.isNotEmpty(), rvBooking)
        mAdapter?.setData(sessions)
    }

    override fun shouldShowLoader(shouldShow: Boolean) {
        // GONE frees the loader's space, unlike INVISIBLE.
        loader.visibility = (if (shouldShow) View.VISIBLE else View.GONE)
    }

    private fun clearSelection(cell: BookSessionTimeCell) {
        mAdapter?.items?.forEach {
            if (it is BookSessionDayCell) {
                // The match uses the cell's equals. The inner it shadows the outer day cell.
                val item = it.timeList.firstOrNull { it == cell }
                if (item != null) {
                    item.isSelected = false
                    mAdapter?.items?.apply {
                        // Here it is the outer day cell again, so the whole day row is redrawn.
                        // For example, a day at adapter index 2 gives notifyItemChanged(2).
                        val index = indexOf(it)
                        mAdapter?.notifyItemChanged(index)
                    }
                }
            }
        }
    }
}
