/*
 * Runs the screen for adding a check-in, which shows photo slots, a measurement form and, when
 * enabled, a questionnaire, and saves them through the view model. An optional CameraResponse from
 * the arguments fills imageHashMap, and the photo cells are built from that map. Camera results
 * (request 100) overwrite map entries and rebuild the cells, and questionnaire results (request
 * 324) go to viewModel.updateQuestion. Saving compresses the images under a new UUID and calls
 * addCheckIn. It then waits for isValidated to emit true before it uploads and closes.
 * onViewCreated must read the arguments before building the list and create the adapters before
 * filling them.
 */
package com.seltafen.fitness.ui.checkin.view

import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.SystemClock
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.View
import android.widget.EditText
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.seltafen.fitness.R
import com.seltafen.fitness.extension.keyToString
import com.seltafen.fitness.modules.checkin.delegate.CheckInPhotoCell
import com.seltafen.fitness.modules.checkin.models.CheckInDetailModel
import com.seltafen.fitness.modules.checkin.models.CheckInHeaderModel
import com.seltafen.fitness.modules.checkin.utils.CheckInUtils
import com.seltafen.fitness.modules.checkin.view.AbstractAddCheckInFragment
import com.seltafen.fitness.modules.progress.model.CameraResponse
import com.seltafen.fitness.questionaire.QuestionnaireActivity
import com.seltafen.fitness.support.common.ProgressImageType
import com.seltafen.fitness.support.extension.dipToPixels
import com.seltafen.fitness.support.extension.localeDouble
import com.seltafen.fitness.support.helper.KeyboardUtil
import com.seltafen.fitness.support.utils.NumberFormatter
import com.seltafen.fitness.support.utils.Visibility
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.checkin.adapter.CheckInPhotosAdapter
import com.seltafen.fitness.ui.checkin.adapter.delegates.CheckInImageSource
import com.seltafen.fitness.ui.checkin.useCases.UploadCheckInImagesUseCase
import com.seltafen.fitness.ui.core.BaseFragment
import com.seltafen.fitness.ui.genericCells.UserInputCell
import com.seltafen.fitness.ui.genericDelegates.FormCellListener
import com.seltafen.fitness.ui.home.HomeActivity
import com.seltafen.fitness.ui.onboarding.fragments.BodyFatCalculatorFragment
import com.seltafen.fitness.ui.progress.adapter.DetailCellListener
import com.seltafen.fitness.ui.progress.adapter.ProgressFormAdapter
import com.seltafen.fitness.ui.progress.camera.CameraActivity
import com.seltafen.fitness.ui.userprofile.adapter.ProfileQuestionnaireAdapter
import com.seltafen.repository.core.UserRepository
import com.seltafen.repository.data.QuestionCell
import com.seltafen.repository.data.SUBTYPES
import com.seltafen.repository.hubspot.HubSpotManager
import java.util.EnumMap
import java.util.UUID
import org.koin.android.ext.android.inject

class AddCheckInFragment : AbstractAddCheckInFragment(), View.OnClickListener, FormCellListener,
    DetailCellListener, ProfileQuestionnaireAdapter.CellClickListener {

    /**
     * Created in setAdapter; the questions observer calls it through ?. so it is only fed once it
     * exists.
     */
    private var questionsAdapter: ProfileQuestionnaireAdapter? = null

    /**
     * Koin-injected; gives the stored hip, waist and neck strings used to prefill the body fat
     * calculator.
     */
    private val preference: SharedPreferences by inject()
    private val uploadCheckInImagesUseCase: UploadCheckInImagesUseCase by inject()

    companion object {
        // Stores both values under the keys getBundleArguments reads back; cameraResponse may be
        // null, which later makes save only close the screen.
        fun newInstance(tag: String, cameraResponse: CameraResponse?): AddCheckInFragment {
            return AddCheckInFragment().apply {
                arguments = Bundle().apply {
                    putParcelable("cameraResponse", cameraResponse)
                    putString("tag", tag)
                }
            }
        }
    }

    /**
     * Assigned in setAdapter, so setData in onViewCreated and the camera result handler both
     * depend on setAdapter having run first.
     */
    private lateinit var checkInPhotosAdapter: CheckInPhotosAdapter
    /**
     * elapsedRealtime of the last accepted save click; starts at 0 and is compared against a 3000
     * ms window.
     */
    private var mLastClickTime: Long = 0
    /**
     * Receives this fragment as its listener; its items are replaced by each measurementLiveData
     * emission.
     */
    private val addMeasurementsAdapter = ProgressFormAdapter(this)
    /**
     * Comes from the arguments or, if that was null, from the first camera result; save adds a
     * check-in only while it is non-null.
     */
    private var cameraResponse: CameraResponse? = null
    /**
     * Cleared and refilled from viewModel.generateList on view creation and after each camera
     * result, then handed to the photos adapter.
     */
    private val list: MutableList<CheckInPhotoCell> = arrayListOf()
    /**
     * Holds one file path per image type, null where no photo exists; sent to the camera screen
     * and compressed on save.
     */
    private var imageHashMap: EnumMap<ProgressImageType, String?> =
        EnumMap(ProgressImageType::class.java)
    /**
     * Set only from the arguments; camera results update cameraResponse's identifier instead, and
     * the rebuilt list uses that one.
     */
    private var imageIdentifier: String = ""
    /**
     * Passed unchanged to viewModel.addCheckIn on save.
     */
    private var targetTag: String = ""

    override fun getLayoutRes(): Int {
        return R.layout.fragment_add_check_in
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (activity as? HomeActivity)?.hideBottomNavigation()
        // Arguments must be read first because generateList below is built from imageHashMap and
        // imageIdentifier.
        getBundleArguments()
        list.clear()
        list.addAll(viewModel.generateList(imageHashMap, imageIdentifier))
        initHeaderView()
        setListeners()
        setAdapter()
        // These observers have empty bodies; they only keep the LiveData active for the view's
        // lifetime.
        uploadCheckInImagesUseCase.resultLiveData.observe(viewLifecycleOwner) {}
        viewModel.validateCheckInLiveData().observe(viewLifecycleOwner) {}
        viewModel.measurementLiveData.observe(viewLifecycleOwner) {
            addMeasurementsAdapter.setData(it)
        }
        // A failure shows the error's localized message, falling back to a fixed text when there
        // is none.
        viewModel.addCheckInLiveData.observe(viewLifecycleOwner) {
            if (it.isSuccessful()) {
                showToast("Data updated successfully")
            } else {
                showToast(it.error()?.localizedMessage ?: "Error updating data")
            }
        }
        if (viewModel.isCheckInQuestionnaireEnabled()) {
            Visibility(
                true, requireView().findViewById<AppCompatTextView>(R.id.questionsTitle)
            )
            viewModel.checkInQuestions()
                .observe(viewLifecycleOwner) {
                    // An empty list is ignored, so earlier questions stay shown.
                    if (it.isNotEmpty()) {
                        questionsAdapter?.setItems(it)
                        questionsAdapter?.notifyDataSetChanged()
                    }
                }
        }
        // Runs after setAdapter, which assigns the lateinit photos adapter.
        checkInPhotosAdapter.setData(list)
    }

    /**
     * With no arguments the defaults stay: empty strings and an empty map. A null cameraResponse
     * argument stores null under all three image types.
     */
    private fun getBundleArguments() {
        arguments?.let {
            cameraResponse = it.getParcelable("cameraResponse")
            imageIdentifier = cameraResponse?.imageIdentifier ?: ""
            targetTag = it.getString("tag", "")
            imageHashMap[ProgressImageType.FRONT] = cameraResponse?.frontFilePath
            imageHashMap[ProgressImageType.BACK] = cameraResponse?.backFilePath
            imageHashMap[ProgressImageType.SIDE] = cameraResponse?.sideFilePath
        }
    }

    /**
     * Sets up three lists: vertical measurements with nested scrolling off, horizontal photos, and
     * a vertical questionnaire that starts empty until questions arrive.
     */
    private fun setAdapter() {
        checkInPhotosAdapter =
            CheckInPhotosAdapter(CheckInImageSource.ADD_CHECK_IN, this, getImageWidth(), 8)
        requireView().findViewById<RecyclerView>(R.id.rv_measurements).layoutManager =
            LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        requireView().findViewById<RecyclerView>(R.id.rv_measurements).adapter = addMeasurementsAdapter
        requireView().findViewById<RecyclerView>(R.id.rv_measurements).isNestedScrollingEnabled = false
        requireView().findViewById<RecyclerView>(R.id.rv_images).layoutManager =
            LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        requireView().findViewById<RecyclerView>(R.id.rv_images).adapter = checkInPhotosAdapter
        questionsAdapter = ProfileQuestionnaireAdapter(emptyList(), this)
        requireView().findViewById<RecyclerView>(R.id.rvQuestionnaire).layoutManager =
            LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        requireView().findViewById<RecyclerView>(R.id.rvQuestionnaire).adapter =
            questionsAdapter
    }

    /**
     * Takes the screen width minus two 16dp margins and 1.15 more margins, then divides by 2.15.
     * If 16dp is 48 px on a 1080 px screen: 1080 - 96 - 55.2 = 928.8, and 928.8 / 2.15 = 432.
     * Without an activity it falls back to 200.
     */
    private fun getImageWidth(): Int {
        return (activity)?.let {
            val displayMetrics = DisplayMetrics()
            it.windowManager?.defaultDisplay?.getMetrics(displayMetrics)

            val remainingSpace = (displayMetrics.widthPixels - it.dipToPixels(16F) * 2) -
                    (it.dipToPixels(16F) * 1.15)
            (remainingSpace / 2.15).toInt()
        } ?: 200
    }

    /**
     * All three views route to onClick, which picks the action by view id.
     */
    private fun setListeners() {
        requireView().findViewById<View>(R.id.layout_header).findViewById<AppCompatImageView>(R.id.iv_back)
            .setOnClickListener(this)
        requireView().findViewById<AppCompatButton>(R.id.btn_save).setOnClickListener(this)
        requireView().findViewById<View>(R.id.layout_photos).findViewById<AppCompatImageView>(R.id.iv_end)
            .setOnClickListener(this)

    }

    private fun initHeaderView() {
        requireView().findViewById<View>(R.id.layout_photos).findViewById<AppCompatTextView>(R.id.tv_title).text =
            getString(com.seltafen.fitness.ui.R.string.photosTitle)

        requireView().findViewById<View>(R.id.layout_header).findViewById<AppCompatImageView>(R.id.iv_back).visibility =
            View.VISIBLE
        requireView().findViewById<View>(R.id.layout_header).findViewById<AppCompatTextView>(R.id.tv_title).visibility =
            View.VISIBLE
        // Uses the keyToString text with the resource as fallback, and the plain resource string
        // when there is no context.
        requireView().findViewById<View>(R.id.layout_header).findViewById<AppCompatTextView>(R.id.tv_title).text =
            context?.keyToString("add_checkin_title", R.string.title_add_check_in) ?: getString(
                R.string.title_add_check_in
            )

        // The camera button in the photos header is hidden here, although onClick still handles
        // its id.
        requireView().findViewById<View>(R.id.layout_photos).findViewById<AppCompatImageView>(R.id.iv_end).visibility =
            View.GONE
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.iv_end -> {
                // Opens the camera with request code 100 and the current paths, gender and
                // identifier; onActivityResult handles the reply.
                val intent = Intent(requireActivity(), CameraActivity::class.java)
                intent.putExtra("checkInImages", imageHashMap)
                intent.putExtra("gender", viewModel.getGender())
                intent.putExtra("identifier", imageIdentifier)
                startActivityForResult(intent, 100)
            }
            R.id.iv_back -> closeActivity()
            R.id.btn_save -> {
                KeyboardUtil.hideKeyboard(activity)

                // Preventing multiple clicks using threshold of 3000 milliseconds
                if (SystemClock.elapsedRealtime() - mLastClickTime < 3000) return
                mLastClickTime = SystemClock.elapsedRealtime()

                // The event and the gallery call run on every accepted click, even when no
                // check-in is added.
                HubSpotManager.logHubSpotEvent("client_checked_in")
                showImagesInGallery()
                // A fresh UUID per save names the compressed images and the "<uuid>.jpg" file
                // passed to addCheckIn.
                val identifier = UUID.randomUUID().toString()
                // Without a cameraResponse, from the argument or the camera, save adds no check-in
                // and only closes the screen. The gallery call above still runs.
                if (cameraResponse != null) {
                    val map = CheckInUtils.getCompressedImageMap(identifier, imageHashMap)
                    viewModel.addCheckIn(targetTag, map, "${identifier}.jpg")

                    // Upload the images once the check-in is validated
                    viewModel.isValidated().removeObservers(viewLifecycleOwner)
                    // The removal above keeps one observer only, so a second save after the
                    // 3-second window doesn't leave an older observer uploading an older map.
                    // False or null emissions keep the screen open.
                    viewModel.isValidated().observe(viewLifecycleOwner) {
                        if (it == true) {
                            uploadCheckInImagesUseCase.execute(map)
                            closeActivity()
                        }
                    }
                } else {
                    closeActivity()
                }
            }
        }
    }

    /**
     * Collects paths in FRONT, SIDE, BACK order and skips missing ones; TextUtils.isEmpty treats
     * null as empty, so each !! runs only on a non-null path.
     */
    private fun showImagesInGallery() {
        val imagesList = ArrayList<String>()
        if (!TextUtils.isEmpty(imageHashMap[ProgressImageType.FRONT]))
            imagesList.add(imageHashMap[ProgressImageType.FRONT]!!)
        if (!TextUtils.isEmpty(imageHashMap[ProgressImageType.SIDE]))
            imagesList.add(imageHashMap[ProgressImageType.SIDE]!!)
        if (!TextUtils.isEmpty(imageHashMap[ProgressImageType.BACK]))
            imagesList.add(imageHashMap[ProgressImageType.BACK]!!)
        viewModel.showImagesInGallery(imagesList.toTypedArray())
    }

    /**
     * Same launch as the header camera button, plus the tapped cell's position as "index";
     * parentPosition and view are not read.
     */
    override fun onCellClicked(position: Int, parentPosition: Int, view: View) {
        val intent = Intent(requireActivity(), CameraActivity::class.java)
        intent.putExtra("index", position)
        intent.putExtra("identifier", imageIdentifier)
        intent.putExtra("checkInImages", imageHashMap)
        intent.putExtra("gender", viewModel.getGender())
        startActivityForResult(intent, 100)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && requestCode == 100) {
            val cache =
                data?.getBundleExtra("data")?.getParcelable<CameraResponse>("cameraResponse")
            // The first camera result becomes cameraResponse when there was none; otherwise only
            // its fields are overwritten below.
            if (cameraResponse == null) cameraResponse = cache
            // A missing result or identifier sets the identifier to "".
            cameraResponse?.imageIdentifier = cache?.imageIdentifier ?: ""
            // Only paths present in the result replace entries: a result with just a front path
            // leaves side and back as they were.
            cache?.frontFilePath?.let { path ->
                imageHashMap[ProgressImageType.FRONT] = path
                cameraResponse?.frontFilePath = path
            }
            cache?.sideFilePath?.let { path ->
                imageHashMap[ProgressImageType.SIDE] = path
                cameraResponse?.sideFilePath = path
            }
            cache?.backFilePath?.let { path ->
                imageHashMap[ProgressImageType.BACK] = path
                cameraResponse?.backFilePath = path
            }
            list.clear()
            list.addAll(
                viewModel.generateList(
                    imageHashMap,
                    cameraResponse?.imageIdentifier ?: ""
                )
            )
            checkInPhotosAdapter.setItems(list)
            checkInPhotosAdapter.notifyDataSetChanged()
        } else if (resultCode == Activity.RESULT_OK && requestCode == 324) {
            data?.let {
                val cache = it.getParcelableExtra<QuestionCell>("key_question_answer")
                cache?.let { cell ->
                    viewModel.updateQuestion(cell)
                }
            }
        }
    }

    override fun onCellEditClicked(model: CheckInDetailModel) {
        // Calls DetailCellListener's own implementation and adds nothing.
        super<DetailCellListener>.onCellEditClicked(model)
    }

    override fun onCheckIn(model: CheckInHeaderModel) {
        super<DetailCellListener>.onCheckIn(model)
    }

    override fun onKeyboardNextClicked(position: Int, cell: UserInputCell) {
        // The item two below the current position receives focus. With 10 items, position 8 hides
        // the keyboard and position 3 focuses the holder at 5. A holder that isn't laid out yields
        // null, and then nothing happens.
        if (position == addMeasurementsAdapter.itemCount - 2) {
            KeyboardUtil.hideKeyboard(activity)
            return
        }
        val viewHolder =
            requireView().findViewById<RecyclerView>(R.id.rv_measurements)
                .findViewHolderForLayoutPosition(position + 2)
        viewHolder?.itemView?.findViewById<EditText>(R.id.etValueText)?.requestFocus()
    }

    override fun onItemClick(selectedText: String, cell: Cell, position: Int) {
    }

    override fun onImageClicked(cell: Cell) {
        KeyboardUtil.hideKeyboard(activity)
        // Opens the body fat calculator as a bottom sheet with the profile gender and the
        // prefilled measurements below.
        val bottomSheetDialog = BodyFatCalculatorFragment.newInstance(
            UserRepository.currentUser?.user?.profile?.gender,
            getBodyFatPrefilledData()
        )
        bottomSheetDialog.show(parentFragmentManager, BodyFatCalculatorFragment.TAG)
    }

    /**
     * The map starts with HEIGHT only, so the HIPS, WAIST and NECK containsKey checks here all
     * pass. A stored "92.5" becomes 92.5, while a missing or unparsable string leaves that key
     * out. HEIGHT may map to null.
     */
    private fun getBodyFatPrefilledData(): HashMap<SUBTYPES, Double?> {
        val map = hashMapOf<SUBTYPES, Double?>(
            SUBTYPES.HEIGHT to UserRepository.currentUser?.user?.profile?.height
        )

        if (!map.containsKey(SUBTYPES.HIPS)) {
            preference.getString("hip_value", "")?.toDoubleOrNull()
                ?.let {
                    map[SUBTYPES.HIPS] = it
                }
        }
        if (!map.containsKey(SUBTYPES.WAIST)) {
            preference.getString("waist_value", "")
                ?.toDoubleOrNull()?.let {
                    map[SUBTYPES.WAIST] = it
                }
        }
        if (!map.containsKey(SUBTYPES.NECK)) {
            preference.getString("neck_value", "")
                ?.toDoubleOrNull()?.let {
                    map[SUBTYPES.NECK] = it
                }
        }
        return map
    }

    override fun onTextChange(changedText: String, cell: Cell) {
    }

    override fun onImageLoadCompleted() {}

    override fun onLastItemLoaded(cell: Cell) {}

    override fun getFragment(): BaseFragment<*> {
        return this
    }

    private fun closeActivity() {
        // Closing goes through the activity's back handling rather than finishing it directly.
        activity?.onBackPressed()
    }

    /**
     * Called with the calculator's result string; an empty value is dropped by takeIf, so no cell
     * changes. The data map is not read.
     */
    fun onCalculated(value: String, data: HashMap<SUBTYPES, Double>) {
        val measurement = value.takeIf { value1 -> value1.isNotEmpty() }?.localeDouble()
        measurement?.let {
            setBodyFatPercentage(value)
        }
    }

    private fun setBodyFatPercentage(value: String) {
        // Updates the first UserInputCell whose firestoreKey matches "Body_Fat" ignoring case,
        // reformats the value through NumberFormatter, and redraws only that row.
        for (cell in addMeasurementsAdapter.items) {
            if (cell is UserInputCell) {
                if (cell.firestoreKey.equals("Body_Fat", true)) {
                    cell.value = NumberFormatter.formatNumber(value.localeDouble())
                    addMeasurementsAdapter.notifyItemChanged(addMeasurementsAdapter.items.indexOf(cell))
                    break
                }
            }
        }
    }

    override fun onProfileQuestionnaireClick(questionType: String, questionIndex: Int) {
        // A null cell starts nothing; otherwise the answer comes back under request 324 in
        // onActivityResult. questionType is not read.
        val cell = viewModel.getQuestionCell(questionIndex)
        cell?.let {
            startActivityForResult(
                Intent(
                    requireContext(),
                    QuestionnaireActivity::class.java
                ).putExtra("key_question_cell", it), 324
            )
        }
    }
}
