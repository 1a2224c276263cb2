/*
 * Shows the user's profile fields as cells in a vertical list, checks them, and passes the cell
 * list to the view model when the user saves. viewInitialization must bind the views and build
 * rvAdapter before listeners are attached or any profile list arrives, because both use these
 * lateinit fields. Cell clicks go either to a date picker, which writes a formatted date back into
 * the cell, or to image selection when the device is online. The showPreview, uploadFile and
 * showLoader overrides cover the profile picture: a preview fragment, an upload through
 * ImageUploadUtils, and a loader on the picture row.
 */
package com.seltafen.fitness.ui.userprofile.editProfile

import android.app.DatePickerDialog
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.Toast
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.seltafen.fitness.R
import com.seltafen.fitness.modules.profile.cell.HeightSpinnerCell
import com.seltafen.fitness.modules.profile.cell.ProfilePicCell
import com.seltafen.fitness.modules.profile.utils.UserProfileTagKeys
import com.seltafen.fitness.modules.profile.view.userprofilefragments.AbstractEditProfileFragment
import com.seltafen.fitness.support.common.ContentType
import com.seltafen.fitness.support.common.FileSource
import com.seltafen.fitness.support.extension.hideKeyboard
import com.seltafen.fitness.support.extension.showShortToast
import com.seltafen.fitness.support.helper.DateHelper
import com.seltafen.fitness.support.helper.KeyboardUtil
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.contract.FragmentNavigation
import com.seltafen.fitness.ui.core.BaseActivity
import com.seltafen.fitness.ui.core.PlainFragment
import com.seltafen.fitness.ui.genericCells.UserInputCell
import com.seltafen.fitness.ui.genericCells.UserInputCellSpinner
import com.seltafen.fitness.ui.userprofile.editProfile.adapter.EditProfileAdapter
import com.seltafen.fitness.upload.ImageUploadUtils
import com.seltafen.repository.db.entities.UploadFile
import com.seltafen.repository.util.AnalyticsUtils
import com.google.firebase.storage.StorageReference
import kotlinx.android.synthetic.main.fragment_edit_profile.*
import java.util.Calendar

class EditProfileFragment : AbstractEditProfileFragment(),
    EditProfileAdapter.CellClickListener, FragmentNavigation {

    lateinit var rvAdapter: EditProfileAdapter
    lateinit var btBack: AppCompatImageView
    lateinit var saveButton: AppCompatButton
    lateinit var headerText: AppCompatTextView

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate so the window resizes when the keyboard opens, which keeps the
        // lower cells and the save button reachable.
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        super.onCreate(savedInstanceState)
    }

    /**
     * Order matters: setClickListener uses saveButton and btBack from setupViews, and its save
     * handler reads rvAdapter from setAdapter.
     */
    override fun viewInitialization(view: View) {
        super.viewInitialization(view)
        setupViews()
        setAdapter()
        setClickListener()
    }

    private fun setupViews() {
        saveButton = buttonView.findViewById(R.id.button)
        btBack = header_layout.findViewById(com.dgates.app.R.id.iv_back)
        headerText = header_layout.findViewById(com.dgates.app.R.id.tv_title)
        headerText.text = getString(com.seltafen.fitness.ui.R.string.editProfile)
        btBack.visibility = View.VISIBLE
        headerText.visibility = View.VISIBLE
    }

    private fun setClickListener() {
        saveButton.setOnClickListener {
            // The success toast and the back navigation run as soon as onSaveClick returns.
            // onApiResponse shows its own toast separately.
            if (validateProfile()) {
                activity?.let {
                    (it as BaseActivity<*>).hideKeyboard()
                }
                viewModel.onSaveClick(rvAdapter.getItems())
                AnalyticsUtils.logEvent("me_profile_updated")
                context?.showShortToast(requireContext().getString(com.seltafen.fitness.ui.R.string.profile_updated))

                activity?.onBackPressed()
            }
        }
        btBack.setOnClickListener {
            activity?.onBackPressed()
        }
    }

    /**
     * Checks every cell rather than stopping at the first failure, so all invalid fields get
     * marked at once. Each checked cell is redrawn through notifyItemChanged. Cells of other types
     * are left unchanged.
     */
    private fun validateProfile(): Boolean {
        var isProfileValid = true

        rvAdapter.getItems().forEachIndexed { index, cell ->
            when {
                cell is UserInputCell -> {
                    // An empty or whitespace-only text field is marked as an error.
                    if (cell.value.isNullOrBlank()) {
                        isProfileValid = false
                        cell.showError = true
                        rvAdapter.notifyItemChanged(index)
                    } else {
                        // Height and weight also reject the literal "0". For example, a weight of
                        // "0" is marked as an error and "72" clears it.
                        if ((cell.firestoreKey == UserProfileTagKeys.HEIGHT.value) || (cell.firestoreKey == UserProfileTagKeys.WEIGHT.value)) {
                            if (cell.value.isNullOrBlank() || cell.value == "0") {
                                isProfileValid = false
                                cell.showError = true
                                rvAdapter.notifyItemChanged(index)
                            } else {
                                cell.showError = false
                                rvAdapter.notifyItemChanged(index)
                            }
                        }
                    }
                }

                (cell is UserInputCellSpinner) -> {
                    // A value of "  " trims to empty and fails. A null value passes, because
                    // null?.isEmpty() gives null, which is not equal to true.
                    if (cell.value?.trim()?.isEmpty() == true) {
                        isProfileValid = false
                        cell.showError = true
                        rvAdapter.notifyItemChanged(index)
                    } else {
                        cell.showError = false
                        rvAdapter.notifyItemChanged(index)
                    }
                }

                (cell is HeightSpinnerCell) -> {
                    // Fails only when both parts are zero. For example, 5 and 0 passes, but 0 and
                    // 0 does not.
                    if (cell.selectedValue1 == 0 && cell.selectedValue2 == 0) {
                        isProfileValid = false
                        cell.showError = true
                        rvAdapter.notifyItemChanged(index)
                    } else {
                        cell.showError = false
                        rvAdapter.notifyItemChanged(index)
                    }
                }
            }
        }

        return isProfileValid
    }

    /**
     * The save button stays hidden until the profile cells have been loaded.
     */
    override fun onGetProfileListResponse(list: List<Cell>) {
        rvAdapter.setData(list)
        buttonView.visibility = View.VISIBLE
    }

    override fun getLayoutRes(): Int {
        return R.layout.fragment_edit_profile
    }

    private fun setAdapter() {
        rvAdapter = EditProfileAdapter(this, this)
        rvEditProfile.layoutManager =
            LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        rvEditProfile.adapter = rvAdapter
    }

    companion object {

        /**
         * Creates the fragment with an empty arguments bundle. The screen needs no inputs.
         */
        fun getInstance(): EditProfileFragment {
            val args = Bundle()

            val fragment = EditProfileFragment()
            fragment.arguments = args
            return fragment
        }
    }

    private fun closeKeyboard() {
        KeyboardUtil.hideKeyboard(activity)
    }

    /**
     * Spinner cells only dismiss the keyboard here so the keyboard does not cover the picker.
     */
    override fun onItemClick(cell: Cell) {
        if (cell is UserInputCellSpinner) {
            closeKeyboard()
        } else if (cell is HeightSpinnerCell) {
            closeKeyboard()
        }
    }

    /**
     * Any UserInputCell that reports this click is treated as a date field. The picture cell opens
     * image selection only when the view model reports a connection.
     */
    override fun onCellItemClick(selectedText: String, cell: Cell, position: Int) {
        when (cell) {
            is UserInputCell -> {
                closeKeyboard()
                openDatePickerDialog(cell, position)
            }

            is ProfilePicCell -> {
                AnalyticsUtils.logEvent("me_click_edit_profile_dp")
                closeKeyboard()
                if (viewModel.isConnected()) {
                    chooseImage()
                } else {
                    showToast(getString(R.string.noInternetTitle))
                }
            }
        }
    }

    private fun openDatePickerDialog(cell: UserInputCell, position: Int) {
        val calendar = Calendar.getInstance()

        // The picker starts on the cell's current date when it has one, parsed as "dd MMM yyyy"
        // (for example "05 Mar 1990"). Otherwise it starts on today.
        if (!cell.value.isNullOrEmpty() && cell.value?.length!! > 0) {
            val date =
                DateHelper.getDate(
                    cell.value!!,
                    "dd MMM yyyy"
                )
            calendar.time = date
        }

        // The picker's month is zero-based, the same as Calendar.MONTH, so it is stored without
        // adjustment.
        val date =
            DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
                calendar.set(Calendar.YEAR, year)
                calendar.set(Calendar.MONTH, monthOfYear)
                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)
                updateLabel(cell, calendar, position)
            }

        context?.let {
            val datePickerDialog = DatePickerDialog(
                it, date, calendar
                    .get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH)
            )
            // Latest selectable date is ten years before today
            var maxDate: Calendar = Calendar.getInstance()
            maxDate.add(Calendar.YEAR, -10)
            datePickerDialog.datePicker.maxDate = maxDate.timeInMillis
            datePickerDialog.show()
        }
    }

    private fun updateLabel(cell: UserInputCell, myCalendar: Calendar, position: Int) {
        val date = myCalendar.time
        // Uses the same pattern that openDatePickerDialog parses, so a chosen date can be reopened
        // later. The whole list is then refreshed.
        cell.value =
            DateHelper.format("dd MMM yyyy", date)
        rvAdapter.notifyDataSetChanged()
    }

    override fun onError(errorMessage: String) {
        showLongToast(errorMessage)
    }

    /**
     * Shows one long toast for the upload result, with a different message for success and for
     * failure.
     */
    override fun onApiResponse(success: Boolean) {
        if (success) {
            Toast.makeText(context, getString(com.seltafen.fitness.ui.R.string.toast_update_successful), Toast.LENGTH_LONG)
                .show()
        } else {
            Toast.makeText(context, getString(R.string.toast_update_failure), Toast.LENGTH_LONG)
                .show()
        }
    }

    /**
     * Added to the back stack so that closing the preview returns to this screen.
     */
    override fun showPreview(fileName: String) {
        startFragment(
            requireActivity() as BaseActivity<*>,
            R.id.fl_content,
            ProfileImagePreviewFragment.getInstance(fileName) as PlainFragment,
            addToBackStack = true
        )
    }

    /**
     * Wraps the one picked image in a single-element list tagged as a profile image, then hands it
     * to ImageUploadUtils.
     */
    override fun uploadFile(storageReference: StorageReference, uri: Uri, date: String) {
        val files = ArrayList<UploadFile>()
        files.add(
            UploadFile(
                storageReference,
                uri,
                null,
                FileSource.PROFILE,
                ContentType.IMAGE,
                null,
                date
            )
        )
        ImageUploadUtils.uploadImages(files)
    }

    override fun showLoader() {
        // The loader is shown on the profile picture row, reached through the adapter's delegate.
        rvAdapter.delegate.profiePicViewHolder.showLoader(true)
    }
}
