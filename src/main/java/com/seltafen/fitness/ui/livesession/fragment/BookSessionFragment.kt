/*
 * Shows a pager of bookable live-session weeks and reports the outcome of a booking in a dialog.
 * When the view is built, any booking passed in the arguments is copied onto the shared view
 * model, the header buttons are wired, and the user's call-pack summary is rendered with its key
 * parts in bold. The base class later calls onWeeksLoaded to attach the pager and showMessage to
 * report a result. Whether the "cancellation_booking_time" argument is present decides which of
 * the two dialog styles is used, and a successful booking closes the host activity from the dialog
 * button.
 */
package com.seltafen.fitness.ui.livesession.fragment

import android.graphics.Typeface
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.View

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.viewpager2.widget.ViewPager2

import com.seltafen.fitness.R
import com.seltafen.fitness.modules.home.cell.BookSessionWeekCell
import com.seltafen.fitness.modules.home.view.AbstractBookSessionFragment
import com.seltafen.fitness.support.helper.DateHelper
import com.seltafen.fitness.ui.core.BaseActivity
import com.seltafen.fitness.ui.livesession.adapter.BookSessionPagerAdapter
import com.seltafen.fitness.ui.popup.DialogPopup
import com.seltafen.repository.components.BookingWrap
import com.seltafen.repository.core.UserRepository
import com.google.android.material.appbar.AppBarLayout

import java.util.Calendar

import com.seltafen.fitness.ui.R as UiR

class BookSessionFragment : AbstractBookSessionFragment() {

    var mSessionAdapter: BookSessionPagerAdapter? = null

    override fun viewInitialization(view: View) {
        super.viewInitialization(view)
        // Runs straight after the base setup, so the view model knows which booking is being
        // replaced before anything else uses it.
        checkBookingType()
        setupListeners()
        updateBookingCountInfo()
    }

    private fun checkBookingType() {
        // The key exists only when newInstance was given a non-null booking, and the cast assumes
        // the stored value is a BookingWrap.
        if (arguments?.containsKey("cancellation_booking_time") == true) {
            viewModel.mCancellationBooking =
                arguments?.getSerializable("cancellation_booking_time") as BookingWrap
        }
    }

    private fun setupListeners() {

        requireView().findViewById<AppCompatImageView>(R.id.btnNext).setOnClickListener {
            onNextClicked()
        }

        requireView().findViewById<AppCompatImageView>(R.id.btnPrevious).setOnClickListener {
            onPreviousClicked()
        }

        requireView().findViewById<AppBarLayout>(R.id.headerView)
            .findViewById<AppCompatImageView>(R.id.iv_back).setOnClickListener {
                requireActivity().onBackPressed()
            }

        requireView().findViewById<AppCompatImageView>(R.id.ivHistory).setOnClickListener {
            onHistoryClicked()
        }

        requireView().findViewById<AppCompatImageView>(R.id.iv_back).setOnClickListener {
            requireActivity().onBackPressed()
        }
    }

    private fun onHistoryClicked() {
        startFragment(
            requireActivity() as BaseActivity<*>,
            UiR.id.container,
            LiveSessionHistoryFragment()
        )
    }

    private fun onNextClicked() {
        val currentPosition = requireView().findViewById<ViewPager2>(R.id.vpSessions).currentItem
        // Moves forward one page unless the current page is the last. For example, with 4 weeks
        // (itemCount 4), a click on position 3 does nothing, while a click on position 1 scrolls
        // smoothly to position 2. Before any adapter is set, the guard lets the call through.
        if (mSessionAdapter == null || currentPosition != mSessionAdapter!!.itemCount - 1) {
            requireView().findViewById<ViewPager2>(R.id.vpSessions)
                .setCurrentItem(requireView().findViewById<ViewPager2>(R.id.vpSessions).currentItem + 1, true)
        }
    }

    private fun onPreviousClicked() {
        // Moves back one page unless the pager is already on the first page, position 0.
        if (requireView().findViewById<ViewPager2>(R.id.vpSessions).currentItem != 0) {
            requireView().findViewById<ViewPager2>(R.id.vpSessions)
                .setCurrentItem(requireView().findViewById<ViewPager2>(R.id.vpSessions).currentItem - 1, true)
        }
    }

    /**
     * Builds a fresh adapter from the loaded weeks, replaces the pager's adapter with it, and
     * keeps the week title in step with whichever page is selected.
     */
    override fun onWeeksLoaded(sessions: List<BookSessionWeekCell>) {
        mSessionAdapter = BookSessionPagerAdapter(
            sessions,
            this
        )
        // Keeps one page on each side of the visible page created, so the neighbouring weeks are
        // ready when the user swipes.
        requireView().findViewById<ViewPager2>(R.id.vpSessions).offscreenPageLimit = 1
        requireView().findViewById<ViewPager2>(R.id.vpSessions).adapter = mSessionAdapter
        requireView().findViewById<ViewPager2>(R.id.vpSessions).registerOnPageChangeCallback(object :
            ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                // The title is looked up by page index, so it follows both swipes and the next and
                // previous buttons.
                requireView().findViewById<AppCompatTextView>(R.id.weekTitle).text =
                    viewModel.getWeekTitleString(position)
            }
        })
    }

    /**
     * Used for the reschedule flow. On success, the title and text switch to the booking
     * confirmation and the button finishes the activity. On failure, the message passed in is
     * shown and the button only dismisses the dialog.
     */
    private fun showRescheduleDialog(message: String, isSuccess: Boolean = false) {
        DialogPopup
            .setTitle(getString(if (isSuccess) UiR.string.callBooked else UiR.string.alert))
            .setMessage(if (isSuccess) getBookingSuccessDialogMessage() else message)
            .isCancellable()
            .setPositiveButtonText(getString(if (isSuccess) UiR.string.go_home else UiR.string.okay)) {
                if (isSuccess) {
                    (requireActivity() as BaseActivity<*>).finish()
                }
            }
            .show(childFragmentManager)
    }

    /**
     * Used for a new booking. On success, the confirmation text replaces the message and "done"
     * finishes the activity. On failure, the title is always the alert string and the button keeps
     * the "okay" text; the status code only changes what the button does.
     */
    private fun showDialog(message: String, isSuccess: Boolean, statusCode: Int) {
        val title: String
        var button = getString(UiR.string.okay)
        var mainMessage = message
        var listener: (() -> Unit) = {}
        if (isSuccess) {
            title = getString(UiR.string.callBooked)
            button = getString(UiR.string.done)
            mainMessage = getBookingSuccessDialogMessage()
            listener = { (requireActivity() as BaseActivity<*>).finish() }
        } else {
            when (statusCode) {
                3001 -> {
                    title = getString(UiR.string.alert)
                }

                3002 -> {
                    title = getString(UiR.string.alert)
                }

                3003 -> {
                    // Reload the week's slots once the dialog is dismissed
                    listener = { viewModel.getWeeklySessionData() }
                    title = getString(UiR.string.alert)
                }

                else -> {
                    title = getString(UiR.string.alert)
                }
            }
        }
        DialogPopup
            .setTitle(title)
            .setMessage(mainMessage)
            .isCancellable()
            .setPositiveButtonText(button, listener)
            .show(childFragmentManager)
    }

    /**
     * Starts from the current time and switches to the selected session's date when one is set.
     * The duration prefers the user's vid_call duration and otherwise uses the session's duration
     * as text. The first format argument is an empty string. The last two arguments give the day
     * and the 12-hour time.
     */
    private fun getBookingSuccessDialogMessage(): String {
        val calendar = Calendar.getInstance()
        viewModel.mSelectedSession?.let {
            calendar.time = it.date.time
        }
        return getString(
            R.string.live_session_booking_confirmation,
            "",
            UserRepository.currentUser?.user?.vid_call?.duration ?: viewModel.mSelectedSession?.duration.toString(),
            DateHelper.format("EEE, dd MMM yyyy", calendar.time),
            DateHelper.format("hh:mm a", calendar.time)
        )
    }

    /**
     * The same argument key checked in checkBookingType picks between the reschedule dialog and
     * the new-booking dialog.
     */
    override fun showMessage(message: String, isSuccess: Boolean, statusCode: Int) {
        if (arguments?.containsKey("cancellation_booking_time") == true) {
            showRescheduleDialog(message, isSuccess)
        } else {
            showDialog(message, isSuccess, statusCode)
        }
    }

    /**
     * Hides the info line when the current user has no vid_call data. Otherwise it fills the pack
     * template and makes the count and frequency bold.
     */
    private fun updateBookingCountInfo() {
        val callInfo = UserRepository.currentUser?.user?.vid_call
        if (callInfo != null) {
            val callCount = callInfo.num_sessions ?: 0

            // A count above 1 picks the plural word: num_sessions 4 gives "4 " plus the plural
            // string. A count of 1, 0 or null gives the singular string.
            val callCountString = callCount.toString() + " " + resources.getString(
                if (callCount > 1) UiR.string.callsTitle else UiR.string.callTitle
            )

            val string =
                getString(UiR.string.callPackFrequencyInfo, callCountString, callInfo.frequency ?: "")
            val text: CharSequence = string
            val wordToSpan: Spannable = SpannableString(text)
            // indexOf finds the first occurrence of each part. It returns -1 when the filled
            // template does not contain that part, and the matching span is then skipped.
            val startIndexOfCallCountString: Int = text.indexOf(callCountString)
            // When frequency is null, searching for "" returns 0, so a zero-length span is set at
            // the start.
            val startIndexOfCallFrequency: Int = text.indexOf((callInfo.frequency ?: ""))
            // The span covers the half-open range from the start index up to start plus length,
            // which is exactly the matched substring.
            if (startIndexOfCallCountString != -1) wordToSpan.setSpan(
                StyleSpan(Typeface.BOLD),
                startIndexOfCallCountString,
                startIndexOfCallCountString + callCountString.length,
                Spanned.SPAN_INCLUSIVE_INCLUSIVE
            )
            if (startIndexOfCallFrequency != -1) wordToSpan.setSpan(
                StyleSpan(Typeface.BOLD),
                startIndexOfCallFrequency,
                startIndexOfCallFrequency + (callInfo.frequency ?: "").length,
                Spanned.SPAN_INCLUSIVE_INCLUSIVE
            )

            requireView().findViewById<AppCompatTextView>(R.id.tvSessionInfo).text = wordToSpan

        } else {
            requireView().findViewById<AppCompatTextView>(R.id.tvSessionInfo).visibility = View.GONE
        }
    }

    companion object {
        /**
         * Calling this with no booking leaves the bundle empty, so the fragment runs the normal
         * new-booking flow.
         */
        fun newInstance(cancellationBooking: BookingWrap? = null): BookSessionFragment {
            return BookSessionFragment().apply {
                val bundle = Bundle()
                cancellationBooking?.let {
                    bundle.putSerializable("cancellation_booking_time", it)
                }
                arguments = bundle
            }
        }
    }

    override fun getLayoutRes(): Int {
        return R.layout.fragment_book_session
    }
}
