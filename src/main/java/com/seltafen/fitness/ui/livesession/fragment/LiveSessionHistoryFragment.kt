/*
 * Lists the user's live-session booking history. When the view is built, the keyboard is hidden, a
 * vertical RecyclerView is given a history adapter that reports back to this fragment, and the
 * back icon is wired. The base class delivers results through onBookingResponse or onError.
 * onBookingResponse uses mHistoryAdapter, which is only assigned in setupView, so results must not
 * arrive before viewInitialization.
 */
package com.seltafen.fitness.ui.livesession.fragment

import android.view.View

import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.seltafen.fitness.R
import com.seltafen.fitness.modules.home.cell.LiveSessionBookingCell
import com.seltafen.fitness.modules.home.view.AbstractLiveSessionHistoryFragment
import com.seltafen.fitness.support.helper.KeyboardUtil
import com.seltafen.fitness.support.utils.Visibility
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.livesession.adapter.LiveSessionHistoryAdapter

class LiveSessionHistoryFragment : AbstractLiveSessionHistoryFragment(),
    LiveSessionHistoryAdapter.LiveSessionListener {

    override fun getLayoutRes(): Int {
        return R.layout.fragment_live_session_history
    }

    companion object {
        fun newInstance(): LiveSessionHistoryFragment {
            return LiveSessionHistoryFragment()
        }
    }

    /**
     * Reading this before setupView runs throws UninitializedPropertyAccessException.
     */
    lateinit var mHistoryAdapter: LiveSessionHistoryAdapter

    override fun viewInitialization(view: View) {
        super.viewInitialization(view)
        KeyboardUtil.alwaysHideKeyboard(activity)
        setupView()
        setupListeners()
    }

    private fun setupView() {
        mHistoryAdapter = LiveSessionHistoryAdapter(this)
        // LinearLayoutManager is vertical by default, so bookings appear one per row.
        requireView().findViewById<RecyclerView>(R.id.rvBooking).layoutManager = LinearLayoutManager(requireView().findViewById<RecyclerView>(R.id.rvBooking).context)
        requireView().findViewById<RecyclerView>(R.id.rvBooking).adapter = mHistoryAdapter
    }

    private fun setupListeners() {
        requireView().findViewById<AppCompatImageView>(R.id.iv_back).setOnClickListener {
            requireActivity().onBackPressed()
        }
    }

    override fun onOverflowMenuSelected(selectedValue: LiveSessionBookingCell) {
    }

    override fun onError(errorMessage: String) {
        // Errors are shown only as a long toast, and the list keeps whatever it showed before.
        showLongToast(errorMessage)
    }

    override fun onBookingResponse(data: List<Cell>) {
        // The placeholder is given data.isEmpty() as its condition and the list is given the
        // opposite. The adapter then receives the data even when it is empty.
        Visibility(data.isEmpty(), requireView().findViewById<ConstraintLayout>(R.id.layout_placeholder))
        Visibility(data.isNotEmpty(), requireView().findViewById<RecyclerView>(R.id.rvBooking))
        mHistoryAdapter.setData(data)
    }
}
