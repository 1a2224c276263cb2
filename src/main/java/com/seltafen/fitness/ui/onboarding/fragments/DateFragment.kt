/*
 * Shows one onboarding date question and lets the user change it with the platform date picker. On
 * view setup it loads the step's data model by the index in its arguments. It seeds a shared
 * Calendar from the stored value or a default, then renders that date. The picker callback writes
 * back into the same Calendar and refreshes the label. saveDataToFirestore formats the chosen date
 * as yyyyMMdd, stores it through the view model and then tells the host activity to move on; the
 * host must implement OnDataSelected and OnDataUpdated, since both are cast from the activity.
 */
package com.seltafen.fitness.ui.onboarding.fragments

import android.app.DatePickerDialog
import android.os.Bundle
import android.view.View
import android.widget.DatePicker
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import com.seltafen.fitness.R
import com.seltafen.fitness.modules.profile.onboarding.interfaces.OnDataSelected
import com.seltafen.fitness.modules.profile.onboarding.interfaces.OnDataUpdated
import com.seltafen.fitness.modules.profile.onboarding.view.stepAbstractfragments.AbstractDateFragment
import com.seltafen.fitness.modules.profile.onboarding.viewmodel.OnBoardingViewModel
import com.seltafen.fitness.support.extension.setSafeOnClickListener
import com.seltafen.fitness.support.helper.DateHelper
import com.seltafen.fitness.support.helper.KeyboardUtil
import com.seltafen.repository.data.QuestionType
import com.seltafen.repository.data.SUBTYPES
import java.util.Calendar
import java.util.Date
import java.util.Locale

class DateFragment : AbstractDateFragment() {

    /**
     * Set in viewInitialization from the step index and read by the picker and by saving, so those
     * run only after view setup.
     */
    lateinit var dateData: OnBoardingViewModel.OnBoardingDataModel
    /**
     * Snapshot of calender taken by setTimeView; both format methods read it, so setTimeView must
     * have run before any save.
     */
    private lateinit var selectedTime: Date
    private var currentFragmentIndex: Int? = 0
    /**
     * Reused list sent to the view model; it is cleared on each save so it holds exactly one
     * formatted date.
     */
    private val value = arrayListOf<String>()
    /**
     * Working date shared by the initial load, the picker callback and setTimeView.
     */
    private var calender: Calendar = Calendar.getInstance()


    override fun getLayoutRes(): Int {
        return R.layout.fragment_date
    }

    override fun viewInitialization(view: View) {
        super.viewInitialization(view)
        currentFragmentIndex = arguments?.getInt("currentFragmentIndex", 0)
        currentFragmentIndex?.let {
            dateData = getData(it)
        }
        val title = requireView().findViewById<AppCompatTextView>(R.id.tvHeader)
        title.text = dateData.title
        // The stored value is in yyyyMMdd form, so "19950314" puts the calendar on 14 March 1995.
        getDatePerSubType(dateData)?.let {
            calender.time = DateHelper.getDate(it, "yyyyMMdd")
        }
        setTimeView()

        val dateLayout = requireView().findViewById<LinearLayout>(R.id.layout_date);
        dateLayout.setSafeOnClickListener {
            openDateCalender()
        }

        (activity as OnDataSelected).onDataSelected(true)
        finalizeKeyboardState()
    }

    private fun finalizeKeyboardState() {
        var isSkipping = false;
        arguments?.getBoolean("is_skipping", false)?.let {
            isSkipping = it;
        }
        // The skip flag only applies to the first time the view is set up
        arguments?.remove("is_skipping");
        // The keyboard is hidden unless this step was opened with the skip flag set.
        if (!isSkipping) {
            KeyboardUtil.alwaysHideKeyboard(activity)
        }
    }

    /**
     * Chooses the starting date string: the stored value if non-empty, otherwise 1 January 2000
     * for a date of birth or today for any other subtype.
     */
    private fun getDatePerSubType(dateData: OnBoardingViewModel.OnBoardingDataModel): String? {
        return if (dateData.subType == SUBTYPES.DOB.value) {
            if (dateData.value.isNotEmpty()) {
                dateData.value;
            } else {
                // Default date of birth: 1 January 2000
                val cal: Calendar = Calendar.getInstance()
                // Only the date fields are reset, so the time of day stays as now; formatted, this
                // gives "20000101".
                cal.set(Calendar.DAY_OF_MONTH, 1)
                cal.set(Calendar.YEAR, 2000)
                cal.set(Calendar.MONTH, 0)
                DateHelper.parseDate(cal.time, "yyyyMMdd")
            }
        } else {
            if (dateData.value.isNotEmpty()) {
                dateData.value;
            } else {
                DateHelper.parseDate(Calendar.getInstance().time, "yyyyMMdd")
            }
        }
    }

    private fun openDateCalender() {
        context?.let {
            val datePickerDialog =
                DatePickerDialog(
                    it,
                    DatePickerDialog.OnDateSetListener { _: DatePicker?, year: Int, month: Int, day: Int ->
                        calender.set(Calendar.YEAR, year)
                        // The picker's month is zero-based like Calendar.MONTH, so it is copied
                        // across unchanged.
                        calender.set(Calendar.MONTH, month)
                        calender.set(Calendar.DATE, day)
                        setTimeView()
                    },
                    calender.get(Calendar.YEAR),
                    calender.get(Calendar.MONTH),
                    calender.get(Calendar.DATE)
                )
            // Start dates cannot be before now and dates of birth cannot be after now; other
            // questions have no bounds.
            if (dateData.type == QuestionType.START_DATE.value) {
                datePickerDialog.datePicker.minDate = System.currentTimeMillis()
            } else if (dateData.subType != null && dateData.subType == SUBTYPES.DOB.value) {
                datePickerDialog.datePicker.maxDate = System.currentTimeMillis()
            }
            datePickerDialog.show()
        }
    }


    private fun setTimeView() {
        // Calendar.getTime returns a new Date, so later picks do not change selectedTime until
        // this runs again.
        val calenderTime = calender.time
        selectedTime = calenderTime
        val time = requireView().findViewById<AppCompatTextView>(R.id.tv_display_date)
        time.text = formatForDisplay()
    }

    private fun formatForDisplay(): String {
        return DateHelper.format("dd MMM yyyy", selectedTime, Locale.getDefault())
    }

    /**
     * Locale.US keeps the stored digits the same on every device, while the display format uses
     * the device locale for the month name, e.g. "14 Mar 1995".
     */
    private fun formatForFireStore(): String {
        return DateHelper.format("yyyyMMdd", selectedTime, Locale.US)
    }


    fun saveDataToFirestore() {
        value.clear()
        val time = formatForFireStore()
        // START_DATE writes nothing extra and PROFILE also saves the date under its subType, which
        // must be non-null here; other types fall through to the common save below.
        when (dateData.type) {
            QuestionType.START_DATE.value -> {

            }
            QuestionType.PROFILE.value -> {
                viewModel.saveProfileValuesInFirestore(
                    dateData.subType!!,
                    time
                )
            }
        }
        // Every question type stores its date under the step id.
        value.add(time)
        viewModel.saveOnboardingValuesToFirestore(dateData.id, value)

        startNext()
    }

    private fun startNext() {
        (activity as OnDataUpdated).setOnDataUpdated()
    }

    companion object {
        fun newInstance(currentFragmentIndex: Int, isSkipping: Boolean = false): DateFragment {
            val fragment = DateFragment()
            val bundle = Bundle()
            bundle.putInt("currentFragmentIndex", currentFragmentIndex)
            bundle.putBoolean("is_skipping", isSkipping)
            fragment.arguments = bundle
            return fragment
        }
    }
}
