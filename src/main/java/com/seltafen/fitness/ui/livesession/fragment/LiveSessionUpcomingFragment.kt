/*
 * Shows one upcoming live video booking and moves its screen through five states by comparing the
 * current time with the booking time shifted by trainer and app config offsets. viewInitialization
 * reads the arguments, wires the back button and may open the video call at once;
 * onBookingResponse stores the booking and runs checkBookingStatus, which picks a
 * LocalBookingState that updateBookingView routes to a show method. Each timed show method
 * replaces the shared Timer with one ticking every second; once that state's boundary has passed,
 * the tick reruns checkBookingStatus on the UI thread with the stored booking, so the screen
 * advances one state at a time. Cancelling and rescheduling go through the view model and fragment
 * navigation, and cancel outcomes come back through onBookingCancelled and onError.
 */
package com.seltafen.fitness.ui.livesession.fragment

import android.content.Intent
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.RelativeSizeSpan
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import com.seltafen.fitness.R
import com.seltafen.fitness.modules.home.view.AbstractLiveSessionUpcomingFragment
import com.seltafen.fitness.support.extension.CalendarExtension.addField
import com.seltafen.fitness.support.helper.DateHelper
import com.seltafen.fitness.support.helper.KeyboardUtil
import com.seltafen.fitness.support.utils.Visibility
import com.seltafen.fitness.ui.core.BaseActivity
import com.seltafen.fitness.ui.livesession.VideoCallActivity
import com.seltafen.fitness.ui.popup.DialogPopup
import com.seltafen.repository.components.BookingWrap
import com.seltafen.repository.core.ConfigRepository
import com.seltafen.repository.core.TrainerRepository
import com.seltafen.repository.core.UserRepository
import com.seltafen.repository.data.LocalBookingState
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import kotlinx.android.synthetic.main.fragment_live_session_upcoming.view.*
import java.util.Calendar
import java.util.Locale
import java.util.Timer
import kotlin.concurrent.timerTask
import com.seltafen.fitness.ui.R as UiR

class LiveSessionUpcomingFragment : AbstractLiveSessionUpcomingFragment() {

    companion object{

        /**
         * The keys booking_id and can_join must match those read in readArgument and
         * checkIfCanJoinSessionDirectly; canJoinSessionDirectly defaults to false, so the fragment
         * normally just shows the booking.
         */
        fun newInstance(bookingId: String?, canJoinSessionDirectly: Boolean = false): LiveSessionUpcomingFragment {
            val fragment = LiveSessionUpcomingFragment()
            fragment.arguments = Bundle().apply {
                putString("booking_id", bookingId)
                putBoolean("can_join", canJoinSessionDirectly)
            }
            return fragment
        }
    }

    /**
     * One timer is shared by all states: each timed show method cancels the previous one before
     * creating its own, showCompletedBooking cancels without replacing it, and onDestroyView
     * cancels it.
     */
    var timer: Timer? = null
    /**
     * Latest booking from onBookingResponse, null until then; timer ticks reevaluate this field
     * rather than the data they captured, and onBookingCancelled builds its dialog text from it.
     */
    var booking: BookingWrap? = null

    /**
     * readArgument must run before checkIfCanJoinSessionDirectly, because the latter reads the
     * booking id it stores on the view model.
     */
    override fun viewInitialization(view: View) {
        super.viewInitialization(view)
        KeyboardUtil.alwaysHideKeyboard(activity)
        readArgument()
        setupListeners()
        checkIfCanJoinSessionDirectly()
    }

    /**
     * Stops further ticks once the view is gone; ticks also check view for null, since one may
     * already be queued on the UI thread.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        timer?.cancel()
    }

    private fun readArgument() {
        viewModel.bookingId = arguments?.getString("booking_id")
    }

    private fun checkIfCanJoinSessionDirectly() {
        // A missing arguments bundle or a missing key both count as false.
        val canJoin = arguments?.getBoolean("can_join") ?: false
        if (!canJoin) {
            return
        }

        val bookingId = viewModel.bookingId
        if (bookingId != null) {
            joinSession(bookingId)
        }
    }

    override fun getLayoutRes() = R.layout.fragment_live_session_upcoming

    private fun setupListeners() {
        view!!.findViewById<AppCompatImageView>(R.id.iv_back).setOnClickListener {
            requireActivity().onBackPressed()
        }
    }

    /**
     * Example with the defaults cancelBy 15, joinThreshold 5 and endBuffer 10, for a 30 minute
     * booking at 10:00: before 9:45 it is CANCELLABLE, 9:45 to 9:55 NON_CANCELLABLE, 9:55 to 10:00
     * STARTING, 10:00 to 10:40 STARTED, and after 10:40 COMPLETED.
     */
    fun checkBookingStatus(data: BookingWrap) {
        val cancelBy = TrainerRepository.trainer?.trainer?.videoSchedulingConf?.cancel_by ?: 15
        val joinThreshold = ConfigRepository.appConfig?.videoInfo?.join_threshold ?: 5
        val endBuffer = ConfigRepository.appConfig?.videoInfo?.end_buffer ?: 10

        val startTime = Calendar.getInstance().apply { time = data.booking.time?.toDate() }
        val nonCancellableTime = Calendar.getInstance().apply {
            time = data.booking.time?.toDate()
            addField(
                Calendar.MINUTE, -cancelBy
            )
        }

        val startingTime = Calendar.getInstance().apply {
            time = data.booking.time?.toDate()
            addField(Calendar.MINUTE, -joinThreshold)
        }
        val endTime = Calendar.getInstance().apply {
            time = data.booking.time?.toDate()
            addField(Calendar.MINUTE, (data.booking.duration ?: 0) + endBuffer)
        }
        val currentTime = Calendar.getInstance()
        // Boundaries are tested from latest to earliest, so the first match is the furthest state
        // reached; after is strict, so at exactly a boundary the earlier state still holds.
        val bookingStatus = when {
            currentTime.after(endTime) -> {
                LocalBookingState.COMPLETED
            }
            currentTime.after(startTime) -> {
                LocalBookingState.STARTED
            }
            currentTime.after(startingTime) -> {
                LocalBookingState.STARTING
            }
            currentTime.after(nonCancellableTime) -> {
                LocalBookingState.NON_CANCELLABLE
            }
            else -> {
                LocalBookingState.CANCELLABLE
            }
        }

        updateBookingView(bookingStatus, data)
    }

    /**
     * Refills the date header and rebinds the history listener on every call, so it is correct
     * however often the timers call back.
     */
    private fun updateBookingView(bookingStatus: LocalBookingState, data: BookingWrap) {
        val calendar = Calendar.getInstance().apply { time = data.booking.time?.toDate() }

        view!!.tvMonth.text =
            calendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault())
        view!!.tvDate.text = calendar[Calendar.DATE].toString()
        view!!.tvDay.text =
            calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault())
        view!!.tvSessionTime.text = getSessionTime(data)
        view!!.tvSessionDuration.text = getDurationString(data)

        view!!.ivHistory.setOnClickListener { onHistoryClicked() }

        when (bookingStatus) {
            LocalBookingState.CANCELLABLE -> {
                showCancellableBooking(data)
            }
            LocalBookingState.NON_CANCELLABLE -> {
                showNonCancellableBooking(data)
            }
            LocalBookingState.STARTING -> {
                showStartingBooking(data)
            }
            LocalBookingState.STARTED -> {
                showStartedBooking(data)
            }
            LocalBookingState.COMPLETED -> {
                showCompletedBooking(data)
            }
        }

    }

    /**
     * Shrinks the last two characters of the formatted time to 80% size; with the hh:mm aaa
     * pattern those are the AM/PM marker, as in 09:30 PM.
     */
    private fun getSessionTime(data: BookingWrap): CharSequence {
        val timeString = SpannableString(
            DateHelper.parseDate(data.booking.time?.toDate(), "hh:mm aaa")
        )

        timeString.setSpan(
            RelativeSizeSpan(0.8f),
            timeString.length - 2,
            timeString.length,
            Spannable.SPAN_INCLUSIVE_INCLUSIVE
        )

        return timeString
    }

    /**
     * Produces the duration number, a space and the mins string drawn at 80% size, for example 30
     * mins.
     */
    private fun getDurationString(data: BookingWrap): CharSequence {
        val timeString = SpannableString(getString(R.string.mins))
        timeString.setSpan(
            RelativeSizeSpan(0.8f), 0, timeString.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE
        )

        return TextUtils.concat(data.booking.duration.toString(), " ", timeString)
    }

    /**
     * STARTING shows the join layout; with a delay of 0 the first tick runs at once, and once the
     * start time has passed the reevaluation moves the screen to STARTED.
     */
    private fun showStartingBooking(data: BookingWrap) {
        Visibility(true, view!!.layoutJoinSession)
        Visibility(false, view!!.layoutActions, view!!.layoutNoActions)

        val calendar = Calendar.getInstance().apply { time = data.booking.time?.toDate() }
        timer?.cancel()
        timer = Timer()
        // Re-evaluates the booking state once the session start time has passed
        timer!!.scheduleAtFixedRate(timerTask {
            if (Calendar.getInstance().after(calendar)) {
                activity?.runOnUiThread {
                    // A tick can arrive after the view is destroyed, so the view check guards the
                    // view!! calls inside checkBookingStatus.
                    if (view != null) booking?.let { checkBookingStatus(it) }
                }
            }
        }, 0, 1000)

        view!!.btnJoinSession.setOnClickListener {
            joinSession(data.id)
        }
    }

    /**
     * STARTED keeps the join button and changes only the info text; this timer waits for start
     * plus duration plus endBuffer, which is the COMPLETED boundary.
     */
    private fun showStartedBooking(data: BookingWrap) {
        // Completed is the last timed state, so no timer is scheduled after it.
        timer?.cancel()
        Visibility(true, view!!.layoutJoinSession)
        Visibility(false, view!!.layoutActions, view!!.layoutNoActions)
        view!!.tvJoinSessionInfo.text = getString(UiR.string.callHasStarted)
        val calendar = Calendar.getInstance().apply { time = data.booking.time?.toDate() }
        timer = Timer()
        // Re-evaluates the booking state once the session end time has passed
        timer?.scheduleAtFixedRate(timerTask {
            // Read on every tick, so a config change takes effect on the next check.
            val endBuffer = ConfigRepository.appConfig?.videoInfo?.end_buffer ?: 10
            // Cloning keeps calendar at the booking time; calling addField on it directly would
            // push the end time further out on every tick.
            val endTime = (calendar.clone() as Calendar).apply {
                addField(Calendar.MINUTE, (data.booking.duration ?: 0) + endBuffer)
            }
            if (Calendar.getInstance().after(endTime)) {
                activity?.runOnUiThread {
                    if (view != null) booking?.let { checkBookingStatus(it) }
                }
            }
        }, 0, 1000)
        view!!.btnJoinSession.setOnClickListener {
            joinSession(data.id)
        }
    }

    /**
     * COMPLETED is terminal: the timer is cancelled and not replaced, and the join button is
     * hidden while the ended message stays visible.
     */
    private fun showCompletedBooking(data: BookingWrap) {
        timer?.cancel()
        Visibility(true, view!!.layoutJoinSession)
        Visibility(false, view!!.btnJoinSession)
        Visibility(false, view!!.layoutActions, view!!.layoutNoActions)
        view!!.tvJoinSessionInfo.text = getString(UiR.string.callHasEnded)
    }

    /**
     * NON_CANCELLABLE shows the layout without actions and waits until the join window opens,
     * start minus joinThreshold, which leads to STARTING.
     */
    private fun showNonCancellableBooking(data: BookingWrap) {
        Visibility(true, view!!.layoutNoActions)
        Visibility(false, view!!.layoutActions, view!!.layoutJoinSession)
        val calendar = Calendar.getInstance().apply { time = data.booking.time?.toDate() }
        timer?.cancel()
        timer = Timer()
        // Re-evaluates the booking state once the join window opens
        timer?.scheduleAtFixedRate(timerTask {
            val joinThreshold = ConfigRepository.appConfig?.videoInfo?.join_threshold ?: 5
            // Cloned for the same reason as in showStartedBooking, so the threshold is subtracted
            // from the booking time each tick and not accumulated.
            val joinTime = (calendar.clone() as Calendar).apply {
                addField(Calendar.MINUTE, -joinThreshold)
            }
            if (Calendar.getInstance().after(joinTime)) {
                activity?.runOnUiThread {
                    if (view != null) booking?.let { checkBookingStatus(it) }
                }
            }
        }, 0, 1000)
    }

    /**
     * CANCELLABLE offers cancel and reschedule, and its timer waits for the cancellation deadline
     * that leads to NON_CANCELLABLE.
     */
    private fun showCancellableBooking(data: BookingWrap) {
        Visibility(true, view!!.layoutActions)
        Visibility(
            false,
            view!!.layoutNoActions,
            view!!.layoutJoinSession
        )

        view!!.btnCancel.setOnClickListener { cancelBooking(data) }
        view!!.btnReschedule.setOnClickListener { rescheduleBooking(data) }

        // Read once when the state is shown, unlike join_threshold and end_buffer, which the other
        // timers reread on every tick.
        val cancelBy = TrainerRepository.trainer?.trainer?.videoSchedulingConf?.cancel_by ?: 15

        val calendar = Calendar.getInstance().apply { time = data.booking.time?.toDate() }
        timer?.cancel()
        timer = Timer()
        // Re-evaluates the booking state once the cancellation window closes
        timer?.scheduleAtFixedRate(
            timerTask {
                val cancelLimit = (calendar.clone() as Calendar).apply {
                    addField(Calendar.MINUTE, -cancelBy)
                }
                if (Calendar.getInstance().after(cancelLimit)) {
                    activity?.runOnUiThread {
                        if (view != null) booking?.let { checkBookingStatus(it) }
                    }
                }
            },
            0,
            1000
        )
    }

    /**
     * Asks for confirmation only when online; after yes it sets the cancelling flag, fetches a
     * Firebase ID token without forcing a refresh, and hands it to the view model's cancelSession.
     */
    private fun cancelBooking(data: BookingWrap) {
        if (viewModel.isConnected()) {
            val dialogPopup = DialogPopup.setTitle(getString(UiR.string.cancelBookingTitle))
                .setMessage(
                    getString(UiR.string.cancelBookingDescription)
                ).isCancellable().setPositiveButtonText(getString(UiR.string.yes)) {

                    setCancellingBooking(true)
                    val user = FirebaseAuth.getInstance().currentUser
                    // The trailing elvis catches a signed-out user, because addOnFailureListener
                    // returns a non-null task; a null token and a failed task are handled inside
                    // the listeners, so every failure path ends in onCancelTokenFailed.
                    user?.getIdToken(false)?.addOnSuccessListener {
                        it.token?.let { token ->
                            getBookViewModel().cancelSession(token, data)
                        } ?: onCancelTokenFailed(null)
                    }?.addOnFailureListener {
                        onCancelTokenFailed(it.localizedMessage)
                    } ?: onCancelTokenFailed(null)

                }.setNegativeButtonText(getString(UiR.string.no))
            dialogPopup.show(childFragmentManager)
        } else {
            onError(getString(R.string.noInternetTitle))
        }
    }

    /**
     * Clears the cancelling flag set before the token request, and falls back to the generic alert
     * text when no message is given.
     */
    private fun onCancelTokenFailed(message: String?) {
        setCancellingBooking(false)
        onError(message ?: getString(UiR.string.alert))
    }

    /**
     * Offline, this shows a toast instead of navigating; online, it pushes BookSessionFragment for
     * this booking into the activity container.
     */
    private fun rescheduleBooking(data: BookingWrap) {
        if (viewModel.isConnected()) {
            val calendar = Calendar.getInstance().apply {
                time = data.booking.time?.toDate()
            }
            startFragment(
                requireActivity() as BaseActivity<*>,
                UiR.id.container, BookSessionFragment.newInstance(data), true, false
            )
        } else {
            onError(getString(R.string.noInternetTitle))
        }
    }

    /**
     * The booking id is passed under the key_meeting_date extra; offline, the user gets a
     * non-cancellable dialog here rather than a toast.
     */
    private fun joinSession(sessionId: String) {
        if (viewModel.isConnected()) {
            val intent = Intent(requireContext(), VideoCallActivity::class.java)
            intent.putExtra("key_meeting_date", sessionId)
            startActivity(intent)
        } else {
            showDialog(getString(UiR.string.callCouldNotStartMessage))
        }
    }

    private fun onHistoryClicked() {
        startFragment(
            requireActivity() as BaseActivity<*>,
            UiR.id.container, LiveSessionHistoryFragment()
        )
    }

    /**
     * Every error, including the offline checks above, is shown as a long toast.
     */
    override fun onError(errorMessage: String) {
        showLongToast(errorMessage)
    }

    /**
     * The booking is stored before the status check, so ticks from the timer that check schedules
     * can find it in the booking field.
     */
    override fun onBookingResponse(data: BookingWrap) {
        booking = data
        checkBookingStatus(data)
    }

    /**
     * The message uses the user's vid_call duration, falling back to the booking duration, and the
     * booking date and time, or now if the time is null; without a stored booking a generic text
     * is shown instead, and both dialogs close the host activity on OK.
     */
    override fun onBookingCancelled(message: String) {
        val bookingCancelDialog = getString(
            R.string.live_session_booking_cancel_dialog_booking_title,
            UserRepository.currentUser?.user?.vid_call?.duration
                ?: booking?.booking?.duration.toString(),
            DateHelper.format("EEE, dd MMM yyyy", (booking?.booking?.time?.toDate()
                ?: Timestamp.now().toDate())),
            DateHelper.format("hh:mm a", (booking?.booking?.time?.toDate()
                ?: Timestamp.now().toDate()))
        )
        val dialogPopUp = booking?.let {
            DialogPopup.setTitle(getString(UiR.string.alert)).setMessage(bookingCancelDialog)
                .isCancellable(false).setPositiveButtonText(getString(UiR.string.okay)) {
                    requireActivity().finish()
                }
        } ?: run {
            DialogPopup.setTitle(getString(UiR.string.alert))
                .setMessage(getString(R.string.live_session_booking_cancel))
                .isCancellable(false).setPositiveButtonText(getString(UiR.string.okay)) {
                    requireActivity().finish()
                }
        }
        dialogPopUp.show(childFragmentManager)
    }

    /**
     * A non-cancellable alert whose positive button runs no extra action.
     */
    private fun showDialog(message: String) {
        val dialogPopup = DialogPopup.setTitle(getString(UiR.string.alert))
            .setMessage(message)
            .isCancellable(false)
            .setPositiveButtonText(
                getString(UiR.string.okay)
            ) { }
        dialogPopup.show(childFragmentManager)
    }
}
