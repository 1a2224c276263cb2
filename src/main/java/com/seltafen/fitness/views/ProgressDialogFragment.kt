/*
 * A transparent, non-cancellable progress dialog that runs one data lookup, picked by which key
 * its arguments Bundle holds, then passes the result to a success or error callback and closes
 * itself. getInstance sets the arguments and both callbacks before the fragment is shown.
 * onViewCreated styles the dialog and then hands off to setupViewModelObservers, which starts one
 * observer method. Each observer asks ProgressDialogViewModel for data, watches what comes back,
 * and calls a callback followed by dismiss.
 */
package com.seltafen.fitness.views

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import com.seltafen.fitness.R
import com.seltafen.fitness.support.common.EventObserver
import com.seltafen.fitness.support.model.DataState
import com.seltafen.fitness.vms.ProgressDialogViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * T is whatever the caller expects for the chosen key; each observer casts its result to T, so the
 * caller must pick T to match the key it passes.
 */
class ProgressDialogFragment<T> :
    DialogFragment() {

    /**
     * The Koin delegate resolves a ProgressDialogViewModel scoped to this fragment.
     */
    private val viewModel by viewModel<ProgressDialogViewModel>()

    // This will be used for success action call
    private lateinit var onSuccess: (T) -> Unit
    /**
     * Both callbacks live only in memory, set by getInstance; they are not stored in the arguments
     * Bundle.
     */
    private lateinit var onError: (Exception) -> Unit

    companion object {
        val TAG: String = ProgressDialogFragment::class.java.name
        /**
         * Only the presence of these keys matters when choosing the lookup;
         * KEY_PRE_PAY_PAYMENT_CHECK_PRICING_ID is read only alongside the plan id key.
         */
        const val KEY_CHECK_IN_DOC_ID = "check_in_doc_id"
        const val KEY_PACK_DOC_PATH = "pack_path"
        const val KEY_ADD_CHECK_IN = "add_check_in"
        const val KEY_LIVE_SESSION_LATEST_BOOKING = "latest_live_session"
        const val KEY_PRE_PAY_PAYMENT_CHECK_PLAN_ID = "prepay_check_plan"
        const val KEY_PRE_PAY_PAYMENT_CHECK_PRICING_ID = "prepay_check_pricing"

        fun <T> getInstance(
            argsData: Bundle,
            actionSuccess: (T) -> Unit,
            actionError: (Exception) -> Unit
        ): ProgressDialogFragment<T> {
            // Setting the lateinit callbacks here is what lets onViewCreated pass its
            // initialization check.
            return ProgressDialogFragment<T>().apply {
                arguments = argsData
                onSuccess = actionSuccess
                onError = actionError
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.layout_progress, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The dialog already exists by onViewCreated, so this styling takes effect before any
        // lookup starts.
        setDialog()
        // A fragment rebuilt by the system has no callbacks, so it closes without running a lookup.
        if (!::onSuccess.isInitialized || !::onError.isInitialized) {
            dismiss()
            return
        }
        setupViewModelObservers()
    }

    private fun setupViewModelObservers() {
        arguments?.apply {
              // The first matching key wins, in this order. If no key matches, nothing is
              // observed, and the dialog cannot be cancelled by the user.
              when {
                  containsKey(KEY_CHECK_IN_DOC_ID) -> {
                    observeCheckInDoc()
                  }
                  containsKey(KEY_PACK_DOC_PATH) -> {
                      observePackDoc()
                  }
                  containsKey(KEY_ADD_CHECK_IN) -> {
                      observeAddCheckIn()
                  }
                  containsKey(KEY_LIVE_SESSION_LATEST_BOOKING) -> {
                      observeLatestLiveSessionBooking()
                  }
                  containsKey(KEY_PRE_PAY_PAYMENT_CHECK_PLAN_ID) -> {
                      observePlanPrePayCheckResponse()
                  }
            }
        }
    }

    private fun observePlanPrePayCheckResponse() {
        arguments?.apply {
            val planId = getString(KEY_PRE_PAY_PAYMENT_CHECK_PLAN_ID)
            val pricingId = getString(KEY_PRE_PAY_PAYMENT_CHECK_PRICING_ID)
            // A missing plan or pricing id is sent as an empty string rather than null.
            viewModel.getUserIdTokenForPrePay(planId.orEmpty(), pricingId.orEmpty())
        }
        // This observer is tied to viewLifecycleOwner, while the other lookups observe with the
        // fragment itself.
        viewModel.prePayResponse.observe(viewLifecycleOwner, EventObserver {
            if(it is DataState.Failure) {
                onError(Exception(getString(R.string.txt_error_oops_went_wrong)))
            } else if(it is DataState.Success) {
                onSuccess(it.data as T)
            }
            // Dismiss runs for every delivered state, including any that is neither Failure nor
            // Success.
            dismiss()
        })
    }

    private fun observeAddCheckIn() {
        arguments?.apply {
            getBoolean(KEY_ADD_CHECK_IN)
            // The coroutine runs on Main because LiveData.observe must be called on the main
            // thread.
            lifecycleScope.launch(Dispatchers.Main) {
                viewModel.isCheckInHeaderCardClickable().observe(this@ProgressDialogFragment) {
                    onSuccess(it as T)
                    dismiss()
                }
            }
        }
    }

    private fun observePackDoc() {
        arguments?.apply {
            this.getString(KEY_PACK_DOC_PATH)?.apply {
                lifecycleScope.launch(Dispatchers.Main) {
                    // this@apply is the pack path string. A null result means there is nothing to
                    // observe, so the error path runs at once.
                    val dataPack = viewModel.getActivePackWrap(this@apply)
                    if(dataPack == null) {
                        onError(Exception(getString(R.string.txt_error_oops_went_wrong)))
                        dismiss()
                    } else {
                        dataPack.observe(this@ProgressDialogFragment) {
                            onSuccess(it as T)
                            dismiss()
                        }
                    }
                }
            }
        }
    }

    private fun observeCheckInDoc() {
        arguments?.apply {
            this.getString(KEY_CHECK_IN_DOC_ID)?.apply {
                lifecycleScope.launch(Dispatchers.Main) {
                    // this@apply here is the check-in document id.
                    viewModel.getCheckInWrapById(this@apply).observe(this@ProgressDialogFragment) { resourceCheckInWrap ->
                        if (resourceCheckInWrap.isSuccessful()) {
                            val checkInWrap = resourceCheckInWrap.data()
                            // A successful response with no data is still reported as an error.
                            if(checkInWrap == null) {
                                onError(Exception(getString(R.string.txt_error_oops_went_wrong)))
                                dismiss()
                            } else {
                                onSuccess(checkInWrap as T)
                                dismiss()
                            }
                        } else {
                            onError(Exception(getString(R.string.txt_error_oops_went_wrong)))
                            dismiss()
                        }
                    }
                }
            }
        }
    }

    private fun observeLatestLiveSessionBooking() {
        arguments?.apply {
            getBoolean(KEY_LIVE_SESSION_LATEST_BOOKING)
            lifecycleScope.launch(Dispatchers.Main) {
                // Both a null LiveData and a null emitted value are reported as errors.
                val booking = viewModel.getLatestUpcomingBooking()
                if(booking == null) {
                    onError(Exception(getString(R.string.txt_error_oops_went_wrong)))
                    dismiss()
                } else {
                    booking.observe(this@ProgressDialogFragment) {
                        if(it == null) {
                            onError(Exception(getString(R.string.txt_error_oops_went_wrong)))
                            dismiss()
                        } else {
                            onSuccess(it as T)
                            dismiss()
                        }
                    }
                }
            }
        }
    }

    private fun setDialog() {
        dialog?.apply {
            window?.apply {
                // The transparent window lets only the inflated progress layout show.
                this.setBackgroundDrawableResource(android.R.color.transparent)
            }
            // With back and outside taps disabled, only the dismiss calls in the observers close
            // the dialog.
            this.setCancelable(false)
            this.setCanceledOnTouchOutside(false)
        }
    }


}
