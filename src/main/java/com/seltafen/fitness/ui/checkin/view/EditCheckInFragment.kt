/*
 * Shows one check-in's photos, measurements and questionnaire answers, either editable or
 * read-only depending on a flag passed in the arguments. viewInitialization reads the arguments
 * and then builds each section. Camera captures come back through onActivityResult (request 100)
 * into imageHashMap, and deleted photos are recorded in imageDeletedHashMap. Save runs validate,
 * which copies the text of each measurement row into the MeasurementWrap stored as that row's tag,
 * and then passes checkIn and both maps to the view model. Questionnaire answers return through
 * request 324.
 */
package com.seltafen.fitness.ui.checkin.view

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.seltafen.fitness.R
import com.seltafen.fitness.extension.keyToString
import com.seltafen.fitness.modules.checkin.utils.CheckInUtils
import com.seltafen.fitness.modules.progress.model.CameraResponse
import com.seltafen.fitness.questionaire.QuestionnaireActivity
import com.seltafen.fitness.support.common.EventObserver
import com.seltafen.fitness.support.common.ProgressImageType
import com.seltafen.fitness.support.extension.dipToPixels
import com.seltafen.fitness.support.extension.format
import com.seltafen.fitness.support.extension.localeDouble
import com.seltafen.fitness.support.helper.KeyboardUtil
import com.seltafen.fitness.support.utils.NumberFormatter
import com.seltafen.fitness.support.utils.Visibility
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.checkin.adapter.CheckInPictureAdapter
import com.seltafen.fitness.ui.core.BaseActivity
import com.seltafen.fitness.ui.core.BaseFragment
import com.seltafen.fitness.ui.genericCells.UserInputCell
import com.seltafen.fitness.ui.home.HomeActivity
import com.seltafen.fitness.ui.onboarding.fragments.BodyFatCalculatorFragment
import com.seltafen.fitness.ui.progress.camera.CameraActivity
import com.seltafen.fitness.ui.userprofile.adapter.ProfileQuestionnaireAdapter
import com.seltafen.fitness.views.MeasurementsLayout
import com.seltafen.fitness.vms.EditCheckInViewModel
import com.seltafen.fitness.vms.PhotoDataWrapCell
import com.seltafen.repository.components.CheckInImageType
import com.seltafen.repository.components.CheckInWrap
import com.seltafen.repository.components.MeasurementWrap
import com.seltafen.repository.components.serverUnit
import com.seltafen.repository.components.UserWrap
import com.seltafen.repository.core.TrainerRepository
import com.seltafen.repository.core.UserRepository
import com.seltafen.repository.data.QuestionCell
import com.seltafen.repository.data.SUBTYPES
import org.koin.androidx.viewmodel.ext.android.viewModel
import java.util.EnumMap

/**
 * Serves as the listener for the picture adapter, the questionnaire adapter and the body fat
 * button (onClick), so all of their callbacks end up in this class.
 */
class EditCheckInFragment : BaseFragment<EditCheckInViewModel>(), CheckInPictureAdapter
.CheckInPictureCellListener, View.OnClickListener,
    ProfileQuestionnaireAdapter.CellClickListener {
    // The default is overwritten from the arguments in viewInitialization. The flag controls the
    // save button, which photos are listed, and whether adapters and measurement rows are
    // editable.
    var isEditMode = true

    // Sizes each photo so that a little over two fit in a row. For example, if 16dp is 32px and
    // totalWidth is 1080: (1080 - 64 - 36.8) / 2.15 = 455.4, truncated to 455.
    fun photoWidth(context: Context, totalWidth: Int): Int {
        val padding = dipToPixels(context, 16.0f)
        val width = 2.15
        val spaceBtw = 1.15
        val totalSpaceBtw = dipToPixels(context, 16.0f) * spaceBtw
        return ((totalWidth - (2 * padding) - totalSpaceBtw) / width).toInt()
    }

    // If windowManager is null, the fresh DisplayMetrics is never filled, so this returns 0.
    fun Activity.screenWidth(): Int {
        val metrics = DisplayMetrics()
        windowManager?.defaultDisplay?.getMetrics(metrics)
        return metrics.widthPixels
    }

    companion object {

        const val CHECKIN_EDIT_MODE = "edit_mode"

        /**
         * The keys written here must match the ones viewInitialization reads back. Both values are
         * required there.
         */
        fun instance(
            wrap: CheckInWrap,
            isEditMode: Boolean = true
        ): EditCheckInFragment {

            val fragment = EditCheckInFragment()

            val args = Bundle()
            args.putParcelable("checkInData", wrap)
            args.putBoolean(CHECKIN_EDIT_MODE, isEditMode)
            fragment.arguments = args

            return fragment
        }
    }

    // Set in viewInitialization. Its measurements list is replaced in setupMeasurementView and
    // again on save.
    lateinit var checkIn: CheckInWrap
    override val viewModel: EditCheckInViewModel by viewModel()

    private lateinit var picAdapter: CheckInPictureAdapter
    // New captures from this screen, keyed by view type, holding the file path and image
    // identifier. A key is present only after a capture of that type arrives.
    private val imageHashMap = EnumMap<ProgressImageType, Pair<String, String>?>(ProgressImageType::class.java)
    // Photos the user removed, holding the file name and identifier. An entry is dropped again
    // when a new capture of the same type arrives.
    private val imageDeletedHashMap = EnumMap<CheckInImageType, Pair<String, String>?>(CheckInImageType::class.java)

    private var questionsAdapter: ProfileQuestionnaireAdapter? = null

    override fun getLayoutRes(): Int {
        return R.layout.fragment_edit_checkin
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Observed with the fragment as owner, not the view lifecycle. onClick reads the resulting
        // userWrap for the gender it passes to the calculator.
        UserRepository.getCurrent().observe(this) {
            if (it.isSuccessful()) {
                val userWrap: UserWrap? = it.data()
                userWrap?.let { wrap ->
                    viewModel.userWrap = wrap
                }
            }
        }
    }

    // checkIn and isEditMode must be read before any setup step, because every step uses them.
    override fun viewInitialization(view: View) {
        super.viewInitialization(view)

        // Both casts are non-null, so the fragment has to be built through instance, otherwise
        // these lines throw.
        checkIn = arguments?.get("checkInData") as CheckInWrap
        isEditMode = arguments?.get(CHECKIN_EDIT_MODE) as Boolean
        setupView()
        setupPhotoRecycler()
        setupQuestionnaireRecycler()
        setupMeasurementView()
        setupListeners(view)
        setupViewModelObserver()
    }

    private fun setupView() {
        //header
        requireView().findViewById<View>(R.id.header_layout)
            .findViewById<AppCompatTextView>(R.id.tv_title).visibility = View.VISIBLE
        // Picks the key-based title for the current mode, falling back to the string resource when
        // the lookup yields null.
        requireView().findViewById<View>(R.id.header_layout).findViewById<AppCompatTextView>(R.id.tv_title).text =
            if (isEditMode) context?.keyToString("edit_checkin_title", R.string.title_edit_check_in)
                ?: getString(R.string.title_edit_check_in) else context?.keyToString("checkInTitle", R.string.checkinTitle)
                ?: getString(R.string.checkinTitle)

        //top heading for each section
        requireView().findViewById<View>(R.id.edit_layout_photos).findViewById<AppCompatTextView>(R.id.tv_title).text =
            getString(com.seltafen.fitness.ui.R.string.photosTitle)
        requireView().findViewById<View>(R.id.edit_layout_measurements)
            .findViewById<AppCompatTextView>(R.id.tv_title).text = getString(R.string.measurementsTitle)

        //setup back/close button
        requireView().findViewById<View>(R.id.header_layout)
            .findViewById<AppCompatImageView>(R.id.iv_back).visibility = View.VISIBLE

        requireView().findViewById<View>(R.id.header_layout).findViewById<AppCompatImageView>(R.id.iv_back)
            .setImageDrawable(ContextCompat.getDrawable(requireContext(), com.seltafen.fitness.ui.R.drawable.ic_close))

        // show save button only in edit mode
        Visibility(isEditMode, requireView().findViewById<AppCompatButton>(R.id.btn_save))
    }


    private fun setupPhotoRecycler() {
        // The view model must hold the photos before the filter below reads viewModel.photos.
        viewModel.setPhotos(checkIn.photos, checkIn.identifier)
        // Edit mode lists every photo, while read-only mode lists only completed ones. If the list
        // is empty, the whole photo section is hidden and picAdapter is left unset.
        if (viewModel.photos.filter { isEditMode || it.wrap.photoData.completed == true }.isNotEmpty()) {
            picAdapter = CheckInPictureAdapter(this, isEditMode)
            requireView().findViewById<RecyclerView>(R.id.photosRv).layoutManager =
                LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
            requireView().findViewById<RecyclerView>(R.id.photosRv).adapter = picAdapter
            picAdapter.setData(viewModel.photos.filter { isEditMode || it.wrap.photoData.completed == true },
                    photoWidth(requireContext(), activity?.screenWidth()!!))
        } else {
            Visibility(false, requireView().findViewById<View>(R.id.edit_layout_photos))
        }
    }

    private fun setupMeasurementView() {

        // The converted wraps are stored back on checkIn, so the row tags, validate and save all
        // share the same objects.
        val measurementWraps = CheckInUtils.getMeasurementsWrap(checkIn.checkIn.measurements)
        checkIn.measurements = measurementWraps.toMutableList()

        // A value of 0.0 is shown as an empty field, and validate reads an empty field back as
        // 0.0, so unset measurements round-trip unchanged.
        measurementWraps.forEach { wrap ->

            requireView().findViewById<MeasurementsLayout>(R.id.measurementLayout).addItem(
                wrap,
                if (wrap.value != 0.0) wrap.value.format(1) else "",
                this, isEditMode
            ).apply {
                // validate and setBodyFatPercentage use this tag to map each row view back to its
                // wrap.
                tag = wrap
            }

        }
    }

    private fun setupQuestionnaireRecycler() {
        // Starts empty and is filled only when the questionnaire is enabled. An empty emission is
        // ignored, so the previous list stays in place.
        questionsAdapter = ProfileQuestionnaireAdapter(emptyList(), this, isEditMode)
        requireView().findViewById<RecyclerView>(R.id.rvQuestionnaire).layoutManager =
            LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        requireView().findViewById<RecyclerView>(R.id.rvQuestionnaire).adapter = questionsAdapter
        if (viewModel.isCheckInQuestionnaireEnabled()) {
            Visibility(true, requireView().findViewById<AppCompatTextView>(R.id.questionsTitle))
            viewModel.checkInQuestions(checkIn).observe(viewLifecycleOwner) {
                if (it.isNotEmpty()) {
                    questionsAdapter?.updateDataSet(it)
                }
            }
        }
    }


    private fun setupListeners(view: View) {
        requireView().findViewById<View>(R.id.header_layout).findViewById<AppCompatImageView>(R.id.iv_back)
            .setOnClickListener {
                // Only asks the view model to delete this session's captures. The screen is closed
                // later by the backOnImageDelete observer.
                viewModel.deleteCheckInImageOnExit(imageHashMap)
            }

        view.findViewById<View>(com.dgates.app.R.id.btn_save).setOnClickListener {
            // When validation fails, a toast has already been shown and nothing is saved. The row
            // values have still been written into the wraps.
            if (validate()) {
                KeyboardUtil.hideKeyboard(activity)

                val list = mutableListOf<MeasurementWrap>()
                checkIn.measurements.forEach { measurement ->
                    list.add(measurement)
                    // Mirrors each wrap into the raw measurement map by key, overwriting older
                    // values. This step is skipped when that map is null.
                    checkIn.checkIn.measurements?.put(measurement.key, measurement.value)
                }
                showImagesInGallery()
                checkIn.measurements = list
                viewModel.update(
                    checkIn,
                    imageHashMap,
                    imageDeletedHashMap
                )
                // Leaves the screen right after handing the update to the view model.
                activity?.onBackPressed()
            }
        }
    }

    private fun setupViewModelObserver() {
        viewModel.backOnImageDelete.observe(
            viewLifecycleOwner,
            EventObserver {
                // Closes the screen only when the event carries true, which follows the delete
                // requested by the close button.
                if (it) {
                    activity?.onBackPressed()
                }
            }
        )
    }

    /**
    Show the current clicked image of the day in gallery
     */
    private fun showImagesInGallery() {
        // Collects the front, side and back capture paths, in that order, skipping types with no
        // path or an empty one.
        val arr = arrayListOf<String>()
        if (!TextUtils.isEmpty(imageHashMap[ProgressImageType.FRONT]?.first)) arr.add(
            imageHashMap[ProgressImageType.FRONT]?.first ?: ""
        )
        if (!TextUtils.isEmpty(imageHashMap[ProgressImageType.SIDE]?.first)) arr.add(imageHashMap[ProgressImageType.SIDE]?.first ?: "")
        if (!TextUtils.isEmpty(imageHashMap[ProgressImageType.BACK]?.first)) arr.add(imageHashMap[ProgressImageType.BACK]?.first ?: "")
        viewModel.showImagesInGallery(arr.toTypedArray())
    }

    // First writes every row's text into its wrap, converted by serverUnit using the unit for that
    // key. It then checks the photo rules, the required measurements, the questionnaire and
    // finally the at-least-one-value rule, returning at the first failure.
    private fun validate(): Boolean {
        //Read the entered measurement values

        for (i in 0 until requireView().findViewById<MeasurementsLayout>(R.id.measurementLayout).childCount) {

            val childLayout = requireView().findViewById<MeasurementsLayout>(R.id.measurementLayout).getChildAt(i)
            val checkItem = childLayout.tag as MeasurementWrap
            val value = (childLayout.findViewById<View>(com.dgates.app.R.id.etValueText) as TextView).text.toString()
            val absentMeasurement = value.isEmpty()
            checkItem.value =
                if (absentMeasurement) 0.0 else serverUnit(
                    value.localeDouble(),
                    checkItem.tag?.unitTypeOf(checkItem.key) ?: ""
                )
        }
        // The user's own override config wins over the trainer's. If both are null, the photo and
        // measurement checks are skipped.
        val bodyFatMeasurements = UserRepository.getCurrentUser()?.user?.overrides?.checkin_config
            ?: TrainerRepository.getTrainer()?.trainer?.checkInConfig
        bodyFatMeasurements?.let {
            // A false front flag makes the front photo required. The check fails when there is no
            // new capture and the existing photo is either incomplete or marked deleted. The side
            // and back checks follow the same pattern.
            if (it.photos?.front == false && imageHashMap[ProgressImageType.FRONT] == null && (!viewModel.isCompleted(CheckInImageType.FRONT) || imageDeletedHashMap[CheckInImageType.FRONT] != null)) {
                Toast.makeText(
                    requireContext(),
                    getString(R.string.toast_front_image_is_mandatory),
                    Toast.LENGTH_SHORT
                ).show()
                return false
            }
            if (it.photos?.side == false && imageHashMap[ProgressImageType.SIDE] == null && (!viewModel.isCompleted(CheckInImageType.SIDE) || imageDeletedHashMap[CheckInImageType.SIDE] != null)) {
                Toast.makeText(
                    requireContext(), getString(R.string.toast_side_image_is_mandatory),
                    Toast.LENGTH_SHORT
                ).show()
                return false
            }
            if (it.photos?.back == false && imageHashMap[ProgressImageType.BACK] == null && (!viewModel.isCompleted(CheckInImageType.BACK) || imageDeletedHashMap[CheckInImageType.BACK] != null)) {
                Toast.makeText(
                    requireContext(), getString(R.string.toast_back_image_is_mandatory),
                    Toast.LENGTH_SHORT
                ).show()
                return false
            }

            // Any non-optional measurement left at zero or below fails, and the toast names it
            // using its tag's valueOf.
            for (m in checkIn.measurements) {
                if (m.measurementTemplate?.optional == false && m.value <= 0)
                    return Toast.makeText(
                        requireContext(),
                        "${m.tag?.valueOf(m.key)} ${getString(R.string.field_mandatory)}",
                        Toast.LENGTH_LONG
                    ).run {
                        show(); false
                    }
            }

        }

        // Runs whether or not a config exists.
        if (!viewModel.areMandatoryQuestionsAnswered()) {
            Toast.makeText(requireContext(), getString(R.string.question_mandatory), Toast.LENGTH_LONG).show()
            return false
        }

        checkIn.measurements.firstOrNull { it.value > 0 }.run {
            // Fails only when no measurement is positive, nothing new was captured and every
            // original photo was deleted. For example, with 3 photos, 3 deletions and all values
            // at 0 the check fails, but with only 2 deletions it passes. The map is keyed by type,
            // so its size counts distinct types.
            if (this == null && imageHashMap.isEmpty() && !(checkIn.photos.size != imageDeletedHashMap.size)) {
                Toast.makeText(requireContext(), getString(R.string.toast_enter_atleast_one_value), Toast.LENGTH_LONG).apply {
                    show()
                }
                return false
            }
        }

        return true
    }

    /************************************************************
     * Picture Interactions
     * ***********************************************************/
    override fun onItemClick(fileName: String, cell: Cell, position: Int) {
        // An empty file name marks an empty slot, which opens the camera. Otherwise the existing
        // image opens in its own fragment inside fl_content.
        if (TextUtils.isEmpty(fileName)) {
            val intent = Intent(requireActivity(), CameraActivity::class.java)
            intent.putExtra("index", position)
            intent.putExtra(
                "identifier",
                checkIn.identifier.replace(".", "." + System.currentTimeMillis() + ".", false)
            )
            // Passes the paths already captured this session so the camera knows which slots are
            // filled. A type with no capture maps to null.
            val checkInImageHashMap = EnumMap<ProgressImageType, String?>(ProgressImageType::class.java)
            checkInImageHashMap[ProgressImageType.SIDE] = imageHashMap[ProgressImageType.SIDE]?.first
            checkInImageHashMap[ProgressImageType.FRONT] = imageHashMap[ProgressImageType.FRONT]?.first
            checkInImageHashMap[ProgressImageType.BACK] = imageHashMap[ProgressImageType.BACK]?.first
            intent.putExtra("checkInImages", checkInImageHashMap)
            intent.putExtra("gender", viewModel.getGender())
            intent.putExtra("checkInEditData", 1)
            // The request code 100 is matched in onActivityResult.
            startActivityForResult(intent, 100)
        } else {
            startFragment(
                activity as BaseActivity<*>, R.id.fl_content,
                EditCheckInSingleImageFragment.newInstance(fileName), true
            )
        }
    }

    override fun onImageClicked(cell: Cell) {
        // Not used here
    }

    override fun onImageDeleteClicked(cell: Cell, position: Int) {
        if (cell is PhotoDataWrapCell) {
            // Records the deletion by photo type, so deleting a second photo of the same type
            // replaces the earlier entry.
            imageDeletedHashMap[cell.wrap.type] = Pair(cell.wrap.fileName(), cell.wrap.identifier)

            viewModel.deleteLocalFile(cell.wrap.fileName())
        }
    }

    override fun onKeyboardNextClicked(position: Int, cell: UserInputCell) {
        // Not Used Here
    }

    override fun onTextChange(changedText: String, cell: Cell) {
        // Not Used Here
    }

    /************************************************************
     * On Activity Result
     * ***********************************************************/
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Each path the camera returns replaces that type's capture and cancels any pending
        // deletion of it. All of them share the single imageIdentifier from the response.
        if (resultCode == Activity.RESULT_OK && requestCode == 100) {
            val bundle: Bundle? = data?.getBundleExtra("data")
            val cameraResponse: CameraResponse? = bundle?.getParcelable<CameraResponse?>("cameraResponse")

            cameraResponse?.frontFilePath?.let {
                imageDeletedHashMap.remove(CheckInImageType.FRONT)
                imageHashMap[ProgressImageType.FRONT] = Pair(it, cameraResponse.imageIdentifier ?: "")
            }
            cameraResponse?.sideFilePath?.let {
                imageDeletedHashMap.remove(CheckInImageType.SIDE)
                imageHashMap[ProgressImageType.SIDE] = Pair(it, cameraResponse.imageIdentifier ?: "")
            }
            cameraResponse?.backFilePath?.let {
                imageDeletedHashMap.remove(CheckInImageType.BACK)
                imageHashMap[ProgressImageType.BACK] = Pair(it, cameraResponse.imageIdentifier ?: "")
            }

            val list = ArrayList<Cell>()

            // Rebuilds the whole photo list from the captures and deletions so far, instead of
            // patching single cells.
            val responseListCell = viewModel.generateList(imageHashMap, cameraResponse?.imageIdentifier ?: "", imageDeletedHashMap)

            list.addAll(responseListCell)

            picAdapter.setItems(list)
            picAdapter.notifyDataSetChanged()

        } else if (resultCode == Activity.RESULT_OK && requestCode == 324 && data != null) {
            data.getParcelableExtra<QuestionCell?>("key_question_answer")?.let {
                viewModel.updateQuestion(it)
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        (activity as? HomeActivity)?.hideBottomNavigation()
    }

    override fun onClick(v: View?) {
        // Opens the body fat calculator with the profile gender, or an empty string if it has
        // none, plus the values prefilled from this check-in. onCalculated receives the result.
        val bottomSheetCard = BodyFatCalculatorFragment.newInstance(
            viewModel.userWrap.user.profile?.gender ?: "", viewModel.getPrefilledDataForBodyFat(checkIn)
        )

        bottomSheetCard.show(parentFragmentManager, BodyFatCalculatorFragment.TAG)
    }

    fun onCalculated(value: String, data: HashMap<SUBTYPES, Double>) {
        value.length.let {
            if (it > 0) value.localeDouble().run {
                setBodyFatPercentage(toString())
            }
        }

        viewModel.setBodyFatMeasurementValues(data)
    }

    // Writes into the row whose key matches BODY_FAT, ignoring case. The value reaches checkIn
    // only when validate reads the field on save.
    private fun setBodyFatPercentage(bodyFat: String) {
        for (i in 0 until requireView().findViewById<MeasurementsLayout>(R.id.measurementLayout).childCount) {
            val childLayout = requireView().findViewById<MeasurementsLayout>(R.id.measurementLayout).getChildAt(i)
            val checkItem = childLayout.tag as MeasurementWrap
            if (checkItem.key.equals(SUBTYPES.BODY_FAT.value, true)) {
                // Text that does not parse leaves the field unchanged.
                bodyFat.toDoubleOrNull()?.let {
                    (childLayout as ViewGroup).findViewById<EditText>(com.dgates.app.R.id.etValueText)
                        .setText(NumberFormatter.formatNumber(it))
                }
            }
        }
    }

    override fun onProfileQuestionnaireClick(questionType: String, questionIndex: Int) {
        val questionCell = viewModel.getQuestionCell(questionIndex)
        // Opens the question only if the view model returns a cell for that index, with request
        // 324 for the answer.
        questionCell?.let {
            startActivityForResult(
                Intent(requireContext(), QuestionnaireActivity::class.java).putExtra("key_question_cell", it),
                324
            )
        }
    }
}
