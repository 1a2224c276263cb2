/*
 * Runs a three-page camera pager for front, side and back pose photos, where each page is filled
 * by a live capture, a cropped gallery image or, in check-in mode, an image file named in an
 * intent map. onCreate wires the adapter and listeners, reads the intent extras after the pager's
 * next message-queue turn and asks for permissions. onStart waits for the first layout pass to
 * size the camera feed and attach the preview. A capture flows through the picture callback into
 * onImageCaptured, which stores the bytes, marks the page in clickedEntries and lets updateUI
 * switch that page from capture mode to retake mode. Saving runs savePhotosToFiles on the IO
 * dispatcher and needs sizing, which exists only after setCameraView has run.
 */
package com.seltafen.fitness.ui.progress.camera

import android.app.Activity
import android.content.Intent
import android.graphics.PorterDuff
import android.hardware.Camera
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.viewpager2.widget.ViewPager2
import com.seltafen.fitness.R
import com.seltafen.fitness.modules.progress.model.CamMeasurement
import com.seltafen.fitness.modules.progress.model.CameraPicture
import com.seltafen.fitness.modules.progress.view.camera.AbstractCameraActivity
import com.seltafen.fitness.support.common.ProgressImageType
import com.seltafen.fitness.support.extension.getColorFromRes
import com.seltafen.fitness.support.extension.setSafeOnClickListener
import com.seltafen.fitness.support.extension.showLongToast
import com.seltafen.fitness.support.extension.showShortToast
import com.seltafen.fitness.support.helper.KeyboardUtil
import com.seltafen.fitness.ui.cropper.CropImage
import com.seltafen.fitness.ui.cropper.CropImageView
import com.seltafen.fitness.ui.helper.CountDownTimerHelper
import com.seltafen.fitness.ui.progress.adapter.CameraViewpagerFragmentAdapter
import com.seltafen.repository.util.AnalyticsUtils
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.util.EnumMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class CameraActivity : AbstractCameraActivity(), View.OnClickListener {

    /**
     * Request code passed to requestPermission; onRequestPermissionsResult reacts only to this
     * code, so a different value here must be changed in both places together.
     */
    private val RC_CAMERA_EXTERNAL_READ_WRITE_STORAGE = 801
    /**
     * The same array is used to request access and, in onStart, to decide whether the loading view
     * can be dropped right away.
     */
    private val permissions = arrayOf(
        cameraPermission,
        readExternalStoragePermission,
        writeExternalStorage
    )

    /**
     * Lazy, so the adapter is built on first use in setView, when supportFragmentManager and
     * lifecycle are ready to hand over.
     */
    private val viewpagerFragmentAdapter: CameraViewpagerFragmentAdapter by lazy {
        CameraViewpagerFragmentAdapter(supportFragmentManager, lifecycle)
    }

    /**
     * Lazy, so the tvTimerText lookup happens on first use in setView rather than at construction,
     * when the activity has no views yet.
     */
    private val countDownTimer: CountDownTimerHelper by lazy {
        val view = findViewById<TextView>(R.id.tvTimerText)
        // When the countdown reaches its end it does the same as an immediate capture in
        // onCaptureClick, then hides the countdown text shown by startTimer.
        CountDownTimerHelper(view, isCountingDown = false, onTimerFinish = {
            logSocialSharePhotoCaptureAnalyticEvent()
            takePicture()
            findViewById<AppCompatTextView>(R.id.tvTimerText).visibility = View.GONE
        })
    }

    /**
     * When true, onPageSelected preloads the pose image from imagesMap instead of leaving the page
     * for a live capture.
     */
    private var fromCheckIn = false
    /**
     * Hides the skip button in capture mode; captureModeView re-shows it when fromSocialShare is
     * also set.
     */
    private var singleImageMode = false
    private var fromSocialShare = false
    /**
     * Assigned only in the checkInImages branch of updateBundleData; onPageSelected reads it only
     * when fromCheckIn is true, and that flag is set in the same branch, so it is never read
     * uninitialised.
     */
    private lateinit var imagesMap: Map<ProgressImageType, String>
    /**
     * Assigned in setCameraView. setPreview, onSaveClick and onSkipClick read it, and reading it
     * earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var sizing: CamMeasurement
    /**
     * Kept as a field so updateBundleData can invoke onPageSelected directly when the pager does
     * not report a page change.
     */
    private lateinit var pageChangeCallback: ViewPager2.OnPageChangeCallback

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With ViewPager2 semantics, pages up to three away from the current one stay attached, so
        // moving between poses does not recreate their fragments.
        findViewById<ViewPager2>(R.id.vpCamera).offscreenPageLimit = 3
        setView()
        // Posted to the pager's message queue, so the extras are applied after the current setup
        // work, once the adapter and callback are in place.
        findViewById<ViewPager2>(R.id.vpCamera).post {
            updateBundleData()
        }
        requestPermission(this, permissions, RC_CAMERA_EXTERNAL_READ_WRITE_STORAGE)
        KeyboardUtil.alwaysHideKeyboard(this)
    }

    private fun updateBundleData() {
        // uuid keeps its prior value unless the extra exists; an extra holding null becomes an
        // empty string.
        if (intent.hasExtra("identifier")){
            uuid = intent.getStringExtra("identifier") ?: ""
        }
        if (intent.hasExtra("checkInImages")) {
            singleImageMode = true
            fromCheckIn = true
            // The cast is unchecked; a missing extra or a value that is not a map falls back to an
            // empty EnumMap, so onPageSelected finds no path and loads nothing.
            @Suppress("UNCHECKED_CAST")
            imagesMap = intent.getSerializableExtra("checkInImages") as? Map<ProgressImageType, String>
                ?: EnumMap(ProgressImageType::class.java)
            val index = intent.getIntExtra("index", CameraPicture.FRONT_PIC.value)
            // ViewPager2 does not call onPageSelected when the requested item is already current,
            // so in that case the callback is invoked by hand to make the preload happen for that
            // index.
            val alreadyShown = findViewById<ViewPager2>(R.id.vpCamera).currentItem == index
            findViewById<ViewPager2>(R.id.vpCamera).setCurrentItem(index)
            if (alreadyShown) pageChangeCallback.onPageSelected(index)
            // Swiping is off, so the page chosen by index is the only page this screen shows.
            findViewById<ViewPager2>(R.id.vpCamera).isUserInputEnabled = false
            findViewById<AppCompatImageView>(R.id.btnDoneCentre).visibility = View.GONE
            // Leaves only the label for this pose visible and highlights it.
            highlightBottomText(index)
            if (intent.hasExtra("checkInEditData")) {
                findViewById<AppCompatTextView>(R.id.btnSkip).visibility = View.GONE
            }
            updateUI()
        }
        if (intent.hasExtra("social_share")) {
            singleImageMode = true
            fromSocialShare = true
            // Sharing turns the grid off and hides its toggle, then anchors the switch-camera
            // button to the parent's end with bias 1 so it sits at the right edge.
            gridVisible = false
            findViewById<AppCompatImageView>(R.id.ivGridToggle).visibility = View.GONE
            val cus = findViewById<View>(R.id.ivSwitchCamera).layoutParams as ConstraintLayout.LayoutParams
            cus.endToEnd = findViewById<ConstraintLayout>(R.id.constraintLayout).id
            cus.horizontalBias = 1f
            findViewById<View>(R.id.ivSwitchCamera).layoutParams = cus
            // fromSocialShare was set just above, so this does reach the view model and hides the
            // body grid lines in the back-position preview.
            controlVisibilityOfBackPositionPreview(false)
            findViewById<View>(R.id.selectors).visibility = View.INVISIBLE

            // Unlike the check-in branch, nothing is preloaded here, so the page opens in capture
            // mode for a fresh photo.
            val index = intent.getIntExtra("index", CameraPicture.FRONT_PIC.value)
            findViewById<ViewPager2>(R.id.vpCamera).setCurrentItem(index)
            findViewById<ViewPager2>(R.id.vpCamera).isUserInputEnabled = false
            findViewById<AppCompatImageView>(R.id.btnDoneCentre).visibility = View.GONE
            findViewById<AppCompatImageView>(R.id.exitButton).visibility = View.INVISIBLE
            findViewById<AppCompatImageView>(R.id.backButton).visibility = View.VISIBLE
            updateUI()
        }
        // Applied after both branches, so gender reaches the adapter in every mode; a null extra
        // is passed through unchanged.
        if (intent.hasExtra("gender"))
            viewpagerFragmentAdapter.setGender(intent.getStringExtra("gender"))
    }


    //region camera setup
    private fun highlightBottomText(index: Int) {
        // Only hides the other two labels and never re-shows them, so it suits the single-image
        // modes; an index matching no pose changes nothing.
        when (index) {
            CameraPicture.FRONT_PIC.value -> {
                findViewById<AppCompatTextView>(R.id.tvBack).visibility = View.GONE
                findViewById<AppCompatTextView>(R.id.tvSide).visibility = View.GONE
                findViewById<AppCompatTextView>(R.id.tvFront).setTextColor(getColorFromRes(R.color.marigold))
            }
            CameraPicture.SIDE_PIC.value -> {
                findViewById<AppCompatTextView>(R.id.tvBack).visibility = View.GONE
                findViewById<AppCompatTextView>(R.id.tvFront).visibility = View.GONE
                findViewById<AppCompatTextView>(R.id.tvSide).setTextColor(getColorFromRes(R.color.marigold))
            }
            CameraPicture.BACK_PIC.value -> {
                findViewById<AppCompatTextView>(R.id.tvFront).visibility = View.GONE
                findViewById<AppCompatTextView>(R.id.tvSide).visibility = View.GONE
                findViewById<AppCompatTextView>(R.id.tvBack).setTextColor(getColorFromRes(R.color.marigold))
            }
        }
    }

    /**
     * The adapter is set before setListeners registers the page callback, and the countdown is
     * bound to this activity's lifecycle on its first, lazy creation.
     */
    private fun setView() {
        findViewById<ViewPager2>(R.id.vpCamera).adapter = viewpagerFragmentAdapter
        countDownTimer.bindToLifecycle(this)
        setListeners()
        updateUI()
    }

    private fun setListeners() {
        // These locals are captured by the callback object below and act as its state across
        // successive scroll and select events.
        var lastScrollState = 0
        var isScrolledByUser = false
        var lastSelectedPosition = 0

        pageChangeCallback = object : ViewPager2.OnPageChangeCallback() {

            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                // Normal mode: refresh the UI using the previous position before recording the new
                // one, so updateUI can tell which page the user left.
                if (!fromCheckIn) {
                    updateUI(isScrolledByUser, lastSelectedPosition, fromPositionChanged = true)
                    lastSelectedPosition = position
                } else {
                    when (position) {
                        CameraPicture.FRONT_PIC.value -> imagesMap[ProgressImageType.FRONT]?.let {
                            viewModel.updateImageCollection(File(it).readBytes(), position)
                            clickedEntries[position] = true
                            enableDisableCTA(true)
                            highlightBottomText(position)
                            uiLogic(true, false)
                        }
                        CameraPicture.SIDE_PIC.value -> imagesMap[ProgressImageType.SIDE]?.let {
                            viewModel.updateImageCollection(File(it).readBytes(), position)
                            clickedEntries[position] = true
                            enableDisableCTA(true)
                            highlightBottomText(position)
                            uiLogic(true, false)
                        }
                        CameraPicture.BACK_PIC.value -> imagesMap[ProgressImageType.BACK]?.let {
                            clickedEntries[position] = true
                            enableDisableCTA(true)
                            highlightBottomText(position)
                            uiLogic(true, false)
                            viewModel.updateImageCollection(File(it).readBytes(), position)
                        }
                    }
                }
            }

            // Tracks whether a page change was started by the user dragging the pager
            override fun onPageScrollStateChanged(state: Int) {
                super.onPageScrollStateChanged(state)
                // Dragging restarts the preview so the page being swiped in shows the live feed.
                if (state == ViewPager2.SCROLL_STATE_DRAGGING)
                    startPreview()
                // DRAGGING followed by SETTLING marks a user swipe, and SETTLING to IDLE clears
                // it. A programmatic setCurrentItem goes from IDLE to SETTLING, so the flag stays
                // false for it.
                if (lastScrollState == ViewPager2.SCROLL_STATE_DRAGGING && state == ViewPager2.SCROLL_STATE_SETTLING)
                    isScrolledByUser = true
                else if (lastScrollState == ViewPager2.SCROLL_STATE_SETTLING && state == ViewPager2.SCROLL_STATE_IDLE)
                    isScrolledByUser = false
                lastScrollState = state
            }
        }
        findViewById<ViewPager2>(R.id.vpCamera).registerOnPageChangeCallback(pageChangeCallback)

        // Most controls get a listener here; onClick maps the same views to the same handlers, and
        // the three pose labels tvFront, tvSide and tvBack are handled only there.
        findViewById<AppCompatImageView>(R.id.exitButton).setSafeOnClickListener { onBackPressed() }
        findViewById<AppCompatImageView>(R.id.backButton).setSafeOnClickListener { onBackPressed() }
        findViewById<AppCompatImageView>(R.id.ivTimer).setSafeOnClickListener { onTimerClick() }
        findViewById<AppCompatImageView>(R.id.ivFlash).setSafeOnClickListener { onFlashClick() }
        findViewById<AppCompatImageView>(R.id.ivSwitchCamera).setSafeOnClickListener { onSwitchCameraClick() }
        findViewById<AppCompatImageView>(R.id.ivGridToggle).setSafeOnClickListener { onGridToggleClick() }
        findViewById<AppCompatButton>(R.id.btnCapture).setSafeOnClickListener { onCaptureClick() }
        findViewById<AppCompatImageView>(R.id.btnDoneCentre).setSafeOnClickListener { onSaveClick() }
        findViewById<AppCompatImageView>(R.id.ivNext).setSafeOnClickListener { onNextClick() }
        findViewById<AppCompatButton>(R.id.btnDone).setSafeOnClickListener { onSaveClick() }
        findViewById<AppCompatImageView>(R.id.btnGallery).setSafeOnClickListener { onGalleryImageClicked() }
        findViewById<AppCompatButton>(R.id.btnRetake).setSafeOnClickListener { onRetakeClick() }
        findViewById<AppCompatTextView>(R.id.btnSkip).setSafeOnClickListener { onSkipClick() }
    }

    override fun onClick(v: View?) {
        // Each branch compares the clicked view by equality against a fresh lookup of each
        // control.
        when (v) {
            findViewById<AppCompatTextView>(R.id.tvFront) -> findViewById<ViewPager2>(R.id.vpCamera).setCurrentItem(
                CameraPicture.FRONT_PIC.value,
                true
            )
            findViewById<AppCompatTextView>(R.id.tvSide) -> findViewById<ViewPager2>(R.id.vpCamera).setCurrentItem(CameraPicture.SIDE_PIC.value, true)
            findViewById<AppCompatTextView>(R.id.tvBack) -> findViewById<ViewPager2>(R.id.vpCamera).setCurrentItem(CameraPicture.BACK_PIC.value, true)
            findViewById<AppCompatImageView>(R.id.ivNext) -> onNextClick()
            findViewById<AppCompatImageView>(R.id.btnDoneCentre) -> onSaveClick()
            findViewById<AppCompatButton>(R.id.btnRetake) -> onRetakeClick()
            findViewById<AppCompatImageView>(R.id.exitButton) -> onBackPressed()
            findViewById<AppCompatButton>(R.id.btnCapture) -> onCaptureClick()
            findViewById<AppCompatImageView>(R.id.ivSwitchCamera) -> onSwitchCameraClick()
            findViewById<AppCompatImageView>(R.id.ivTimer) -> onTimerClick()
            findViewById<AppCompatImageView>(R.id.ivFlash) -> onFlashClick()
            findViewById<AppCompatImageView>(R.id.ivGridToggle) -> onGridToggleClick()
            findViewById<AppCompatTextView>(R.id.btnSkip) -> onSkipClick()
            findViewById<AppCompatImageView>(R.id.btnGallery) -> onGalleryImageClicked()
            findViewById<AppCompatImageView>(R.id.backButton) -> onBackPressed()
        }
    }

    private fun onGalleryImageClicked() {
        // Opens the cropper with a fixed 2:3 aspect ratio and no rotation or flipping, and asks
        // for a 3000 by 4000 output. The result comes back in onActivityResult under
        // CROP_IMAGE_ACTIVITY_REQUEST_CODE.
        CropImage.activity()
            .setGuidelines(CropImageView.Guidelines.OFF)
            .setAllowCounterRotation(false)
            .setAllowFlipping(false)
            .setAllowRotation(false)
            .setAspectRatio(2, 3)
            .setFixAspectRatio(true)
            .setRequestedSize(3000, 4000)
            .start(this)
    }

    private fun onGridToggleClick() {
        // Flips the flag, swaps the icon, and passes the new state together with clickedEntries to
        // every page through the adapter.
        gridVisible = !gridVisible
        findViewById<AppCompatImageView>(R.id.ivGridToggle).setImageDrawable(
            ContextCompat.getDrawable(
                this,
                if (gridVisible) R.drawable.ic_grid_on else R.drawable.ic_grid_off
            )
        )
        viewpagerFragmentAdapter.toggleGrid(gridVisible, clickedEntries)
    }

    private fun onFlashClick() {
        // The icon is chosen from the value isFlashTurnedOn returns at the moment of the tap.
        findViewById<AppCompatImageView>(R.id.ivFlash).setImageResource(if (isFlashTurnedOn()) R.drawable.ic_flash_button_on else R.drawable.ic_flash_button_off)
    }

    private fun onSaveClick() {
        findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
        // Saving runs on the IO dispatcher; the progress bar is shown first on the main thread,
        // and the call reads sizing.
        launch(Dispatchers.IO) {
            savePhotosToFiles(sizing)
        }
    }

    private fun onNextClick() {
        val vp = findViewById<ViewPager2>(R.id.vpCamera)
        // From the front page Next goes to the side page; from any other page it goes to the back
        // page, so on the back page it stays put.
        vp.setCurrentItem(
            when (vp.currentItem) {
                CameraPicture.FRONT_PIC.value -> CameraPicture.SIDE_PIC.value

                else -> CameraPicture.BACK_PIC.value
            }, true
        )
    }

    private fun onRetakeClick() {
        // Returns the current page to capture mode: preview restarted, stored image cleared,
        // adapter page reset and the clicked flag dropped before updateUI picks the controls.
        startPreview()
        val index = findViewById<ViewPager2>(R.id.vpCamera).currentItem
        updateImageCollection(null, index)
        viewpagerFragmentAdapter.retake(index)
        controlVisibilityOfBackPositionPreview(false)
        clickedEntries[index] = false
        updateUI()
    }

    private fun controlVisibilityOfBackPositionPreview(isVisible: Boolean) {
        if (fromSocialShare)
            viewModel.visibilityBodyGridLineInBackPositionCameraPreview(isVisible)
    }

    private fun onTimerClick() {

        // Cycles the self-timer through 0, 3 and 10 seconds, then back to 0. Any other value also
        // resets to 0, and the tint is marigold while a timer is set and white when it is off.
        when (currentTime) {
            0 -> {
                currentTime = 3
                findViewById<AppCompatImageView>(R.id.ivTimer).apply {
                    setColorFilter(getColorFromRes(R.color.marigold), PorterDuff.Mode.SRC_IN)
                    setImageResource(R.drawable.ic_capture_3s)
                }
            }
            3 -> {
                currentTime = 10
                findViewById<AppCompatImageView>(R.id.ivTimer).apply {
                    setColorFilter(getColorFromRes(R.color.marigold), PorterDuff.Mode.SRC_IN)
                    setImageResource(R.drawable.ic_capture_10s)
                }
            }

            else -> {
                currentTime = 0
                findViewById<AppCompatImageView>(R.id.ivTimer).apply {
                    setColorFilter(getColorFromRes(R.color.white), PorterDuff.Mode.SRC_IN)
                    setImageResource(R.drawable.ic_capture_timer_button_off)
                }
            }
        }

    }

    private fun onCaptureClick() {
        try {
            // Controls are locked before capturing. They are unlocked by onImageCaptured once the
            // picture arrives, or here only if the call throws synchronously. With a timer running
            // they stay locked until capture completes.
            enableDisableCTA(false)
            if (currentTime == 0) {
                logSocialSharePhotoCaptureAnalyticEvent()
                takePicture()
            } else {
                startTimer()
            }
        } catch (e: Exception) {
            enableDisableCTA(true)
            showShortToast(getString(R.string.toast_update_failure))
        }
    }

    private fun startTimer() {
        // The text is made visible here and hidden again by the timer's finish handler.
        findViewById<AppCompatTextView>(R.id.tvTimerText).visibility = View.VISIBLE
        countDownTimer.startTimer(currentTime)
    }

    private fun onSwitchCameraClick() {
        // Runs on the main dispatcher in a fixed order: hide the frame and the grid, show the
        // loader, detach the preview, switch the camera, wait 30 ms, reattach the preview at the
        // stored sizing, then wait a further 1000 ms before revealing the frame and restoring the
        // grid.
        launch(Dispatchers.Main) {
            findViewById<FrameLayout>(R.id.cameraFrame).visibility = View.INVISIBLE
            if (gridVisible)
                viewpagerFragmentAdapter.toggleGrid(false, clickedEntries)

            changeVisibility(View.VISIBLE, findViewById<View>(R.id.loadingView))
            findViewById<FrameLayout>(R.id.cameraFrame).removeAllViews()
            switchCamera()
            delay(30)
            changeVisibility(View.VISIBLE, findViewById<ProgressBar>(R.id.progressBar))
            setPreview(checkCameraHardware())
            delay(1000)
            findViewById<FrameLayout>(R.id.cameraFrame).visibility = View.VISIBLE
            changeVisibility(View.GONE, findViewById<View>(R.id.loadingView), findViewById<ProgressBar>(R.id.progressBar))
            if (gridVisible)
                viewpagerFragmentAdapter.toggleGrid(true, clickedEntries)
        }

    }

    private fun setPreview(isCameraAvailable: Boolean) {
        // Attaches mPreview at the feed size and horizontal offset from sizing. If the camera is
        // unavailable or mPreview is null, the frame is left empty.
        if (isCameraAvailable) {
            val width = sizing.feedWidth
            val height = sizing.feedHeight
            val params = FrameLayout.LayoutParams(width, height)
            mPreview?.let { mPreview ->
                mPreview.x = sizing.feedX
                mPreview.layoutParams = params
                findViewById<FrameLayout>(R.id.cameraFrame).addView(mPreview)
            }
        }
    }

    /**
     * The getter reads pictureCallback at access time, so declaring that property below does not
     * matter once construction has finished.
     */
    override val mPicture: Camera.PictureCallback
        get() = pictureCallback

    private val pictureCallback = Camera.PictureCallback { data, _ ->
        onImageCaptured(data)
    }

    private fun onImageCaptured(data: ByteArray, fromCrop: Boolean = false) {
        // The page index is read first, so the image goes to whichever page was showing when the
        // picture arrived.
        val index = findViewById<ViewPager2>(R.id.vpCamera).currentItem
        stopPreview()
        setPreviewDisplay()
        // fromCrop is true only for gallery images coming through onActivityResult.
        updateImageCollection(data, index, fromCrop = fromCrop)
        clickedEntries[index] = true
        enableDisableCTA(true)
        updateUI()
    }

    private fun updateUI(
        fromUserSwipe: Boolean = false,
        lastSelectedPosition: Int = 0,
        fromPositionChanged: Boolean = false
    ) {
        // Label colours: the current page is marigold, a page with an image is white, and any
        // other page is 30 percent white. For example, standing on side with only front captured
        // gives front white, side marigold and back dim.
        val position = findViewById<ViewPager2>(R.id.vpCamera).currentItem
        val front = clickedEntries[CameraPicture.FRONT_PIC.value]
        val side: Boolean = clickedEntries[CameraPicture.SIDE_PIC.value]
        val back = clickedEntries[CameraPicture.BACK_PIC.value]

        findViewById<AppCompatTextView>(R.id.tvFront).setTextColor(
            when {
                position == CameraPicture.FRONT_PIC.value -> getColorFromRes(R.color.marigold)
                front -> getColorFromRes(R.color.white)
                else -> getColorFromRes(com.seltafen.fitness.ui.R.color.white_30alpha)
            }
        )

        findViewById<AppCompatTextView>(R.id.tvSide).setTextColor(
            when {
                position == CameraPicture.SIDE_PIC.value -> getColorFromRes(R.color.marigold)
                side -> getColorFromRes(R.color.white)
                else -> getColorFromRes(com.seltafen.fitness.ui.R.color.white_30alpha)
            }
        )

        findViewById<AppCompatTextView>(R.id.tvBack).setTextColor(
            when {
                position == CameraPicture.BACK_PIC.value -> getColorFromRes(R.color.marigold)
                back -> getColorFromRes(R.color.white)
                else -> getColorFromRes(com.seltafen.fitness.ui.R.color.white_30alpha)
            }
        )

        // Picks retake or capture mode from whether the current page already has an image.
        uiLogic(clickedEntries[position], fromPositionChanged)

        // Only a user swipe forward marks the page just left as skipped, and only if it has no
        // image. Swiping from 0 to 1 without capturing sets skippedEntries[0] to true; a backward
        // swipe leaves the flags alone.
        if (fromUserSwipe && lastSelectedPosition < position) {
            skippedEntries[lastSelectedPosition] = !clickedEntries[lastSelectedPosition]
        }
    }

    private fun onSkipClick() {
        // Normal flow: mark the page as skipped and move on. On the back page Next cannot advance,
        // so skipping there starts the save instead.
        if (!fromSocialShare) {
            val position = findViewById<ViewPager2>(R.id.vpCamera).currentItem
            skippedEntries[position] = true
            onNextClick()
            if (position == CameraPicture.BACK_PIC.value) {
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
                launch(Dispatchers.IO) {
                    savePhotosToFiles(sizing)
                }
            }
        } else {
            // Social share: skipping logs the event and ends the screen with a skip flag instead
            // of saving anything.
            AnalyticsUtils.logEvent(
                "share_progress_photo_skipped", hashMapOf(
                    "source" to "wo_summary",
                    "workout_id" to AnalyticsUtils.workoutId,
                    "plan_day" to AnalyticsUtils.planDayDiff.toString()
                )
            )
            val intent = Intent()
            intent.putExtra("skip", true)
            setResult(RESULT_OK, intent)
            this.finish()
        }
    }

    private fun uiLogic(imageClicked: Boolean, fromPositionChanged: Boolean) {
        // A page with an image shows retake controls. Otherwise capture controls are shown, and
        // the preview is restarted only when the call comes from a page change.
        if (imageClicked) {
            retakeModeView()
        } else {
            if (fromPositionChanged)
                startPreview()
            captureModeView()
        }
    }

    private fun captureModeView() {
        changeVisibility(
            View.VISIBLE,
            findViewById<View>(R.id.btnGallery),
            findViewById<View>(R.id.btnCapture),
            findViewById<View>(R.id.ivTimer),
            findViewById<View>(R.id.ivFlash),
            findViewById<View>(R.id.ivSwitchCamera),
            findViewById<View>(R.id.ivGridToggle)
        )
        changeVisibility(
            View.GONE,
            findViewById<View>(R.id.btnRetake),
            findViewById<View>(R.id.btnDoneCentre),
            findViewById<View>(R.id.ivNext),
            findViewById<View>(R.id.tvTimerText)
        )
        // Skip is hidden in single-image modes, but social share sets it back to visible on the
        // next lines and repeats the switch-camera anchoring done in updateBundleData.
        findViewById<AppCompatTextView>(R.id.btnSkip).visibility = if (singleImageMode) View.GONE else View.VISIBLE
        if (fromSocialShare) {
            findViewById<AppCompatTextView>(R.id.btnSkip).visibility = View.VISIBLE
            findViewById<AppCompatImageView>(R.id.ivGridToggle).visibility = View.GONE
            val cus = findViewById<View>(R.id.ivSwitchCamera).layoutParams as ConstraintLayout.LayoutParams
            cus.endToEnd = findViewById<ConstraintLayout>(R.id.constraintLayout).id
            cus.horizontalBias = 1f
            findViewById<View>(R.id.ivSwitchCamera).layoutParams = cus
        }
    }

    private fun retakeModeView() {
        // INVISIBLE keeps the capture button's layout space, so btnRetake appears where it was.
        changeVisibility(View.INVISIBLE, findViewById<View>(R.id.btnCapture))
        changeVisibility(View.VISIBLE, findViewById<View>(R.id.btnRetake))
        changeVisibility(View.GONE, findViewById<View>(R.id.btnGallery))
        changeVisibility(
            View.GONE,
            findViewById<View>(R.id.ivTimer),
            findViewById<View>(R.id.ivFlash),
            findViewById<View>(R.id.ivSwitchCamera),
            findViewById<View>(R.id.btnSkip),
            findViewById<View>(R.id.ivGridToggle)
        )
        // Next and Done are mutually exclusive: Done appears on the back page once any image
        // exists, or always in check-in and share modes; otherwise Next is shown.
        findViewById<AppCompatImageView>(R.id.ivNext).visibility =
            if ((isAtLeastOneClicked() || fromCheckIn || fromSocialShare)) View.GONE else View.VISIBLE
        findViewById<AppCompatImageView>(R.id.btnDoneCentre).visibility =
            if ((isAtLeastOneClicked() || fromCheckIn || fromSocialShare)) View.VISIBLE else View.GONE
    }

    override fun enableDisableCTA(enable: Boolean) {
        // Changes clickability only; visibility is left to the mode views, and the gallery and
        // grid buttons are not locked.
        findViewById<AppCompatButton>(R.id.btnCapture).isClickable = enable
        findViewById<AppCompatButton>(R.id.btnRetake).isClickable = enable
        findViewById<AppCompatImageView>(R.id.ivTimer).isClickable = enable
        findViewById<AppCompatImageView>(R.id.ivFlash).isClickable = enable
        findViewById<AppCompatImageView>(R.id.ivSwitchCamera).isClickable = enable
        findViewById<AppCompatImageView>(R.id.ivNext).isClickable = enable
        findViewById<AppCompatImageView>(R.id.btnDoneCentre).isClickable = enable
        findViewById<AppCompatTextView>(R.id.btnSkip).isClickable = enable
    }

    private fun isAtLeastOneClicked(): Boolean {
        // Returns true only on the back page with at least one captured image. On the side page
        // with front captured it returns false, so retakeModeView shows Next rather than Done.
        if (findViewById<ViewPager2>(R.id.vpCamera).currentItem == CameraPicture.BACK_PIC.value) {
            clickedEntries.forEach { isClicked ->
                if (isClicked) return true
            }
        }
        return false
    }

    override fun getLayoutRes(): Int = R.layout.activity_camera

    override fun statusBarColor(): Int = R.color.black

    override fun navigationBarColor(): Int = R.color.black

    //endregion


    //region screen sizing, permissions
    override fun onStart() {
        super.onStart()
        // The listener removes itself on its first call, so sizing is computed once per onStart,
        // after cameraFrame has real dimensions. onStop detaches the preview, and this re-adds it.
        findViewById<FrameLayout>(R.id.cameraFrame).viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                findViewById<FrameLayout>(R.id.cameraFrame).viewTreeObserver.removeOnGlobalLayoutListener(this)
                // The frame stays hidden until removeLoader runs, so a half-configured preview is
                // never shown.
                findViewById<FrameLayout>(R.id.cameraFrame).visibility = View.INVISIBLE
                setCameraView()
                // If permissions are still missing, the loader stays until
                // onRequestPermissionsResult reports a grant.
                if (areAllPermissionsGranted(this@CameraActivity, permissions)) {
                    removeLoader()
                }
            }
        })
    }

    private fun removeLoader() {
        // Launched in the activity's own scope with its default dispatcher, then reveals the frame
        // and reapplies the grid state.
        launch {
            findViewById<FrameLayout>(R.id.cameraFrame).visibility = View.VISIBLE
            findViewById<View>(R.id.loadingView).visibility = View.GONE
            viewpagerFragmentAdapter.toggleGrid(gridVisible, clickedEntries)
        }
    }

    private fun setCameraView() {
        // computeAndSetFrame supplies the feed rectangle, and the pager is then resized to exactly
        // that rectangle so its page overlays line up with the camera image. The cast requires the
        // pager's parent to be a FrameLayout, and feedX is truncated to Int for the margin.
        sizing = computeAndSetFrame()
        findViewById<FrameLayout>(R.id.cameraFrame).removeAllViews()
        setPreview(checkCameraHardware())
        val params = findViewById<ViewPager2>(R.id.vpCamera).layoutParams as FrameLayout.LayoutParams
        params.width = sizing.feedWidth
        params.height = sizing.feedHeight
        params.leftMargin = sizing.feedX.toInt()
        params.topMargin = sizing.topMargin
        findViewById<ViewPager2>(R.id.vpCamera).requestLayout()
    }

    internal fun logSocialSharePhotoCaptureAnalyticEvent() {
        // Logs only in social share mode; both the direct capture and the timer path call it just
        // before takePicture.
        if (fromSocialShare)
            AnalyticsUtils.logEvent(
                "share_progress_photo_captured", hashMapOf(
                    "source" to "wo_summary",
                    "workout_id" to AnalyticsUtils.workoutId,
                    "plan_day" to AnalyticsUtils.planDayDiff.toString()
                )
            )
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == RC_CAMERA_EXTERNAL_READ_WRITE_STORAGE) {
            // This permissions is the callback parameter, which shadows the field. On a grant the
            // camera view is rebuilt and the loader dropped; on a refusal only a toast appears and
            // the loader stays.
            if (areAllPermissionsGranted(this, arrayOf(*permissions))) {
                setCameraView()
                removeLoader()
            } else {
                showLongToast(getString(R.string.please_grant_permissions))
            }
        }
    }

    override fun onStop() {
        super.onStop()
        // Detaches the preview when the activity stops; the layout listener added in the next
        // onStart reattaches it through setCameraView.
        findViewById<FrameLayout>(R.id.cameraFrame).removeView(mPreview)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only the cropper's request code is handled. A cancelled crop matches neither branch and
        // changes nothing.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            val result = CropImage.getActivityResult(data)
            when (resultCode) {

                Activity.RESULT_OK -> {
                    // The cropped file is read whole into a buffer sized from its length, then
                    // treated like a camera capture with fromCrop set. After that, the
                    // back-position grid lines are shown, which has effect only in share mode.
                    val resultUri: Uri? = result?.uri
                    val file = File(resultUri?.path)
                    val size = file.length().toInt()
                    val bytes: ByteArray = ByteArray(size)
                    val buf = BufferedInputStream(FileInputStream(file))
                    buf.read(bytes, 0, bytes.size)
                    buf.close()
                    onImageCaptured(bytes, fromCrop = true)
                    controlVisibilityOfBackPositionPreview(true)
                }

                CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE -> {
                    // The error value is not used; the user only sees the generic failure toast.
                    result?.error
                    showShortToast(getString(R.string.toast_update_failure))
                }
            }
        }

    }

    //endregion

}
