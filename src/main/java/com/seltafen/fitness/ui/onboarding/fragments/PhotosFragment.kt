/*
 * Onboarding step that collects front, side and back progress photos for the step at a given
 * index. onCreate loads the step's PhotoResourceData, and viewInitialization builds three
 * PhotoCell rows seeded from the view model's saved paths. Taps open CameraActivity with request
 * code 100, and onActivityResult merges the returned file paths into the fragment's own
 * imageHashMap and the row models, then reports the map to the host. After setup, each camera
 * result and each delete, the host is told through OnDataSelected whether every mandatory photo is
 * present. saveDataToFirestore repeats that check before advancing.
 */
package com.seltafen.fitness.ui.onboarding.fragments

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.seltafen.fitness.R
import com.seltafen.fitness.modules.profile.onboarding.cell.PhotoCell
import com.seltafen.fitness.modules.profile.onboarding.interfaces.OnBoardingCheckinListener
import com.seltafen.fitness.modules.profile.onboarding.interfaces.OnDataSelected
import com.seltafen.fitness.modules.profile.onboarding.interfaces.OnDataUpdated
import com.seltafen.fitness.modules.profile.onboarding.model.layoutModels.PhotoDataModel
import com.seltafen.fitness.modules.profile.onboarding.view.stepAbstractfragments.AbstractPhotosFragment
import com.seltafen.fitness.modules.profile.onboarding.viewmodel.OnBoardingViewModel
import com.seltafen.fitness.modules.progress.model.CameraResponse
import com.seltafen.fitness.support.common.ProgressImageType
import com.seltafen.fitness.support.helper.KeyboardUtil
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.onboarding.adapter.PhotosAdapter
import com.seltafen.fitness.ui.progress.camera.CameraActivity
import com.seltafen.repository.components.CheckInImageType
import com.seltafen.repository.data.User
import java.util.EnumMap

class PhotosFragment : AbstractPhotosFragment(), PhotosAdapter.ItemButtonClick {
    /**
     * Index of this step within onboarding; null only when the fragment has no arguments.
     */
    private var currentFragmentIndex: Int? = 0
    /**
     * First camera result received; whether it carries an imageIdentifier decides if later results
     * are merged slot by slot or replace all three paths.
     */
    private var cameraResponseMain: CameraResponse? = null
    /**
     * Identifier from the latest camera result; once set, a tap reopens the camera for that single
     * slot instead of starting a fresh capture.
     */
    private var imageIdentifier: String? = null
    lateinit var photoData: OnBoardingViewModel.PhotoResourceData
    val rvAdapter: PhotosAdapter by lazy {
        PhotosAdapter(this@PhotosFragment)
    }

    /**
     * Cells handed to the adapter; also acts as the guard that lets setData build the rows only
     * once per fragment instance.
     */
    val list = mutableListOf<Cell>()
    /**
     * Row models in FRONT, SIDE, BACK order, read and updated by position 0, 1 and 2.
     */
    var photoDataModel: ArrayList<PhotoDataModel> = arrayListOf()
    /**
     * Local photo path for each image type; a null value means that photo is missing for
     * isAllPhotoAvailable and allGood.
     */
    private var imageHashMap = EnumMap<ProgressImageType, String?>(ProgressImageType::class.java)

    companion object {
        // isSkipping is stored under "is_skipping" and read once by finalizeKeyboardState.
        fun newInstance(currentFragmentIndex: Int, isSkipping: Boolean = false): PhotosFragment {
            val fragment = PhotosFragment()
            val args = Bundle()
            args.putInt("currentFragmentIndex", currentFragmentIndex)
            args.putBoolean("is_skipping", isSkipping)
            fragment.arguments = args
            return fragment
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // photoData must be loaded here because viewInitialization reads it; with no arguments the
        // index is null and photoData stays uninitialized.
        currentFragmentIndex = arguments?.getInt("currentFragmentIndex", 0)
        currentFragmentIndex?.let {
            photoData = getData(it)
        }
    }

    override fun getLayoutRes(): Int = R.layout.fragment_photos

    override fun viewInitialization(view: View) {
        super.viewInitialization(view)
        requireView().findViewById<AppCompatTextView>(R.id.tvHeader).text = photoData.title
        requireView().findViewById<RecyclerView>(R.id.rvPhoto).layoutManager =
            LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        requireView().findViewById<RecyclerView>(R.id.rvPhoto).adapter = rvAdapter
        // Rows are built before the availability check below so imageHashMap already holds the
        // paths copied from the view model.
        setData()
        (activity as OnDataSelected).onDataSelected(isAllPhotoAvailable())
        finalizeKeyboardState()
    }

    /**
     * Reads the "is_skipping" argument, removes it from the arguments and hides
     * the keyboard unless the fragment was opened while skipping.
     */
    private fun finalizeKeyboardState() {
        val isSkipping = arguments?.getBoolean("is_skipping", false) ?: false

        // Perform cleanup
        arguments?.remove("is_skipping")

        // Only hide the keyboard when not skipping
        if (!isSkipping) {
            KeyboardUtil.alwaysHideKeyboard(activity)
        }
    }

    /**
     * A type blocks completion only when its flag is true and its path is null; a false or null
     * flag never blocks. Example: front and back required, only front present, returns false.
     */
    private fun isAllPhotoAvailable(): Boolean {
        if (photoData?.back == true && imageHashMap.get(ProgressImageType.BACK) == null) return false
        if (photoData?.front == true && imageHashMap.get(ProgressImageType.FRONT) == null) return false
        if (photoData?.side == true && imageHashMap.get(ProgressImageType.SIDE) == null) return false
        return true
    }

    private fun setData() {
        // Runs only while list is empty, so a repeated viewInitialization does not add a second
        // set of rows.
        if (list.isNullOrEmpty()) {
            // add(index, …) throws unless the index is at most the current size, so these three
            // inserts depend on the FRONT, SIDE and BACK ordinals fitting that order.
            photoDataModel.add(
                CheckInImageType.FRONT.ordinal,
                PhotoDataModel(
                    text = R.string.add_front,
                    isMandatory = photoData.front == true
                )
            )
            photoDataModel.add(
                CheckInImageType.SIDE.ordinal,
                PhotoDataModel(
                    text = R.string.add_side,
                    isMandatory = photoData.side == true
                )
            )
            photoDataModel.add(
                CheckInImageType.BACK.ordinal,
                PhotoDataModel(
                    text = R.string.add_back,
                    isMandatory = photoData.back == true
                )
            )
            // Each row's url comes from the view model's saved path for its type, and the same
            // value is copied into imageHashMap so later checks see photos taken earlier.
            photoDataModel.forEachIndexed { index, photoDataModel ->
                val photoCell = PhotoCell(photoDataModel).apply {
                    this.photoDataModel.url =
                        if (index == CheckInImageType.FRONT.ordinal) {
                            imageHashMap[ProgressImageType.FRONT] =
                                viewModel.imageHashMap.get(ProgressImageType.FRONT)
                            viewModel.imageHashMap.get(ProgressImageType.FRONT)
                        } else if (index == CheckInImageType.SIDE.ordinal) {
                            imageHashMap[ProgressImageType.SIDE] =
                                viewModel.imageHashMap.get(ProgressImageType.SIDE)
                            viewModel.imageHashMap.get(ProgressImageType.SIDE)
                        } else if (index == CheckInImageType.BACK.ordinal) {
                            imageHashMap[ProgressImageType.BACK] =
                                viewModel.imageHashMap.get(ProgressImageType.BACK)
                            viewModel.imageHashMap.get(ProgressImageType.BACK)
                        } else {
                            ""
                        }
                }
                list.add(index, photoCell)
            }
            rvAdapter.setData(list)
        }
    }

    /**
     * With no identifier yet, the camera opens for a new capture with the user's gender; otherwise
     * onSinglePhotoClick reopens it for the tapped position with the current paths.
     */
    override fun onItemClick(position: Int) {
        imageIdentifier?.let {
            onSinglePhotoClick(
                position,
                it,
                imageHashMap
            )
        } ?: run {
            KeyboardUtil.hideKeyboard(requireActivity())
            val intent = Intent(activity, CameraActivity::class.java)

            intent.putExtra(
                "gender",
                (viewModel.userData.data() as? User)?.profile?.gender
            )
            // Request code 100 is the only code onActivityResult handles.
            startActivityForResult(intent, 100)
        }
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled or failed results skip the merge but still reach the availability report at
        // the end.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                100 -> {
                    var cameraResponse = data?.getBundleExtra("data")
                        ?.getParcelable<CameraResponse>("cameraResponse")

                    // Merge mode: only paths present in the response overwrite a slot, so retaking
                    // one photo keeps the other two. Example: a response with only sideFilePath
                    // set updates row 1 and leaves rows 0 and 2 untouched.
                    if (cameraResponseMain?.imageIdentifier != null) {
                        cameraResponse?.frontFilePath?.let {
                            imageHashMap[ProgressImageType.FRONT] = it
                            cameraResponse?.frontFilePath = it
                            photoDataModel.get(0).url = imageHashMap[ProgressImageType.FRONT]
                            rvAdapter.notifyItemChanged(0)
                        }
                        cameraResponse?.sideFilePath?.let {
                            imageHashMap[ProgressImageType.SIDE] = it
                            cameraResponse?.sideFilePath = it
                            photoDataModel.get(1).url = imageHashMap[ProgressImageType.SIDE]
                            rvAdapter.notifyItemChanged(1)
                        }
                        cameraResponse?.backFilePath?.let {
                            imageHashMap[ProgressImageType.BACK] = it
                            cameraResponse?.backFilePath = it
                            photoDataModel.get(2).url = imageHashMap[ProgressImageType.BACK]
                            rvAdapter.notifyItemChanged(2)
                        }
                    } else {
                        // Replace mode: all three slots take the response's paths, nulls included,
                        // and the response becomes cameraResponseMain.
                        imageHashMap[ProgressImageType.FRONT] = cameraResponse?.frontFilePath
                        imageHashMap[ProgressImageType.BACK] = cameraResponse?.backFilePath
                        imageHashMap[ProgressImageType.SIDE] = cameraResponse?.sideFilePath
                        cameraResponseMain = cameraResponse
                        setImageData(imageHashMap)
                    }
                    // Stored so the next tap goes through onSinglePhotoClick.
                    imageIdentifier = cameraResponse?.imageIdentifier
                    (activity as (OnBoardingCheckinListener)).onPhotoClicked(imageHashMap)
                }
            }
        }
        (activity as OnDataSelected).onDataSelected(isAllPhotoAvailable())
    }

    /**
     * Passes the position, identifier and full path map so CameraActivity can retake one slot; its
     * result comes back through onActivityResult under request code 100.
     */
    private fun onSinglePhotoClick(
        position: Int,
        imageIdentifier: String,
        imageHashMap: EnumMap<ProgressImageType, String?>
    ) {
        val abs = Intent(requireActivity(), CameraActivity::class.java)
        abs.putExtra("index", position);
        abs.putExtra("identifier", imageIdentifier);
        abs.putExtra("checkInImages", imageHashMap);
        abs.putExtra("gender", viewModel.getGender())
        startActivityForResult(abs, 100)
    }


    /**
     * Writes the three paths into the row models by ordinal, then hands the cell list to the
     * adapter again so it redraws.
     */
    private fun setImageData(imageHashMap: EnumMap<ProgressImageType, String?>) {
        photoDataModel.get(CheckInImageType.FRONT.ordinal).url =
            imageHashMap[ProgressImageType.FRONT]
        photoDataModel.get(CheckInImageType.SIDE.ordinal).url = imageHashMap[ProgressImageType.SIDE]
        photoDataModel.get(CheckInImageType.BACK.ordinal).url = imageHashMap[ProgressImageType.BACK]
        rvAdapter.setData(list)
    }

    /**
     * Setting the path to null rather than removing the key makes this type count as missing in
     * isAllPhotoAvailable; the row's url becomes an empty string for display.
     */
    override fun onPhotoDelete(position: Int) {
        if (position == CheckInImageType.FRONT.ordinal) {
            imageHashMap.put(ProgressImageType.FRONT, null)
        } else if (position == CheckInImageType.SIDE.ordinal) {
            imageHashMap.put(ProgressImageType.SIDE, null)
        } else if (position == CheckInImageType.BACK.ordinal) {
            imageHashMap.put(ProgressImageType.BACK, null)
        }
        photoDataModel.get(position).url = ""
        rvAdapter.notifyItemChanged(position)
        (activity as OnDataSelected).onDataSelected(isAllPhotoAvailable())
    }

    private var value: ArrayList<String>? = arrayListOf()
    /**
     * When no mandatory photo is missing, it records the done label in value and asks the host to
     * move on; otherwise it shows a toast naming the missing types.
     */
    fun saveDataToFirestore() {
        val missedPhoto = allGood()
        if (missedPhoto.isEmpty()) {
            value?.clear()
            value?.add(getString(com.seltafen.fitness.ui.R.string.done))
            startNext()
        } else {
            showError(missedPhoto)
        }
    }

    /**
     * Names are joined with the default ", " separator in lower case, e.g. [FRONT, BACK] gives
     * "front, back".
     */
    private fun showError(missedPhoto: List<ProgressImageType>) {
        showToast(
            getString(
                R.string.image_mandatory_msg,
                missedPhoto.joinToString {
                    it.name.lowercase()
                }))
    }

    private fun startNext() {
        (activity as OnDataUpdated).setOnDataUpdated()
    }

    /**
     * Returns an empty list whenever isAllPhotoAvailable passes; otherwise it lists the required
     * types with no path, in FRONT, SIDE, BACK order. Example: side and back required and only
     * side taken gives [BACK].
     */
    private fun allGood(): MutableList<ProgressImageType> {
        val isFrontAvailable = isMandateDone(imageHashMap[ProgressImageType.FRONT], photoData.front)
        val isSideAvailable = isMandateDone(imageHashMap[ProgressImageType.SIDE], photoData.side)
        val isBackAvailable = isMandateDone(imageHashMap[ProgressImageType.BACK], photoData.back)
        val mandateList = mutableListOf<ProgressImageType>()
        if (!isAllPhotoAvailable()) {
            if (!isFrontAvailable) {
                mandateList.add(ProgressImageType.FRONT)
            }
            if (!isSideAvailable) {
                mandateList.add(ProgressImageType.SIDE)
            }
            if (!isBackAvailable) {
                mandateList.add(ProgressImageType.BACK)
            }
        }
        return mandateList
    }

    /**
     * A photo counts as done when its flag is not true, or when any non-null path exists, even an
     * empty string.
     */
    private fun isMandateDone(image: String?, isMandatory: Boolean?): Boolean {
        if (isMandatory != true) {
            return true
        } else if (image != null) {
            return true
        }
        return false
    }
}
