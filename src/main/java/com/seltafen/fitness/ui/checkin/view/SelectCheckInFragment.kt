/*
 * Lists check-ins, lets the user pick exactly two, and returns the earlier and later dates to the
 * target fragment. The starting dates come from the arguments and are passed to the view model.
 * Its live data supplies the list and the indices of the before and after dates. Each tap goes
 * through onOverlayClick, which keeps at most two selected and tracks which one counts as the
 * after date. The done button appears once a list has loaded and calls sendDataBack, which checks
 * the count, orders the two dates and hands them back after leaving the screen.
 */
package com.seltafen.fitness.ui.checkin.view

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.seltafen.fitness.R
import com.seltafen.fitness.modules.checkin.delegate.ShareOverlayCell
import com.seltafen.fitness.modules.checkin.models.ShareOverlayModel
import com.seltafen.fitness.modules.checkin.view.AbstractSelectCheckInFragment
import com.seltafen.fitness.support.extension.showShortToast
import com.seltafen.fitness.support.helper.DateHelper
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.checkin.adapter.SelectCheckInAdapter
import com.seltafen.fitness.ui.home.HomeActivity
import com.seltafen.repository.util.AnalyticsUtils
import com.seltafen.fitness.ui.R as UiR
import com.dgates.app.R as AppR

class SelectCheckInFragment : AbstractSelectCheckInFragment(), View.OnClickListener, SelectCheckInAdapter.ShareOverlayListener {

    override fun getLayoutRes(): Int {
        return R.layout.fragment_select_check_in
    }

    private val adapter = SelectCheckInAdapter(this)
    /**
     * Copy of the loaded list; selection flags are changed on its cells before the adapter
     * position is refreshed, and every entry is cast to ShareOverlayCell.
     */
    private var checkInList: MutableList<Cell> = ArrayList()
    private var selectedDateBefore = ""
    private var selectedDateAfter = ""
    /**
     * -1 means no index is known; the before index comes only from the view model, while the after
     * index is also set by onOverlayClick.
     */
    private var selectedIndexBeforeDate = -1
    private var selectedIndexAfterDate = -1

    /**
     * Number of selected items; it starts at 2, the count sendDataBack requires, and
     * onOverlayClick raises it only while it is below 2.
     */
    var selectedCounter = 2

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        (activity as? HomeActivity)?.hideBottomNavigation()
        getBundleData()
        initHeaderView()
        setAdapter()
        setListeners()

        viewModel.getCheckInList(selectedDateBefore, selectedDateAfter)

        viewModel.allCheckInLiveData.observe(viewLifecycleOwner, Observer {
        })

        viewModel.checkInLiveData.observe(viewLifecycleOwner, Observer {
            if (it.isSuccessful() && it.data() != null) {
                checkInList = it.data()!!.toMutableList()
                adapter.setData(it.data()!!)
                // The done button becomes visible only after a successful, non-null list has been
                // stored in checkInList.
                requireView().findViewById<AppCompatButton>(R.id.btn_done).visibility = View.VISIBLE
                AnalyticsUtils.logEvent("progress_comparison_date_selector_opens",
                    hashMapOf("startDate" to selectedDateBefore, "endDate" to selectedDateAfter, "start_date" to ""))
            }
        })

        viewModel.selectedIndexBeforeDateLiveData.observe(viewLifecycleOwner, Observer {
            selectedIndexBeforeDate = it
        })

        viewModel.selectedIndexAfterDateLiveData.observe(viewLifecycleOwner, Observer {
            selectedIndexAfterDate = it
        })
    }

    private fun getBundleData() {
        arguments?.let {
            selectedDateBefore = it.getString(BUNDLE_SELECTED_DATE_BEFORE, "")
            selectedDateAfter = it.getString(BUNDLE_SELECTED_DATE_AFTER, "")
        }
    }

    private fun setAdapter() {
        requireView().findViewById<RecyclerView>(R.id.rv_select_check_in).layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        requireView().findViewById<RecyclerView>(R.id.rv_select_check_in).adapter = adapter
    }

    private fun initHeaderView() {
        requireView().findViewById<View>(R.id.layout_header).findViewById<AppCompatImageView>(R.id.iv_back).visibility = View.VISIBLE

        requireView().findViewById<View>(R.id.layout_header).findViewById<AppCompatTextView>(R.id.tv_title).visibility = View.VISIBLE
        requireView().findViewById<View>(R.id.layout_header).findViewById<AppCompatTextView>(R.id.tv_title).text = getString(UiR.string.chooseTwoDates)
    }

    private fun setListeners() {
        requireView().findViewById<View>(R.id.layout_header).findViewById<AppCompatImageView>(R.id.iv_back).setOnClickListener(this)
        requireView().findViewById<AppCompatButton>(R.id.btn_done).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            AppR.id.iv_back -> {
                activity?.onBackPressed()
            }
            AppR.id.btn_done -> {
                sendDataBack()
            }
        }
    }

    /**
     * Tapping a selected item clears it and lowers the count. Tapping an unselected item adds it
     * while fewer than two are selected, and the one that brings the count to two becomes the
     * after index. With two already selected, the after item is cleared and the tapped one takes
     * its place. For example, if 0 and 3 are selected with 3 as after, tapping 5 leaves 0 and 5
     * selected with 5 as after.
     */
    override fun onOverlayClick(position: Int, shareOverlayModel: ShareOverlayModel) {
        if ((checkInList[position] as ShareOverlayCell).shareOverlayModel.isSelected) {
            (checkInList[position] as ShareOverlayCell).shareOverlayModel.isSelected = false
            adapter.notifyItemChanged(position)
            selectedCounter--
        } else {
            if (selectedCounter < 2) {
                (checkInList[position] as ShareOverlayCell).shareOverlayModel.isSelected = true
                adapter.notifyItemChanged(position)
                selectedCounter++
                if (selectedCounter == 2) {
                    selectedIndexAfterDate = position
                }
            } else {
                (checkInList[selectedIndexAfterDate] as ShareOverlayCell).shareOverlayModel.isSelected = false
                adapter.notifyItemChanged(selectedIndexAfterDate)
                (checkInList[position] as ShareOverlayCell).shareOverlayModel.isSelected = true
                adapter.notifyItemChanged(position)
                selectedIndexAfterDate = position
            }
        }
    }

    private fun sendDataBack() {
        val intent = Intent()

        // Any count other than two stops here with a message, and nothing is returned.
        if (selectedCounter != 2) {
            context?.let {
                showShortToast(it, getString(UiR.string.twoDateNotSelectedMessage))
            }
            return
        }

        // If either index is still -1, no dates go into the intent, but the screen still closes
        // and RESULT_OK is still sent.
        if (selectedIndexBeforeDate != -1 && selectedIndexAfterDate != -1) {
            var selectedDateBefore = ""
            var selectedDateAfter = ""
            // Scans in list order: the first selected cell gives the before date and any later one
            // overwrites the after date, so list position rather than tap order decides the pair.
            // These locals shadow the fields.
            for (i in checkInList.indices) {
                if ((checkInList[i] as ShareOverlayCell).shareOverlayModel.isSelected) {
                    if (selectedDateBefore.isBlank()) {
                        selectedDateBefore = (checkInList[i] as ShareOverlayCell).shareOverlayModel.date!!
                    } else {
                        selectedDateAfter = (checkInList[i] as ShareOverlayCell).shareOverlayModel.date!!
                    }
                }
            }

            // Each date goes through DateHelper.formatDate with the two patterns, falling back to
            // the raw string when it returns null. A yyyyMMdd string sorts in date order, so end
            // <= start means the after date is not later, and the pair is swapped.
            val start = DateHelper.formatDate("dd MMM yyyy", "yyyyMMdd", selectedDateBefore)?: selectedDateBefore
            val end = DateHelper.formatDate("dd MMM yyyy", "yyyyMMdd", selectedDateAfter)?: selectedDateAfter

            if (end <= start) {
                val tempStart = selectedDateBefore
                selectedDateBefore = selectedDateAfter
                selectedDateAfter = tempStart
            }

            intent.putExtra(SELECTED_DATE_BEFORE, selectedDateBefore)
            intent.putExtra(SELECTED_DATE_AFTER, selectedDateAfter)

            AnalyticsUtils.logEvent(
                "progress_comparison_date_changed",
                hashMapOf(
                    "startDate" to selectedDateBefore,
                    "endDate" to selectedDateAfter,
                    "start_date" to ""
                )
            )
        }
        // The screen is closed first, then the intent goes to the target fragment with the request
        // code it was set with.
        activity?.onBackPressed()
        targetFragment?.onActivityResult(targetRequestCode, Activity.RESULT_OK, intent)
    }

    companion object {

        private const val BUNDLE_SELECTED_DATE_BEFORE = "selectedDateBefore"
        private const val BUNDLE_SELECTED_DATE_AFTER = "selectedDateAfter"

        private const val SELECTED_DATE_BEFORE = "selectedDateBefore"
        private const val SELECTED_DATE_AFTER = "selectedDateAfter"

        /**
         * Builds the arguments that getBundleData reads back into selectedDateBefore and
         * selectedDateAfter.
         */
        fun newInstance(selectedDateBefore: String, selectedDateAfter: String): SelectCheckInFragment {
            val bundle = Bundle()
            bundle.putString(BUNDLE_SELECTED_DATE_BEFORE, selectedDateBefore)
            bundle.putString(BUNDLE_SELECTED_DATE_AFTER, selectedDateAfter)
            val fragment = SelectCheckInFragment()
            fragment.arguments = bundle
            return fragment
        }
    }
}
