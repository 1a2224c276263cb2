/*
 * Shows a bottom sheet where the user confirms a meal plan's start date and adds the plan to the
 * schedule. The date lives in the shared view model's mPickedDate as a yyyyMMdd string, which this
 * sheet reads, normalizes and writes back when its view is built. The date row, add button and
 * close icon each dismiss the sheet after opening the picker, enqueuing the schedule or clearing
 * the date.
 */
package com.seltafen.fitness.explore.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.DialogFragment
import com.seltafen.fitness.R
import com.seltafen.fitness.explore.viewmodel.MealPlanDetailViewModel
import com.seltafen.fitness.support.extension.setSafeOnClickListener
import com.seltafen.fitness.support.helper.DateHelper
import com.seltafen.repository.util.ConfigUtils
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

class MealPlanDateDialogFragment : BottomSheetDialogFragment() {
    /**
     * Scoped to the host rather than to this sheet, so mPickedDate outlives each dismissal.
     */
    val viewModel by sharedViewModel<MealPlanDetailViewModel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomBottomSheetDialogTheme)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_schedule_date, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        isCancelable = true

        requireView().findViewById<AppCompatTextView>(R.id.tvTitle).text =
            getString(R.string.selectStartDate)
        requireView().findViewById<AppCompatTextView>(R.id.tvInfo).text =
            getString(R.string.addMealPlanMessage)
        requireView().findViewById<AppCompatButton>(R.id.btnPurchase).text =
            getString(R.string.addToSchedule)

        configTodayStart()
        requireView().findViewById<AppCompatTextView>(R.id.tvStart)
            .setTextColor(ConfigUtils.getMealColor())
        requireView().findViewById<AppCompatButton>(R.id.btnPurchase).setSafeOnClickListener {
            // Sends the yyyyMMdd value that configTodayStart already normalized, not the display
            // text.
            viewModel.enqueueScheduleMealPlan(startDate = viewModel.mPickedDate)
            dismissAllowingStateLoss()

        }
        requireView().findViewById<AppCompatImageView>(R.id.ivClose).setSafeOnClickListener {
            // Clearing the date makes the next configTodayStart fall back to today instead of the
            // abandoned choice.
            viewModel.mPickedDate = ""
            dismissAllowingStateLoss()
        }
    }

    private fun configTodayStart() {
        // An empty stored date, or one that fails to parse as yyyyMMdd, becomes today; otherwise
        // the stored value is converted to the dd MMM yyyy display form.
        val date =
            if (viewModel.mPickedDate.isEmpty()) DateHelper.getCurrentDate("dd MMM yyyy")
            else DateHelper.formatDate("yyyyMMdd", "dd MMM yyyy", viewModel.mPickedDate)
                ?: DateHelper.getCurrentDate(
                    "dd MMM yyyy"
                )

        // Converts the display string back to yyyyMMdd so the view model holds the format the add
        // button sends; a failed parse stores an empty string.
        viewModel.mPickedDate = DateHelper.formatDate("dd MMM yyyy", "yyyyMMdd", date) ?: ""
        requireView().findViewById<AppCompatTextView>(R.id.tvDate).text = date
        requireView().findViewById<AppCompatTextView>(R.id.tvDate)
            .setCompoundDrawablesWithIntrinsicBounds(
                0,
                0,
                R.drawable.ic_edit_pencil_white,
                0
            )
        requireView().findViewById<AppCompatTextView>(R.id.tvStart).text = getString(
            R.string.select_start_date
        )
        // The sheet closes as the picker is requested, so the two are not shown together.
        requireView().findViewById<AppCompatTextView>(R.id.tvDate).setSafeOnClickListener {
            viewModel.openDatePicker()
            dismissAllowingStateLoss()
        }
    }

}
