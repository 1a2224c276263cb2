/*
 * Shows a form for adding body measurements, or for editing one existing measurement entry, in a
 * RecyclerView fed by the view model's cell list. The optional measurement key and old graph log
 * are read from the arguments, and they decide the mode. With an old log, the date is locked, the
 * delete icon is shown and the old value is prefilled. onViewCreated runs setupView first because
 * the listeners and observers read the fields it fills. Save and delete go through the view model,
 * and its completion LiveData pops the screen. The body-fat calculator dialog reports back through
 * onCalculated, which writes into the Body_Fat cell.
 */
package com.seltafen.fitness.ui.checkin.view

import android.app.DatePickerDialog
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.seltafen.fitness.R
import com.seltafen.fitness.modules.checkin.view.AbstractAddMeasurementFragment
import com.seltafen.fitness.modules.progress.cell.GraphLogCell
import com.seltafen.fitness.support.extension.localeDouble
import com.seltafen.fitness.support.extension.setSafeOnClickListener
import com.seltafen.fitness.support.helper.DateHelper
import com.seltafen.fitness.support.helper.KeyboardUtil
import com.seltafen.fitness.support.utils.NumberFormatter
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.genericCells.UserInputCell
import com.seltafen.fitness.ui.genericDelegates.FormCellListener
import com.seltafen.fitness.ui.home.HomeActivity
import com.seltafen.fitness.ui.onboarding.fragments.BodyFatCalculatorFragment
import com.seltafen.fitness.ui.progress.adapter.ProgressFormAdapter
import com.seltafen.repository.core.PlanRepository
import com.seltafen.repository.core.UserRepository
import com.seltafen.repository.data.SUBTYPES
import com.seltafen.repository.data.planEndDate
import org.koin.android.ext.android.inject
import java.util.Calendar
import java.util.Date

/**
 * Handles back and save clicks itself, and acts as the FormCellListener for the cells in
 * ProgressFormAdapter.
 */
class AddMeasurementFragment : AbstractAddMeasurementFragment(), View.OnClickListener,
    FormCellListener {
    /**
     * Firestore key of the single measurement being edited; null means the form shows the full
     * measurement list.
     */
    private var mSelectedMeasurementKey: String? = null
    /**
     * Existing log entry being edited; when non-null the date is fixed and the delete icon
     * appears.
     */
    private var mMeasurementOldValue: GraphLogCell? = null
    private var mMeasurementAdapter: ProgressFormAdapter? = null
    /**
     * Injected through Koin; only read for stored hip, waist and neck strings used to prefill the
     * calculator.
     */
    private val preference by inject<SharedPreferences>()

    companion object {
        // Both arguments are optional; a null measurement is stored under "measurement" and reads
        // back as null in setupView.
        fun newInstance(
            measurement: String? = null,
            log: GraphLogCell? = null
        ): AddMeasurementFragment {
            val fragment = AddMeasurementFragment()
            val args = Bundle()
            args.putString("measurement", measurement)
            args.putParcelable("graph_log", log)
            fragment.arguments = args
            return fragment
        }
    }

    override fun getLayoutRes(): Int {
        return R.layout.fragment_add_measurement
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (activity as? HomeActivity)?.hideBottomNavigation()
        setupView()
        setListeners()
        setupViewModelObserver()
        // Requested only after setupView, because the key it passes is read from the arguments
        // there.
        viewModel.getMeasurementCellList(mSelectedMeasurementKey)
    }

    private fun setupView() {
        mSelectedMeasurementKey = arguments?.getString("measurement")
        mMeasurementOldValue = arguments?.getParcelable("graph_log")
        val layoutParams =
            requireView().findViewById<RecyclerView>(R.id.rv_measurements).layoutParams as ConstraintLayout.LayoutParams
        // The list gets the dimen_30 top margin for the full form and dimen_0 when a single
        // measurement is shown.
        if (mSelectedMeasurementKey == null) {
            layoutParams.topMargin =
                requireContext().resources.getDimensionPixelOffset(R.dimen.dimen_30)
        } else {
            layoutParams.topMargin =
                requireContext().resources.getDimensionPixelOffset(R.dimen.dimen_0)
        }
        requireView().findViewById<View>(R.id.layout_header)
            .findViewById<AppCompatImageView>(R.id.iv_back).visibility = View.VISIBLE
        requireView().findViewById<View>(R.id.layout_header)
            .findViewById<AppCompatTextView>(R.id.tv_title).visibility =
            View.VISIBLE
        // Edit mode shows the delete icon and greys out the date text.
        if (mMeasurementOldValue != null) {
            requireView().findViewById<View>(R.id.layout_header)
                .findViewById<AppCompatImageView>(R.id.iv_end).visibility = View.VISIBLE
            requireView().findViewById<View>(R.id.layout_date)
                .findViewById<AppCompatEditText>(R.id.tvKeyValue)
                .setTextColor(resources.getColor(R.color.text_disable_color))
        }
        // The delete icon is set in every mode, but only edit mode makes it visible above.
        requireView().findViewById<View>(R.id.layout_header)
            .findViewById<AppCompatImageView>(R.id.iv_end)
            .setImageResource(R.drawable.ic_delete)
        requireView().findViewById<View>(R.id.layout_header)
            .findViewById<AppCompatTextView>(R.id.tv_title).text =
            resources.getString(com.seltafen.fitness.ui.R.string.add_measurement_entry)
        requireView().findViewById<View>(R.id.layout_date)
            .findViewById<AppCompatTextView>(R.id.tvKeyName).text =
            resources.getString(R.string.date)
        requireView().findViewById<View>(R.id.layout_date)
            .findViewById<AppCompatEditText>(R.id.tvKeyValue).isClickable = true

        // Runs before the observers are attached, so mMeasurementAdapter exists when the first
        // cell list arrives.
        setupRecyclerView()
        val calendar = Calendar.getInstance()
        // Edit mode parses the old "dd MMM yyyy" date; otherwise the calendar stays at now.
        mMeasurementOldValue?.date?.let {
            calendar.time = DateHelper.getDate(it, "dd MMM yyyy")
        }
        requireView().findViewById<View>(R.id.layout_date)
            .findViewById<AppCompatEditText>(R.id.tvKeyValue)
            .setText(
                DateHelper.parseDate(
                    calendar.time,
                    "dd MMM yyyy"
                )
            )
        // Seeds the view model's date so a save uses the shown date even if the picker is never
        // opened.
        viewModel.setSelectedDate(calendar)
    }

    private fun setListeners() {
        requireView().findViewById<View>(R.id.layout_header)
            .findViewById<AppCompatImageView>(R.id.iv_back)
            .setOnClickListener(this)
        requireView().findViewById<AppCompatButton>(R.id.btn_save)
            .setOnClickListener(this)
        // The date can be changed only when adding a new entry; existing entries keep their date.
        if (mMeasurementOldValue == null) {
            requireView().findViewById<View>(R.id.layout_date)
                .findViewById<AppCompatEditText>(R.id.tvKeyValue).setSafeOnClickListener {
                    openDatePickerDialog()
                }
        }

        requireView().findViewById<View>(R.id.layout_header)
            .findViewById<AppCompatImageView>(R.id.iv_end).setSafeOnClickListener {
                // With no key, an empty string is passed to deleteMeasurement.
                viewModel.deleteMeasurement(mSelectedMeasurementKey ?: "")
            }
    }

    private fun setupViewModelObserver() {
        // Prefills the edited cell from the old text. For example, "72.5 kg" has its first space
        // at 4, so the cell gets "72.5". Text with no space keeps its full length, and a null
        // value yields "".
        viewModel.measurementLiveData.observe(viewLifecycleOwner) { formCells ->
            mMeasurementOldValue?.let {
                // Numeric part of the old value ends at the first space, if any
                var lastIndex: Int? = it.value?.indexOf(" ") ?: -1
                if (lastIndex == -1) {
                    lastIndex = it.value?.length
                }

                (formCells.firstOrNull { cell -> cell is UserInputCell && cell.firestoreKey == mSelectedMeasurementKey } as UserInputCell?)?.value =
                    mMeasurementOldValue?.value?.substring(0, lastIndex ?: 0)?.trim() ?: ""
            }

            // For a single measurement, the title becomes the matched cell's key.
            if (mSelectedMeasurementKey != null) {
                val cellKey =
                    (formCells.firstOrNull { cell -> cell is UserInputCell && cell.firestoreKey == mSelectedMeasurementKey } as UserInputCell?)?.key
                cellKey?.let {
                    requireView().findViewById<View>(R.id.layout_header)
                        .findViewById<AppCompatTextView>(R.id.tv_title).text = it
                }
            }
            // Runs after the prefill above, so the adapter receives the cell with its old value
            // set.
            mMeasurementAdapter?.setData(formCells)
        }
        viewModel.isValidated.observe(viewLifecycleOwner) {
            showToast(it)
        }
        // Only a true value pops the screen; false or null leaves it open.
        viewModel.isMeasurementChangeComplete.observe(viewLifecycleOwner) {
            if (it == true) {
                activity?.onBackPressed()
            }
        }
    }

    private fun setupRecyclerView() {
        requireView().findViewById<RecyclerView>(R.id.rv_measurements).layoutManager =
            LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        mMeasurementAdapter = ProgressFormAdapter(this)
        requireView().findViewById<RecyclerView>(R.id.rv_measurements).adapter =
            mMeasurementAdapter
    }

    private fun openDatePickerDialog() {
        // Starts from the view model's selected date, so reopening the picker shows the last
        // choice.
        val calendar = Calendar.getInstance()
        calendar.time = viewModel.mSelectedDate.time
        val pickerListener =
            DatePickerDialog.OnDateSetListener { _, year, month, dayOfMonth ->
                // Store the chosen date
                calendar.set(Calendar.YEAR, year)
                // DatePicker months are zero-based, the same as Calendar.MONTH, so no shift is
                // needed.
                calendar.set(Calendar.MONTH, month)
                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)
                // Stores the new date and refreshes the shown text in the same "dd MMM yyyy"
                // format as setupView.
                viewModel.setSelectedDate(calendar)
                requireView().findViewById<View>(R.id.layout_date)
                    .findViewById<AppCompatEditText>(R.id.tvKeyValue).setText(
                        DateHelper.parseDate(
                            calendar.time,
                            "dd MMM yyyy"
                        )
                    )
            }

        //date picker dialog
        context?.let {
            val datePickerDialog = DatePickerDialog(
                it,
                pickerListener,
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH)
            )

            // The lower bound is the active plan's start when that is in the past, otherwise now.
            // With no start date, it is also now.
            val startDate = PlanRepository.getActivePlan()?.plan?.startDate
            startDate?.let {
                val date = DateHelper.getDate(it, "yyyyMMdd")
                datePickerDialog.datePicker.minDate =
                    if (date.before(Date())) date.time else Date().time
            }
            if (startDate == null) datePickerDialog.datePicker.minDate = Date().time
            // The upper bound is the plan end date; without one it is now, which with no plan
            // start leaves only today selectable.
            val endDate = PlanRepository.getActivePlan()?.plan?.planEndDate()
            endDate?.let {
                val date = DateHelper.getDate(it, "yyyyMMdd")
                datePickerDialog.datePicker.maxDate = date.time
            }
            if (endDate == null) datePickerDialog.datePicker.maxDate = Date().time
            datePickerDialog.show()
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            com.dgates.app.R.id.iv_back -> {
                activity?.onBackPressed()
            }

            com.dgates.app.R.id.btn_save -> {
                // Cells that are empty or exactly "0" count as unfilled. A missing adapter and an
                // empty list both give true, since all() on no items is true.
                val isAllValuesNull =
                    mMeasurementAdapter?.getItems()?.filterIsInstance(UserInputCell::class.java)
                        ?.all {
                            it.value.isNullOrEmpty() || it.value == "0"
                        } ?: true

                if (!isAllValuesNull) {
                    KeyboardUtil.hideKeyboard(activity)
                    viewModel.saveMeasurements()
                } else {
                    // The single-measurement form and the full form use different messages.
                    Toast.makeText(
                        activity,
                        if (mSelectedMeasurementKey != null) R.string.measurement_required else R.string.atleast_one_measurement_required,
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
    }

    /**
     * Intentionally empty; item clicks need no handling here.
     */
    override fun onItemClick(fileName: String, cell: Cell, position: Int) {

    }

    /**
     * Intentionally empty; typed text is not observed here.
     */
    override fun onTextChange(changedText: String, cell: Cell) {

    }

    override fun onKeyboardNextClicked(position: Int, cell: UserInputCell) {
        // The last focus target is itemCount - 2. For example, 6 items give 4: at position 4 the
        // keyboard hides, and at position 2 focus moves to the holder at layout position 4. A
        // holder that is not laid out is null, so nothing is focused.
        val size = mMeasurementAdapter?.itemCount ?: 0
        val newSize = size - 1 - 1
        if (position == newSize) {
            KeyboardUtil.hideKeyboard(activity)
        } else {
            requireView().findViewById<RecyclerView>(R.id.rv_measurements)
                .findViewHolderForLayoutPosition(position + 1 + 1)?.itemView?.findViewById<EditText>(
                    com.dgates.app.R.id.etValueText
                )?.requestFocus()
        }
    }

    override fun onImageClicked(cell: Cell) {
        KeyboardUtil.hideKeyboard(activity)
        // Gender comes from the current user profile and may be null.
        val gender = UserRepository.getCurrentUser()?.user?.profile?.gender
        BodyFatCalculatorFragment.newInstance(gender, getBodyFatPrefilledData())
            .show(parentFragmentManager, BodyFatCalculatorFragment.TAG)
    }

    private fun getBodyFatPrefilledData(): HashMap<SUBTYPES, Double?> {
        // The map starts with HEIGHT only, so each containsKey check below passes. A stored value
        // is added only when its string parses: "80.5" becomes 80.5, while "" is skipped.
        val map = hashMapOf<SUBTYPES, Double?>(Pair(SUBTYPES.HEIGHT, UserRepository.getCurrentUser()?.user?.profile?.height))

        if (!map.containsKey(SUBTYPES.HIPS)) {
            if (preference.getString("hip_value", "")?.toDoubleOrNull() != null)
                map[SUBTYPES.HIPS] = preference.getString("hip_value", "")?.toDoubleOrNull() ?: 0.0
        }
        if (!map.containsKey(SUBTYPES.WAIST)) {
            if (preference.getString("waist_value", "")?.toDoubleOrNull() != null)
                map[SUBTYPES.WAIST] = preference.getString("waist_value", "")?.toDoubleOrNull() ?: 0.0
        }
        if (!map.containsKey(SUBTYPES.NECK)) {
            if (preference.getString("neck_value", "")?.toDoubleOrNull() != null)
                map[SUBTYPES.NECK] = preference.getString("neck_value", "")?.toDoubleOrNull() ?: 0.0
        }
        return map
    }

    private fun closeActivity() {
        activity?.onBackPressed()
    }

    /**
     * An empty value is ignored. Otherwise the value is written only when localeDouble gives a
     * non-null result, and the data map is not used.
     */
    fun onCalculated(value: String, data: HashMap<SUBTYPES, Double?>) {
        val calculatedBodyFatPercentage = if (value.isNotEmpty()) value.localeDouble() else null
        calculatedBodyFatPercentage?.let {
            setBodyFatPercentage(value)
        }
    }

    private fun setBodyFatPercentage(value: String) {
        // Updates the first UserInputCell whose key matches "Body_Fat" ignoring case, notifies
        // only its position, and returns so later cells are not scanned.
        mMeasurementAdapter?.getItems()?.forEach { cell ->
            if (cell is UserInputCell) {
                if (cell.firestoreKey.equals("Body_Fat", ignoreCase = true)) {
                    cell.value = NumberFormatter.formatNumber(value.localeDouble())
                    mMeasurementAdapter?.getItems()?.indexOf(cell)?.let {
                        mMeasurementAdapter?.notifyItemChanged(it)
                    }
                    return

                }
            }
        }
    }
}
