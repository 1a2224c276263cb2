/*
 * Runs a paged chat screen for subclasses to complete. It covers the message list, composer,
 * header, attachment sheet and business-hours banner. Media goes from a picker or capture result
 * to a private file copied on the IO dispatcher. It then becomes one of three previews in the
 * shared view model, and whoever sets one clears the other two. A preview becomes a message either
 * through a preview screen or directly through sendPreviewMessage. sendMessageLiveData turns it
 * into a message, and senderMessageSentLiveData hands the stored message back for upload through
 * the abstract uploadFile. The event bus registration made in onCreate must stay paired with the
 * unregister in onDestroy so upload progress stops arriving.
 */
package com.seltafen.fitness.modules.chat.legacy.view

import android.Manifest
import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.media.MediaMetadataRetriever
import android.media.ThumbnailUtils
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.text.Editable
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.text.style.TypefaceSpan
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.FragmentContainerView
import androidx.lifecycle.Observer
import androidx.paging.PagingData
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.seltafen.fitness.modules.chat.ChatGroupDetailFragment
import com.seltafen.fitness.modules.chat.ChatGroupsFragment
import com.seltafen.fitness.modules.chat.legacy.adapter.ChatPagedAdapter
import com.seltafen.fitness.modules.chat.legacy.local.AttachmentAudioData
import com.seltafen.fitness.modules.chat.legacy.local.AttachmentAudioMessage
import com.seltafen.fitness.modules.chat.legacy.local.AttachmentData
import com.seltafen.fitness.modules.chat.legacy.local.AttachmentMessage
import com.seltafen.fitness.modules.chat.legacy.local.AttachmentPreview
import com.seltafen.fitness.modules.chat.legacy.local.AttachmentVideoData
import com.seltafen.fitness.modules.chat.legacy.local.AttachmentVideoMessage
import com.seltafen.fitness.modules.chat.legacy.local.ImageMessage
import com.seltafen.fitness.modules.chat.legacy.local.ImagePreview
import com.seltafen.fitness.modules.chat.legacy.local.MediaData
import com.seltafen.fitness.modules.chat.legacy.local.MessageType
import com.seltafen.fitness.modules.chat.legacy.local.TextMessage
import com.seltafen.fitness.modules.chat.legacy.local.VideoPreview
import com.seltafen.fitness.modules.chat.legacy.utils.AudioChatAttachment
import com.seltafen.fitness.modules.chat.legacy.utils.ChatAttachmentType
import com.seltafen.fitness.modules.chat.legacy.utils.ChatImageType
import com.seltafen.fitness.modules.chat.legacy.utils.ChatUtils
import com.seltafen.fitness.modules.chat.legacy.viewmodel.ChatPagedFragmentViewModel
import com.seltafen.fitness.support.common.ChatFileUploadData
import com.seltafen.fitness.support.common.ContentType
import com.seltafen.fitness.support.common.EventObserver
import com.seltafen.fitness.support.common.FitnessEventBus
import com.seltafen.fitness.support.extension.openAppSetting
import com.seltafen.fitness.support.extension.getColorFromRes
import com.seltafen.fitness.support.extension.showShortToast
import com.seltafen.fitness.support.extension.loadImage
import com.seltafen.fitness.support.helper.KeyboardUtil
import com.seltafen.fitness.support.helper.minutesPassed
import com.seltafen.fitness.support.helper.nextDayOfWeek
import com.seltafen.fitness.support.helper.previousDayOfWeek
import com.seltafen.fitness.support.imageCompression.ImageCompressionUtil
import com.seltafen.fitness.support.utils.FileUtils
import com.seltafen.fitness.support.utils.ImageReferenceUtils
import com.seltafen.fitness.support.utils.PermissionCheckerForFragment
import com.seltafen.fitness.support.utils.UploadFileSource
import com.seltafen.fitness.support.utils.ViewUtils
import com.seltafen.fitness.support.utils.Visibility
import com.seltafen.fitness.support.utils.dump
import com.seltafen.fitness.support.utils.firstAndLastInitials
import com.seltafen.fitness.ui.R
import com.seltafen.fitness.ui.core.BaseScopeFragment
import com.seltafen.fitness.ui.core.BaseViewModel
import com.seltafen.fitness.ui.popup.DialogPopup
import com.seltafen.repository.core.StaffRepository
import com.seltafen.repository.core.TrainerRepository
import com.seltafen.repository.core.UserRepository
import com.seltafen.repository.data.TimeRange
import com.seltafen.repository.db.entities.UserChatMessage
import com.seltafen.repository.hubspot.HubSpotManager
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.card.MaterialCardView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.storage.StorageReference

import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

import kotlin.math.min

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import me.everything.android.ui.overscroll.IOverScrollState
import me.everything.android.ui.overscroll.OverScrollDecoratorHelper

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

/**
 * Subclasses supply uploading, preview screens, the audio recorder, storage saving, titles and the
 * company id. The fragment acts as the click listener for ivAttachment and as the adapter's
 * interaction listener.
 */
abstract class AbstractChatPagedFragment : BaseScopeFragment<BaseViewModel>(),
    PermissionCheckerForFragment, View.OnClickListener,
    ChatPagedAdapter.ChatInteractionListener {

    /**
     * Koin's sharedViewModel scopes this to the host activity. Preview screens and child fragments
     * therefore read and write the same previews, capture URI and flags that this fragment sets.
     */
    override val viewModel: ChatPagedFragmentViewModel by sharedViewModel()
    internal lateinit var chatPagedAdapter: ChatPagedAdapter
    /**
     * Holds the item-touch listener currently attached to rvChat so the same instance can be
     * removed later. It is null whenever none is attached through this field.
     */
    private var simpleItemTouchListener: RecyclerView.SimpleOnItemTouchListener? =
        null

    var isAudioChatDirectPlay = false
    /**
     * Called by uploadChatMediaAttachment with the message time as an epoch-millisecond string.
     * Images rely on the default IMAGE content type, and the other media kinds pass FILE, VIDEO or
     * AUDIO.
     */
    abstract fun uploadFile(
        storageReference: StorageReference,
        uri: Uri, date: String?, type: ContentType = ContentType.IMAGE
    )

    /**
     * Activity-result codes dispatched in onActivityResult. The image and video gallery pickers
     * deliberately share galleryRequestCode, and the result handler tells them apart by file type.
     */
    private val imageCaptureRequestCode = 1000
    private val videoCaptureRequestCode = 1001
    private val galleryRequestCode = 1002
    private val attachmentRequestCode = 1003
    /**
     * Runtime-permission codes dispatched in onRequestPermissionsResult. They must differ from
     * each other and from audioRecordPermissionRequestCode.
     */
    private val imageCapturePermissionRequestCode = 101
    private val videoCapturePermissionRequestCode = 102
    private val galleryImagePermissionRequestCode = 103
    private val attachmentPermissionRequestCode = 104
    private val galleryVideoPermissionRequestCode = 105

    /**
     * From API 30, this holds READ_EXTERNAL_STORAGE. Below API 33, the gallery and document
     * pickers are gated on it.
     */
    private val writePermission by lazy {
        // The chosen permission is also the one re-checked by the storage, gallery-image and
        // gallery-video result handlers.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Manifest.permission.READ_EXTERNAL_STORAGE
        } else {
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        }
    }

    /**
     * A RESULT_OK result carrying this code sends whichever preview is pending. It is public so
     * preview screens started by subclasses can use it.
     */
    val videoPreviewRequestCode = 3207
    val audioRecordPermissionRequestCode = 4004

    /**
     * The bus registration here lets getChatUploadProgress receive upload events for the
     * fragment's whole life, not just while its view exists.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        FitnessEventBus.subscribe(this)
        viewModel.updateLastSeen()
    }

    /**
     * On API 33 and later only the camera is requested; older levels also need
     * READ_EXTERNAL_STORAGE before recording.
     */
    private val videoCapturePermission: List<String> by lazy {
        return@lazy if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arrayListOf(Manifest.permission.CAMERA)
        } else {
            arrayListOf(
                Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE
            )
        }
    }
    /**
     * Resolves to CAMERA alone on every API level.
     */
    private val imageCapturePermission: List<String> by lazy {
        return@lazy if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            listOf(Manifest.permission.CAMERA)
        } else {
            listOf(
                Manifest.permission.CAMERA
            )
        }
    }
    /**
     * Assigned in setupBottomSheet, so toggleBottomSheet and the sheet callback must not run
     * before viewInitialization.
     */
    lateinit var bottomSheetBehavior: BottomSheetBehavior<ConstraintLayout>

    /**
     * setupChatView must run first because it creates the adapter and listeners the later
     * observers depend on. Trainer and staff updates both recompute the business-hours banner,
     * since either can supply the hours and time zone.
     */
    override fun viewInitialization(view: View) {
        super.viewInitialization(view)
        setupChatView()
        setupBottomSheet()
        UserRepository.current.observe(viewLifecycleOwner){
            if (it.isSuccessful()){
                // Only an explicit true enables chat; a missing user or a null flag disables the
                // inputs.
                val enableChat = it.data()?.user?.enable_chat== true
                enableChat(enableChat)
            }
        }
        TrainerRepository.current?.observe(viewLifecycleOwner, Observer {

            if (it.isSuccessful()) {
                setBusinessHours()

            }
        })

        StaffRepository.assignedStaffLive?.observe(viewLifecycleOwner, Observer {
            if (it.isSuccessful()) {
                setBusinessHours()
            }
        })
    }

    /**
     * Starts hidden. Dragging or expanding hides the keyboard so it cannot cover the sheet, and a
     * hide caused by swiping also clears the dim background that toggleBottomSheet would otherwise
     * leave visible.
     */
    private fun setupBottomSheet() {
        bottomSheetBehavior =
            BottomSheetBehavior.from(requireView().findViewById<ConstraintLayout>(R.id.bottom_sheet_attachment))
        bottomSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
        bottomSheetBehavior.addBottomSheetCallback(object :
                BottomSheetBehavior.BottomSheetCallback() {
                override fun onSlide(bottomSheet: View, slideOffset: Float) {}

                override fun onStateChanged(bottomSheet: View, newState: Int) {
                    when (newState) {
                        BottomSheetBehavior.STATE_EXPANDED, BottomSheetBehavior.STATE_DRAGGING -> {
                            KeyboardUtil.hideKeyboard(requireActivity())
                        }
                        BottomSheetBehavior.STATE_HIDDEN -> {
                            Visibility(false, requireView().findViewById<View>(R.id.viewBackground))
                        }
                    }
                }

            })
        requireView().findViewById<ConstraintLayout>(R.id.layoutTakePhoto).setOnClickListener {
            // The action runs at once when checkPermissionAndExecute allows it. If a runtime
            // request is made instead, the action is retried from onRequestPermissionsResult by
            // request code. The sheet closes either way.
            checkPermissionAndExecute(
                this,
                imageCapturePermission,
                imageCapturePermissionRequestCode
            ) {
                openCameraCapture()
            }
            toggleBottomSheet(false)

        }
        requireView().findViewById<ConstraintLayout>(R.id.layoutRecordVideo).setOnClickListener {
            checkPermissionAndExecute(
                this,
                videoCapturePermission,
                videoCapturePermissionRequestCode
            ) {
                openVideoRecorder()
            }
            toggleBottomSheet(false)

        }
        // The sheet is closed and the list scrolled to the newest message before the permission
        // check, so the recorder opens over the bottom of the conversation.
        requireView().findViewById<ConstraintLayout>(R.id.layoutMicroPhone).setOnClickListener {
            toggleBottomSheet(false)
            scrollToBottom()
            checkPermissionAndExecute(
                this,
                audioRecorderPermission,
                audioRecordPermissionRequestCode
            ) {
                openAudioChatFragment()
            }
        }
        requireView().findViewById<ConstraintLayout>(R.id.layoutPickGalleryPhoto)
            .setOnClickListener {
                // On API 33 and later the system picker opens with no runtime request at all; only
                // older levels go through the permission check.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) openGalleryForImage() else checkPermissionAndExecute(
                    this,
                    writePermission,
                    galleryImagePermissionRequestCode
                ) {
                    openGalleryForImage()
                }
                toggleBottomSheet(false)

            }
        requireView().findViewById<ConstraintLayout>(R.id.layoutPickGalleryVideo)
            .setOnClickListener {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) openGalleryForVideo() else checkPermissionAndExecute(
                    this,
                    writePermission,
                    galleryVideoPermissionRequestCode
                ) {
                    openGalleryForVideo()
                }
                toggleBottomSheet(false)

            }
        requireView().findViewById<ConstraintLayout>(R.id.layoutAttachment)
            .setOnClickListener {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) openDocumentSelector() else checkPermissionAndExecute(
                    this,
                    writePermission,
                    attachmentPermissionRequestCode
                ) {
                    openDocumentSelector()
                }
                toggleBottomSheet(false)

            }
        requireView().findViewById<ConstraintLayout>(R.id.layoutCancel)
            .setOnClickListener {
                toggleBottomSheet(false)
            }
    }

    /**
     * Showing dims the background, expands the sheet and attaches a fresh item-touch listener.
     * Hiding removes whatever listener the field holds, which may be one attached by
     * disableChatRecyclerView, and nulls the field.
     */
    private fun toggleBottomSheet(shouldShow: Boolean) {
        requireView().findViewById<View>(R.id.viewBackground).visibility =
            if (shouldShow) View.VISIBLE else View.GONE
        bottomSheetBehavior.state =
            if (shouldShow) BottomSheetBehavior.STATE_EXPANDED else BottomSheetBehavior.STATE_HIDDEN

        if (shouldShow) {
            simpleItemTouchListener =
                object : RecyclerView.SimpleOnItemTouchListener() {
                }
            requireView().findViewById<RecyclerView>(R.id.rvChat)
                .addOnItemTouchListener(simpleItemTouchListener!!)
        } else {
            simpleItemTouchListener?.run {
                requireView().findViewById<RecyclerView>(R.id.rvChat)
                    .removeOnItemTouchListener(this)
            }
            simpleItemTouchListener = null
        }
    }

    /**
     * Unknown codes are ignored. For audio, both asked flags are recorded before the result is
     * evaluated. showSettingsPagePopupForPermissions reads them to tell a first denial from a
     * permanent one.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            imageCapturePermissionRequestCode -> handleImageCapturePermissionRequest()
            videoCapturePermissionRequestCode -> handleVideoCapturePermissionRequest()
            galleryImagePermissionRequestCode -> handleGalleryImagePermissionRequest()
            galleryVideoPermissionRequestCode -> handleGalleryVideoPermissionRequest()
            attachmentPermissionRequestCode -> handleStoragePermissionRequest()
            audioRecordPermissionRequestCode -> {
                viewModel.apply {
                    setAudioRecordingPermissionAsked(true)
                    setWriteExternalPermissionAsked(true)
                }
                handleAudioRecordPermissionRequest()
            }
        }
    }

    /**
     * Each handler re-checks the current grant state instead of reading grantResults, then runs
     * the same action the click would have run. Camera and gallery failures re-enable ivAttachment
     * and show a toast.
     */
    private fun handleImageCapturePermissionRequest() {
        if (areAllPermissionsGranted(this, imageCapturePermission.toTypedArray())) {
            openCameraCapture()
        } else {
            requireView().findViewById<AppCompatImageButton>(R.id.ivAttachment).isEnabled = true
            context?.let { it.showShortToast(getString(R.string.failed_permission)) }
        }
    }

    private fun handleVideoCapturePermissionRequest() {
        if (areAllPermissionsGranted(this, videoCapturePermission.toTypedArray())) {
            openVideoRecorder()
        } else {
            context?.let { it.showShortToast(getString(R.string.failed_permission)) }
        }
    }

    private fun handleStoragePermissionRequest() {
        if (isPermissionGranted(this, writePermission)) {
            openDocumentSelector()
        } else {
            context?.let { it.showShortToast(getString(R.string.failed_permission)) }
        }
    }

    private fun handleGalleryImagePermissionRequest() {
        if (isPermissionGranted(this, writePermission)) {
            openGalleryForImage()
        } else {
            requireView().findViewById<AppCompatImageButton>(R.id.ivAttachment).isEnabled = true
            context?.let { it.showShortToast(getString(R.string.failed_permission)) }
        }
    }

    private fun handleGalleryVideoPermissionRequest() {
        if (isPermissionGranted(this, writePermission)) {
            openGalleryForVideo()
        } else {
            requireView().findViewById<AppCompatImageButton>(R.id.ivAttachment).isEnabled = true
            context?.let { it.showShortToast(getString(R.string.failed_permission)) }
        }
    }

    /**
     * A refused microphone goes to the settings-popup path rather than a plain toast, because a
     * permanent denial can only be undone in app settings.
     */
    private fun handleAudioRecordPermissionRequest() {
        if (areAllPermissionsGranted(this, audioRecorderPermission.toTypedArray())) {
            openAudioChatFragment()
        } else {
            showSettingsPagePopupForPermissions()
        }
    }

    /**
     * ivAttachment is re-enabled for every result, including cancellation. Only RESULT_OK results
     * are acted on, so a cancelled picker leaves nothing else changed.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        requireView().findViewById<AppCompatImageButton>(R.id.ivAttachment)?.isEnabled = true
        if (Activity.RESULT_OK == resultCode) {
            when (requestCode) {
                imageCaptureRequestCode -> handleImageCaptureActivityResult(data)
                videoCaptureRequestCode -> handleVideoActivityResult(data)
                galleryRequestCode -> handleGalleryActivityResult(data)
                attachmentRequestCode -> handleStorageActivityResult(data)
                videoPreviewRequestCode -> viewModel.sendPreviewMessage()
            }
        }
    }

    /**
     * The camera writes to the URI stored before launch, so the result intent's data is not used.
     * The stored URI is cleared after handling so a later result cannot reuse it.
     */
    private fun handleImageCaptureActivityResult(data: Intent?) {
        (viewModel.imageCaptureFileName)?.let {
            if (ChatUtils.isImageFile(it)) {
                compressAndSendImage(it)
            } else {
                context?.let { it1 ->
                    it1.showShortToast(getString(R.string.only_image_files_allowed))
                }
            }
            viewModel.imageCaptureFileName = null
        }
    }

    /**
     * The recorder returns the clip's URI in data.data; when it is absent nothing happens. Camera
     * clips go through the size check in sendAttachmentVideo because fromGallery stays false.
     */
    private fun handleVideoActivityResult(data: Intent?) {
        data?.data?.let {
            if (ChatUtils.isVideoFile(it)) {
                sendAttachmentVideo(it)
            } else {
                context?.let { it1 ->
                    it1.showShortToast(getString(R.string.file_not_allowed))
                }
            }
        }
    }

    /**
     * Both gallery pickers land here, so the file type decides the route. Passing true sends the
     * user to a preview screen instead of sending at once.
     */
    private fun handleGalleryActivityResult(data: Intent?) {
        data?.data?.let {
            if (ChatUtils.isImageFile(it)) {
                compressAndSendImage(it, true)
            } else if (ChatUtils.isVideoFile(it)) {
                sendAttachmentVideo(it, true)
            } else {
                context?.let { it1 ->
                    it1.showShortToast(getString(R.string.file_not_allowed))
                }
            }
        }
    }

    /**
     * Extension and size validation happen inside determineTypeAndSendAttachment; a missing URI
     * does nothing.
     */
    private fun handleStorageActivityResult(data: Intent?) {
        data?.data?.let {
            determineTypeAndSendAttachment(it)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Visibility is reported true when the view exists and false in onDestroyView and
        // onDestroy. The view model therefore knows whether the conversation is on screen.
        viewModel.isChatVisible(true)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        viewModel.isChatVisible(false)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregistering here matches the registration in onCreate, so bus events stop once the
        // fragment is gone.
        FitnessEventBus.unSubscribe(this)
        KeyboardUtil.hideKeyboard(requireActivity())
        viewModel.isChatVisible(false)
    }
    /**
     * Toggles the disabled-chat notice and enables or disables the message field, attachment
     * button and send button together.
     */
    private fun enableChat(enable: Boolean) {
        if (enable){
            requireView().findViewById<TextView>(R.id.tv_chat_disable).visibility = View.GONE

            requireView().findViewById<AppCompatEditText>(R.id.etMessage).isEnabled = true
            requireView().findViewById<AppCompatImageButton>(R.id.ivAttachment).isEnabled = true
            requireView().findViewById<AppCompatImageButton>(R.id.ivSend).isEnabled = true
        }
        else{
            requireView().findViewById<TextView>(R.id.tv_chat_disable).visibility = View.VISIBLE
            requireView().findViewById<AppCompatEditText>(R.id.etMessage).isEnabled = false
            requireView().findViewById<AppCompatImageButton>(R.id.ivAttachment).isEnabled = false
            requireView().findViewById<AppCompatImageButton>(R.id.ivSend).isEnabled = false
        }
    }


    /**
     * The cached user flag is applied at once, and later emissions from UserRepository.current
     * refine it. The layout manager reverses the list so position 0 is drawn at the bottom. That
     * is why every scroll-to-newest call in this class targets position 0.
     */
    private fun setupChatView() {
        val enableChat = UserRepository.currentUser?.user?.enable_chat== true
        enableChat(enableChat)

        requireView().findViewById<ConstraintLayout>(R.id.bottomView).visibility = View.VISIBLE
        val linearLayoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.VERTICAL, true)
        requireView().findViewById<RecyclerView>(R.id.rvChat).layoutManager = linearLayoutManager
        chatPagedAdapter = ChatPagedAdapter(
            callback,
            viewModel.getTrainerId(),
            viewModel.userId,
            this
        )
        requireView().findViewById<RecyclerView>(R.id.rvChat).adapter = chatPagedAdapter
        requireView().findViewById<RecyclerView>(R.id.rvChat).isNestedScrollingEnabled = false

        // Over-scrolling the list end shows the seen marker on item 0 when isTrainerLastSeen is
        // true, and returning to idle hides it.
        OverScrollDecoratorHelper.setUpOverScroll(
            requireView().findViewById<RecyclerView>(R.id.rvChat),
            OverScrollDecoratorHelper.ORIENTATION_VERTICAL
        ).apply {
            setOverScrollStateListener { _, oldState, newState ->
                when (newState) {
                    IOverScrollState.STATE_IDLE -> {
                        showOverScrollSeen(false)
                    }

                    IOverScrollState.STATE_DRAG_END_SIDE -> {
                        showOverScrollSeen(isTrainerLastSeen)
                    }
                }
            }
        }

        // The empty observer keeps the returned LiveData active for the view's lifetime; its
        // values are not used here.
        viewModel.observeChatMessages().observe(viewLifecycleOwner) { }

        // Each emitted page set is handed to setupChatViewBlock inside a coroutine on the
        // fragment's own scope, so the block may suspend.
        viewModel.chatListLiveData.observe(viewLifecycleOwner) {
            launch {
                setupChatViewBlock(it)
            }
        }

        // A null header is ignored. The image and the initials placeholder are shown exclusively.
        // The badge shows only for a positive count and is capped, so 150 unread displays as 99.
        // The down-arrow drawable marks non-main-trainer headers as tappable group pickers.
        viewModel.chatGroupHeader.observe(viewLifecycleOwner) {

            if (it != null) {
                requireView().findViewById<AppCompatImageView>(R.id.ivGroupImage)
                    .loadImage(it.groupImage)
                Visibility(
                    it.groupImage.isNullOrEmpty(),
                    requireView().findViewById<AppCompatTextView>(R.id.placeholderInitials)
                )
                Visibility(
                    !it.groupImage.isNullOrEmpty(),
                    requireView().findViewById<AppCompatImageView>(R.id.ivGroupImage)
                )
                requireView().findViewById<AppCompatTextView>(R.id.groupNameTv).text = it.groupName
                Visibility(it.showGroupsCTA, requireView().findViewById<ConstraintLayout>(R.id.clGroups))
                Visibility(
                    it.totalUnreadCount > 0,
                    requireView().findViewById<AppCompatTextView>(R.id.badgeTv)
                )
                requireView().findViewById<AppCompatTextView>(R.id.badgeTv).text =
                    min(it.totalUnreadCount, 99).toString()
                Visibility(it.showImage, requireView().findViewById<MaterialCardView>(R.id.holderImage))
                Visibility(it.showBackButton, requireView().findViewById<AppCompatImageView>(R.id.ivBack))
                if (it.groupImage.isNullOrEmpty()) {
                    requireView().findViewById<AppCompatTextView>(R.id.placeholderInitials).text =
                        it.groupName.firstAndLastInitials()
                }
                setBusinessHours()
                if(it.isMainTrainer){
                    requireView().findViewById<AppCompatTextView>(R.id.groupNameTv).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                }else{
                    requireView().findViewById<AppCompatTextView>(R.id.groupNameTv).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_down_arrow, 0)
                }

            }
        }

        viewModel.observerPendingWrites().observe(viewLifecycleOwner) { }
        // initChat runs after all observers are registered, so its first emissions are seen. A
        // missing support-channel argument counts as false.
        viewModel.initChat(arguments?.getBoolean("key_support_channel") == true)
        requireView().findViewById<ConstraintLayout>(R.id.clGroups).setOnClickListener {
            val chatGroupsFragment = ChatGroupsFragment()
            chatGroupsFragment.show(parentFragmentManager, "javaClass")
        }
        requireView().findViewById<MaterialCardView>(R.id.holderImage).setOnClickListener {
            onHeaderClicked()
        }

        requireView().findViewById<AppCompatTextView>(R.id.groupNameTv).setOnClickListener {
            onHeaderClicked()
        }
        requireView().findViewById<AppCompatImageView>(R.id.ivBack).setOnClickListener {
            requireActivity().onBackPressed()
        }
        // Every scroll refreshes the floating date. The jump-to-newest button appears once the
        // first visible position is 2 or more. More history loads when the visible range reaches
        // the end of the loaded items. For example, 5 visible from position 45 of 50 gives 50 >=
        // 50. The first-position > 0 condition stops this firing when the whole list fits on
        // screen.
        requireView().findViewById<RecyclerView>(R.id.rvChat).addOnScrollListener(object :
                RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    setFloatingDate(chatPagedAdapter)
                    val layoutManager = requireView().findViewById<RecyclerView>(R.id.rvChat).layoutManager as LinearLayoutManager
                    if (layoutManager.findFirstVisibleItemPosition() >= 2) {
                        requireView().findViewById<FloatingActionButton>(R.id.fab).show()
                    } else {
                        requireView().findViewById<FloatingActionButton>(R.id.fab).hide()
                    }
                    val visibleItemCount = linearLayoutManager.childCount
                    val totalItemCount = linearLayoutManager.getItemCount()
                    val firstVisibleItemPosition =
                        linearLayoutManager.findFirstVisibleItemPosition()

                    if ((visibleItemCount + firstVisibleItemPosition) >= totalItemCount && firstVisibleItemPosition > 0) {
                        viewModel.loadMoreChats()
                    }
                }
            })
        // A layout whose bottom edge moved up is ignored. Otherwise a pending scrollBottom request
        // from the view model is served once: the list scrolls to position 0, the flag is cleared
        // and the button hidden.
        layoutChangeListener =
            View.OnLayoutChangeListener { v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
                if (bottom < oldBottom) {
                    return@OnLayoutChangeListener
                }
                if (viewModel.scrollBottom) {
                    scrollToBottom()
                    viewModel.scrollBottom = false
                    requireView().findViewById<FloatingActionButton>(R.id.fab).hide()
                }
            }
        requireView().findViewById<RecyclerView>(R.id.rvChat)
            .addOnLayoutChangeListener(layoutChangeListener)
        setupListeners()
    }

    /**
     * Group details open only for group conversations; in a direct conversation the header tap
     * does nothing.
     */
    private fun onHeaderClicked() {
        if (!viewModel.isDirectMessageSelected()) {
            ChatGroupDetailFragment().show(parentFragmentManager, "javaClass")
        }
    }

    /**
     * The banner needs the business-hours feature flag and a direct conversation; otherwise it is
     * hidden. Hours come from the assigned staff's metadata under the subclass's company id, else
     * from the trainer. The time zone is picked the same way, staff first.
     */
    private fun setBusinessHours() {
        val businessHoursEnabled = (TrainerRepository.trainer?.trainer?.features?.businessHours == true)
        if (businessHoursEnabled && viewModel.isDirectMessageSelected()) {
            val zoneId = StaffRepository.assignedStaff?.staff?.meta?.get(getCompanyId())?.businessHours?:
                TrainerRepository.trainer?.trainer?.businessHours
            setBusinessHours(
                StaffRepository.assignedStaff?.staff?.timeZone ?: TrainerRepository.trainer?.trainer?.profile?.timeZone,
                zoneId
            )
        } else {
            Visibility(false, requireView().findViewById<ConstraintLayout>(R.id.businessHoursContainer))
        }
    }

    /**
     * Key used to look up the assigned staff's business hours in their per-company metadata.
     */
    protected abstract fun getCompanyId(): String

    /**
     * Expects the map to carry "working_days" and "working_hours", each with a start value at
     * index 0 and an end at index 1. If any piece is missing it returns without touching the
     * banner, which keeps its previous visibility.
     */
    private fun setBusinessHours(
        timeZone: String?,
        businessHours: HashMap<String, TimeRange>?
    ) {
        val workingDays = businessHours?.get("working_days")
        val workingHours = businessHours?.get("working_hours")
        val workingDayStart = workingDays?.values?.getOrNull(0)
        val workingHourStart = workingHours?.values?.getOrNull(0)
        val workingDayEnd = workingDays?.values?.getOrNull(1)
        val workingHourEnd = workingHours?.values?.getOrNull(1)
        if (workingDays == null ||
            workingHours == null ||
            workingDayStart == null ||
            workingHourStart == null ||
            workingDayEnd == null ||
            workingHourEnd == null
        ) {
            return
        }
        // Parsing uses English formatters so stored values such as "09:00 AM" parse on any device.
        // Display uses default-locale formatters so weekday names and AM/PM markers are localised.
        val sdf: SimpleDateFormat = SimpleDateFormat("hh:mm a", Locale.ENGLISH)
        val sdfWeekDay: SimpleDateFormat = SimpleDateFormat("EE", Locale.ENGLISH)

        val sdf2: SimpleDateFormat = SimpleDateFormat("hh:mm a", Locale.getDefault())
        val sdfWeekDay2: SimpleDateFormat = SimpleDateFormat("EE", Locale.getDefault())

        // Both calendars use the staff or trainer zone, so hours are compared in that zone rather
        // than the device's. As in java.util.TimeZone, an unrecognised ID yields GMT.
        val calendar = GregorianCalendar(TimeZone.getTimeZone(timeZone))
        calendar.previousDayOfWeek(workingDayStart)
        // The parsed Date is discarded. The hour and minute are read from the formatter's internal
        // calendar, which the parse filled in.
        sdf.parse(workingHourStart)
        calendar.set(Calendar.HOUR_OF_DAY, sdf.calendar[Calendar.HOUR_OF_DAY])
        calendar.set(Calendar.MINUTE, sdf.calendar[Calendar.MINUTE])

        // The end is derived from the start's instant and moved with nextDayOfWeek to the end
        // weekday, so it never precedes the start's week position. Its date is captured for the
        // day label before the end time is applied.
        val endCalendar = GregorianCalendar(TimeZone.getTimeZone(timeZone))
        endCalendar.timeInMillis = calendar.timeInMillis
        endCalendar.nextDayOfWeek(workingDayEnd)
        val endDayName = endCalendar.time

        sdf.parse(workingHourEnd)
        endCalendar.set(Calendar.HOUR_OF_DAY, sdf.calendar[Calendar.HOUR_OF_DAY])
        endCalendar.set(Calendar.MINUTE, sdf.calendar[Calendar.MINUTE])


        // When the end's minutesPassed value is below the start's, the range is treated as
        // wrapping, and the end is pushed one calendar day later.
        val differenceBetweenWeeks = endCalendar.minutesPassed() < calendar.minutesPassed()

        if (differenceBetweenWeeks) {
            endCalendar.add(Calendar.DATE, 1)
        }

        // Current time in the same zone, compared against both boundaries.
        val isTimeBoundary = GregorianCalendar(TimeZone.getTimeZone(timeZone))

        // For a wrapping range the current value must lie at or before the start and at or after
        // the end. Otherwise being at or outside either boundary is enough.
        val isNotWeekDay = if (differenceBetweenWeeks) {
            isTimeBoundary.minutesPassed() <= calendar.minutesPassed() &&
                    isTimeBoundary.minutesPassed() >= endCalendar.minutesPassed()
        } else {
            isTimeBoundary.minutesPassed() <= calendar.minutesPassed() ||
                    isTimeBoundary.minutesPassed() >= endCalendar.minutesPassed()
        }

        val isWithInTime = isTimeBoundary.time.before(calendar.time) ||
                isTimeBoundary.time.after(endCalendar.time)

        // The availability banner is only shown outside business hours.
        if (!isWithInTime && !isNotWeekDay) {
            Visibility(false, requireView().findViewById<ConstraintLayout>(R.id.businessHoursContainer))
            return
        }


        // Example label: a Mon start with a Fri end gives "Mon - Fri", and equal days collapse to
        // a single name. Hours of 09:00 AM and 06:00 PM give "09:00 AM - 06:00 PM".
        Visibility(true, requireView().findViewById<ConstraintLayout>(R.id.businessHoursContainer))

        val workingDay = sdfWeekDay2.format(calendar.time).let {
            val endDay = sdfWeekDay2.format(endDayName)
            if (it == endDay) {
                it
            } else {
                "$it - $endDay"
            }
        }

        var workingTime = "${sdf2.format(calendar.time)} - ${sdf2.format(endCalendar.time)}"

        var availableTime = requireContext().let {
            Typeface.create(
                ResourcesCompat.getFont(
                    it,
                    R.font.montserratbold
                ), Typeface.BOLD
            )
        }

        // These copies use the device's default zone, so the "(Next Day)" test compares
        // device-local values rather than the staff or trainer zone used above.
        val calendarFrom = Calendar.getInstance()
        calendarFrom.timeInMillis = calendar.timeInMillis

        val calendarTo = Calendar.getInstance()
        calendarTo.timeInMillis = endCalendar.timeInMillis

        if (calendarFrom.minutesPassed() > calendarTo.minutesPassed()) {
            workingTime += " (Next Day)"
        }
        val availableText = getString(R.string.available)

        val workingDaySpan = SpannableString(workingDay)
        workingDaySpan.setSpan(
            ForegroundColorSpan(Color.BLACK),
            0,
            workingDaySpan.length,
            Spannable.SPAN_INCLUSIVE_INCLUSIVE
        )
        // TypefaceSpan accepts a Typeface only from API 28. Older devices keep the black colour
        // span but fall back to the text view's own font.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            availableTime?.let {
                workingDaySpan.setSpan(
                    TypefaceSpan(it),
                    0,
                    workingDaySpan.length,
                    Spannable.SPAN_INCLUSIVE_INCLUSIVE
                )
            }
        }
        val workingTimeSpan = SpannableString(workingTime)
        workingTimeSpan.setSpan(
            ForegroundColorSpan(Color.BLACK),
            0,
            workingTimeSpan.length,
            Spannable.SPAN_INCLUSIVE_INCLUSIVE
        )
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            availableTime?.let {
                workingTimeSpan.setSpan(
                    TypefaceSpan(it),
                    0,
                    workingTimeSpan.length,
                    Spannable.SPAN_INCLUSIVE_INCLUSIVE
                )
            }
        }
        // Builds the text as the available string, a space, the weekday span, a comma and space,
        // then the hours span.
        requireView().findViewById<AppCompatTextView>(R.id.availableText).text =
            TextUtils.concat(availableText, " ", workingDaySpan, ", ", workingTimeSpan)
    }

    /**
     * Rows are matched by tempId rather than by any server id, and redrawn when equals reports a
     * change.
     */
    private val callback = object : DiffUtil.ItemCallback<UserChatMessage>() {
        override fun areItemsTheSame(
            oldItem: UserChatMessage,
            newItem: UserChatMessage
        ): Boolean {
            return oldItem.tempId == newItem.tempId
        }

        override fun areContentsTheSame(
            oldItem: UserChatMessage,
            newItem: UserChatMessage
        ): Boolean {
            return oldItem == newItem
        }
    }

    /**
     * In the reversed layout the last visible position is the topmost row on screen. The label
     * therefore shows the date of the oldest visible message, formatted as "dd MMM yyyy". The
     * label is hidden whenever the list cannot scroll.
     */
    internal fun setFloatingDate(chatPagedAdapter: ChatPagedAdapter) {
        if (requireView().findViewById<RecyclerView>(R.id.rvChat) != null && chatPagedAdapter.snapshot() != null) {
            val layoutManager =
                requireView().findViewById<RecyclerView>(R.id.rvChat).layoutManager as LinearLayoutManager
            if (layoutManager.findLastVisibleItemPosition() >= 0) {
                val currentList = chatPagedAdapter.snapshot()
                val userChatMessage: UserChatMessage? =
                    currentList.getOrNull(layoutManager.findLastVisibleItemPosition())

                userChatMessage?.run {
                    requireView().findViewById<AppCompatTextView>(R.id.tv_top_time).text =
                        ChatUtils.getChatDate(date, "dd MMM yyyy")
                }
            }
        }

        if (isRecyclerScrollable()) {
            requireView().findViewById<AppCompatTextView>(R.id.tv_top_time)?.visibility = View.VISIBLE
        } else {
            requireView().findViewById<AppCompatTextView>(R.id.tv_top_time)?.visibility = View.GONE
        }
    }

    /**
     * Scrollable means the last fully visible position is before the final item. With 20 items and
     * position 12 the last one fully shown, that is true; when all 20 fit it is 19, which is
     * false. An empty list gives -1 < -1, which is false.
     */
    private fun isRecyclerScrollable(): Boolean {
        requireView().findViewById<RecyclerView>(R.id.rvChat)?.layoutManager?.let {
            val linearLayoutManager = it as? LinearLayoutManager?
            requireView().findViewById<RecyclerView>(R.id.rvChat).adapter?.let {
                return (linearLayoutManager != null && linearLayoutManager.findLastCompletelyVisibleItemPosition() < it.itemCount - 1)
            }
        }
        return false
    }

    /**
     * Invoked after a download finishes when the caller asked for the file to be kept.
     */
    abstract fun saveToStorage(userChatMessage: UserChatMessage)

    private lateinit var textWatcher: TextWatcher
    /**
     * Wires the composer, attachment button, jump button and the view model's one-shot events.
     */
    private fun setupListeners() {
        textWatcher = object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                // Whitespace-only text counts as empty, so the send button stays disabled and
                // greyed for it.
                val result = editable?.trim()?.isNotEmpty() == true

                requireView().findViewById<AppCompatImageButton>(R.id.ivSend).isEnabled = result
                requireView().findViewById<AppCompatImageButton>(R.id.ivSend)?.setColorFilter(
                    requireContext().getColorFromRes(
                        if (result) R.color.black else R.color.colorPaleSkyBlue2
                    )
                )
            }

            override fun beforeTextChanged(
                charSequence: CharSequence?,
                i: Int,
                i1: Int,
                i2: Int
            ) {
            }

            override fun onTextChanged(
                charSequence: CharSequence?,
                i: Int,
                i1: Int,
                i2: Int
            ) {
            }
        }
        requireView().findViewById<AppCompatEditText>(R.id.etMessage).addTextChangedListener(textWatcher)

        // Text is trimmed before sending and empty input is ignored. Clearing the field afterwards
        // fires the watcher, which disables the button again.
        requireView().findViewById<AppCompatImageButton>(R.id.ivSend).setOnClickListener {
            val message =
                requireView().findViewById<AppCompatEditText>(R.id.etMessage).text?.trim()?.toString()
            if (message.isNullOrEmpty()) {
                return@setOnClickListener
            }
            sendUserMessage(message, MessageType.TEXT)
            requireView().findViewById<AppCompatEditText>(R.id.etMessage).setText("")
        }

        // Routed through onClick, which opens the attachment sheet.
        requireView().findViewById<AppCompatImageButton>(R.id.ivAttachment).setOnClickListener(this)

        requireView().findViewById<FloatingActionButton>(R.id.fab).setOnClickListener {
            requireView().findViewById<RecyclerView>(R.id.rvChat).smoothScrollToPosition(0)
        }

        // Initial title only; a later header emission replaces it with the group name.
        requireView().findViewById<AppCompatTextView>(R.id.groupNameTv).text = getChatTitle()
        // Undoes disableChatRecyclerView. It pops the recorder, re-anchors the list above the
        // business-hours container, detaches the item-touch listener and hides the shadow. Nothing
        // happens for a false value.
        viewModel.closeAudioChatLiveData.observe(viewLifecycleOwner, EventObserver<Boolean> {
            if (it) {
                childFragmentManager.popBackStack()
                val params = requireView().findViewById<RecyclerView>(R.id.rvChat)?.layoutParams
                (params as? RelativeLayout.LayoutParams?)?.apply {
                    addRule(
                        RelativeLayout.ABOVE,
                        requireView().findViewById<ConstraintLayout>(R.id.businessHoursContainer).id
                    )
                }
                simpleItemTouchListener?.run {
                    requireView().findViewById<RecyclerView>(R.id.rvChat)
                        .removeOnItemTouchListener(this)
                }
                simpleItemTouchListener = null
                Visibility(false, requireView().findViewById<View>(R.id.v_shadow_bg))
            }
        })
        // Recorded clips arrive with their file name, identifier, size and duration and are sent
        // as audio attachments.
        viewModel.audioAttachmentLiveData.observe(viewLifecycleOwner, EventObserver<AudioChatAttachment> {
            sendUserAttachmentMessage(
                it.body,
                it.messageType,
                it.identifier,
                fileSize = it.fileSize,
                duration = it.duration
            )
        })

        // Each preview producer sets one preview and clears the other two, so normally one branch
        // runs. Each is cleared after sending so a repeated event cannot resend it. For images the
        // encoded thumbnail is the message text and the compressed file name is the identifier.
        viewModel.sendMessageLiveData.observe(viewLifecycleOwner, EventObserver<Boolean> {
            viewModel.getImagePreview()?.run {
                sendUserMessage(thumbnail, messageType, compressedFileName, aspectRatio)
                viewModel.setImagePreview(null)
            }
            viewModel.getAttachmentPreview()?.run {
                sendUserAttachmentMessage(
                    fileName,
                    messageType,
                    fileIdentifier,
                    fileSize = fileSize
                )
                viewModel.setAttachmentPreview(null)
            }
            viewModel.getAttachmentVideoPreview()?.run {
                sendUserAttachmentMessage(
                    fileName,
                    messageType,
                    fileIdentifier,
                    aspectRatio,
                    fileSize,
                    thumbnail,
                    width,
                    height,
                    duration
                )
                viewModel.setAttachmentVideoPreview(null)
            }
        })
        // Fires once the view model has stored a message, so uploading starts only for messages
        // that exist locally.
        viewModel.senderMessageSentLiveData.observe(viewLifecycleOwner, EventObserver<UserChatMessage> {
            uploadChatMediaAttachment(it)
        })
    }

    /**
     * Supplies the header title shown until the header LiveData provides a group name.
     */
    protected abstract fun getChatTitle(): String

    /**
     * A message without a media identifier does nothing, and the type is matched
     * case-insensitively. Attachments, videos and audio build their local path from the identifier
     * plus the display name, falling back to the identifier. Images use the identifier alone. Any
     * other type uploads nothing.
     */
    open fun uploadChatMediaAttachment(userChatMessage: UserChatMessage) {
        val groupId = viewModel.getSelectedGroupId()
        userChatMessage.media?.identifier?.let {
            if (userChatMessage.type.equals(MessageType.ATTACHMENT.value, true)) {
                val filePath =
                    ChatUtils.getChatAttachmentLocalPath(it, userChatMessage.body ?: it)
                val ref = ChatUtils.getFileStoragePathForAttachment(
                    it,
                    groupId
                )
                val uri = Uri.fromFile(File(filePath))
                uploadFile(ref, uri, userChatMessage.date.time.toString(), ContentType.FILE)
            } else if (userChatMessage.type.equals(MessageType.VIDEO.value, true)) {
                val filePath =
                    ChatUtils.getChatVideoLocalPath(it, userChatMessage.body ?: it)
                val ref = ChatUtils.getFileStoragePathForVideo(
                    it,
                    groupId
                )
                val uri = Uri.fromFile(File(filePath))
                uploadFile(ref, uri, userChatMessage.date.time.toString(), ContentType.VIDEO)
            } else if (userChatMessage.type.equals(MessageType.AUDIO.value, true)) {
                val filePath =
                    ChatUtils.getChatAudioLocalPath(it, userChatMessage.body ?: it)
                val ref = ChatUtils.getFileStoragePathForAudio(
                    it,
                    groupId
                )
                val uri = Uri.fromFile(File(filePath))
                uploadFile(ref, uri, userChatMessage.date.time.toString(), ContentType.AUDIO)
            } else if (userChatMessage.type.equals(MessageType.IMAGE.value, true)) {
                val filePath =
                    ChatUtils.getChatImagePath(it)
                val ref = ChatUtils.getFileStoragePath(
                    it,
                    groupId
                )
                val uri = Uri.fromFile(File(filePath))
                uploadFile(ref, uri, userChatMessage.date.time.toString())
            }
        }
    }

    /**
     * Posting defers the scroll until the list has processed pending updates, so a just-added
     * message at position 0 is included.
     */
    private fun scrollToBottom() {
        requireView().findViewById<RecyclerView>(R.id.rvChat)?.post {
            (requireView().findViewById<RecyclerView>(R.id.rvChat).layoutManager
                    as? LinearLayoutManager)?.scrollToPositionWithOffset(0, 0)
        }
    }

    /**
     * Sending records the analytics event, clears the seen flag, counts the message and jumps to
     * the newest row before building the message. Only TEXT and IMAGE are accepted; any other type
     * throws IllegalArgumentException, so callers must route media through
     * sendUserAttachmentMessage.
     */
    private fun sendUserMessage(
        message: String,
        messageType: MessageType,
        identifier: String = "",
        aspect: Float = 1F,
        fileSize: Long = -1L
    ) {
        HubSpotManager.logHubSpotEvent("client_sent_message")
        updateSeen(false)
        viewModel.apply {
            totalMessages++
        }
        scrollToBottom()
        val groupId = viewModel.getSelectedGroupId()
        when (messageType) {
            MessageType.TEXT -> {
                val msg = TextMessage(
                    Date(),
                    Date(),
                    message,
                    viewModel.userId,
                    messageType.value
                )
                viewModel.add(msg)
            }
            MessageType.IMAGE -> {
                val msg = ImageMessage(
                    Date(),
                    Date(),
                    viewModel.userId,
                    messageType.value,
                    MediaData(
                        aspect,
                        false,
                        identifier,
                        message,
                        if (groupId.isNullOrEmpty()) {
                            null
                        } else {
                            ImageReferenceUtils.getGroupChatStoragePath(
                                groupId
                            )
                        }
                    )
                )
                viewModel.add(msg)
            }
            else -> {
                throw  IllegalArgumentException("Only Image and Text Type Allowed. Add as per requirement. Use #sendUserAttachmentMessage for attachment type of payload ")
            }
        }
    }

    /**
     * Mirrors sendUserMessage for AUDIO, ATTACHMENT and VIDEO and throws for any other type.
     * Parameters that the chosen type does not store, such as aspect or thumbnail for audio, are
     * accepted and dropped.
     */
    private fun sendUserAttachmentMessage(
        body: String,
        messageType: MessageType,
        identifier: String = "",
        aspect: Float = 1F,
        fileSize: Long = -1L,
        thumbnail: String = "",
        width: Float = 0F,
        height: Float = 0F,
        duration: Int = 0
    ) {
        HubSpotManager.logHubSpotEvent("client_sent_message")
        updateSeen(false)
        viewModel.apply {
            totalMessages++
        }
        scrollToBottom()
        val groupId = viewModel.getSelectedGroupId()
        when (messageType) {
            MessageType.AUDIO -> {
                val msg = AttachmentAudioMessage(
                    Date(),
                    Date(),
                    body,
                    viewModel.userId,
                    messageType.value,
                    AttachmentAudioData(
                        false,
                        identifier,
                        fileSize,
                        duration,
                        if (groupId.isNullOrEmpty()) {
                            null
                        } else {
                            ImageReferenceUtils.getGroupChatStoragePath(
                                groupId
                            )
                        }
                    )
                )
                viewModel.add(msg)
            }
            MessageType.ATTACHMENT -> {
                val msg = AttachmentMessage(
                    Date(),
                    Date(),
                    body,
                    viewModel.userId,
                    messageType.value,
                    null,
                    AttachmentData(
                        false,
                        identifier,
                        fileSize,
                        if (groupId.isNullOrEmpty()) {
                            null
                        } else {
                            ImageReferenceUtils.getGroupChatStoragePath(
                                groupId
                            )
                        }
                    )
                )
                viewModel.add(msg)
            }
            MessageType.VIDEO -> {
                val msg = AttachmentVideoMessage(
                    Date(),
                    Date(),
                    body,
                    viewModel.userId,
                    messageType.value,
                    AttachmentVideoData(
                        false,
                        identifier,
                        fileSize,
                        thumbnail,
                        aspect,
                        width,
                        height,
                        duration,
                        if (groupId.isNullOrEmpty()) {
                            null
                        } else {
                            ImageReferenceUtils.getGroupChatStoragePath(
                                groupId
                            )
                        }
                    )
                )
                viewModel.add(msg)
            }
            else -> {
                throw  IllegalArgumentException("Only Attachment, Audio, Video Type Allowed. Add as per requirement. Use #sendUserMessage for Text and Image type of payload ")
            }
        }
    }

    /**
     * Called on the main thread once a gallery image preview is stored in the view model.
     */
    abstract fun showImagePreview()

    /**
     * The broad video type lets the picker open, and EXTRA_MIME_TYPES narrows it to the supported
     * formats. The result shares galleryRequestCode with image picking.
     */
    internal fun openGalleryForVideo() {
        val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
            type = "video/*"
            putExtra(Intent.EXTRA_MIME_TYPES, ChatUtils.getSupportedVideoMimeType().toTypedArray())
        }
        startActivityForResult(
            Intent.createChooser(intent, getString(R.string.select_media)),
            galleryRequestCode
        )
    }

    internal fun openGalleryForImage() {
        val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
            type = "image/*"
            putExtra(Intent.EXTRA_MIME_TYPES, ChatUtils.getSupportedImageMimeType().toTypedArray())
        }
        startActivityForResult(
            Intent.createChooser(intent, getString(R.string.select_media)),
            galleryRequestCode
        )
    }

    /**
     * From API 24 the output target is a new MediaStore row, because file URIs can no longer be
     * handed to another app. If the insert fails a toast is shown and the camera is not launched.
     * The URI is stored in the view model before launch so the result handler can find the photo.
     */
    internal fun openCameraCapture() {
        if (Build.VERSION.SDK_INT >= 24) {
            activity?.let {
                val contentValues = ContentValues(1)
                contentValues.put(MediaStore.Images.Media.MIME_TYPE, ChatImageType.JPG.mimeType)
                val uri = it.contentResolver.insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    contentValues
                )
                if (uri != null) {
                    viewModel.imageCaptureFileName = uri
                    startActivityForResult(
                        Intent.createChooser(
                            Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                                .putExtra(MediaStore.EXTRA_OUTPUT, viewModel.imageCaptureFileName),
                            getString(R.string.select_media)
                        ),
                        imageCaptureRequestCode
                    )
                } else {
                    showToast("Insert Failed")
                }
            }
        } else {
            // Below API 24 a plain file URI into the app's capture path is passed to the camera.
            viewModel.imageCaptureFileName = Uri.fromFile(FileUtils.getImageCapturePath())
            startActivityForResult(
                Intent.createChooser(
                    Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                        .putExtra(MediaStore.EXTRA_OUTPUT, viewModel.imageCaptureFileName),
                    getString(R.string.select_media)
                ),
                imageCaptureRequestCode
            )
        }
    }

    /**
     * Quality 0 asks for low quality. The duration limit is in seconds, and the size limit
     * converts megabytes to bytes, so a limit of 25 becomes 26,214,400.
     */
    fun openVideoRecorder() {
        val intent = Intent(MediaStore.ACTION_VIDEO_CAPTURE)
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0)
        intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, maxVideoAttachmentDuration.toInt())
        intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, maxVideoAttachmentSize * 1024 * 1024)
        startActivityForResult(
            Intent.createChooser(
                intent,
                getString(R.string.select_media)
            ),
            videoCaptureRequestCode
        )
    }

    /**
     * Limits picking to PDF, Word and Excel types that can be opened as streams; hasValidExtension
     * enforces the same set afterwards.
     */
    fun openDocumentSelector() {
        val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
            type = "*/*"
            addCategory(Intent.CATEGORY_OPENABLE)
            putExtra(
                Intent.EXTRA_MIME_TYPES,
                arrayOf(
                    "application/pdf",
                    "application/msword",
                    "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
                    "application/vnd.ms-excel",
                    "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
                )
            )
        }
        startActivityForResult(
            Intent.createChooser(intent, getString(R.string.select_media)),
            attachmentRequestCode
        )
    }

    protected abstract fun openGroupDetails()

    /**
     * The source is copied into a private file named by a new UUID, then decoded. An undecodable
     * file shows the image-only toast and stops. A 4000 x 3000 photo gives an aspect ratio of
     * about 1.333. Gallery picks open the preview screen; camera shots send at once.
     */
    private fun compressAndSendImage(uri: Uri, isFromGallery: Boolean = false) {
        showLoading(
            true
        )
        launch(Dispatchers.IO) {
            val fileName = UUID.randomUUID().toString()
            val file = File(ChatUtils.getChatImagePath(fileName))
            FileOutputStream(file).use { outputStream ->
                requireContext().contentResolver.openInputStream(uri)
                    ?.use { inputStream: InputStream ->
                        inputStream.copyTo(outputStream)
                    }
            }
            val bitmap = BitmapFactory.decodeFile(file.path)
            if (bitmap == null) {
                withContext(Dispatchers.Main) {
                    showLoading(false)
                    context?.let { it.showShortToast(getString(R.string.only_image_files_allowed)) }
                }
                return@launch
            }
            viewModel.setImagePreview(ImagePreview(
                thumbnail = ImageCompressionUtil.encode(bitmap),
                messageType = MessageType.IMAGE,
                compressedFileName = fileName,
                aspectRatio = bitmap.width.toFloat() / bitmap.height.toFloat()
            ))
            viewModel.setAttachmentPreview(null)
            viewModel.setAttachmentVideoPreview(null)
            withContext(Dispatchers.Main) {
                showLoading(false)
                if (isFromGallery) {
                    showImagePreview()
                } else {
                    viewModel.sendPreviewMessage()
                }
            }
        }
    }

    /**
     * The name and size come as a pair from FileUtils. The extension check applies only when a
     * name is known. A size of -1 means unknown and skips the size check. Otherwise the size is
     * divided by 1024 x 1000, so 10,485,760 bytes counts as 10.24 and is rejected when the limit
     * is 10.
     */
    private fun determineTypeAndSendAttachment(uri: Uri) {
        launch(Dispatchers.IO) {
            val fileName = UUID.randomUUID().toString()
            val fileDetail = FileUtils.getFileDetailFromUri(requireContext(), uri)
            if (fileDetail?.first != null && !hasValidExtension(fileDetail.first!!)) {
                withContext(Dispatchers.Main) {
                    context?.let { it.showShortToast(getString(R.string.file_not_allowed)) }
                }
                return@launch
            }
            fileDetail?.takeIf {
                fileDetail.second != -1L && ((fileDetail.second.toDouble() / (1024.0 * 1000.0)) > maxAttachmentSize)
            }?.run {
                withContext(Dispatchers.Main) {
                    context?.let { it.showShortToast(getString(R.string.file_not_allowed)) }
                }
                return@launch
            }

            // The extension is normalised to start with a dot, so "pdf" becomes ".pdf". The local
            // identifier is the UUID plus that extension, and the original name is kept for
            // display.
            val extension =
                FileUtils.getExtensionFromUri(Uri.parse(fileDetail?.first ?: "")).let {
                    if (!it.contains(".")) {
                        return@let ".$it"
                    }
                    return@let it
                }

            val filePath = ChatUtils.getChatAttachmentLocalPath(
                "$fileName$extension",
                fileDetail?.first ?: "$fileName$extension"
            )
            val file = File(filePath)
            FileOutputStream(file).use { outputStream ->
                requireContext().contentResolver.openInputStream(uri)
                    ?.use { inputStream: InputStream ->
                        inputStream.copyTo(outputStream)
                    }
            }
            viewModel.setAttachmentPreview(AttachmentPreview(
                fileName = fileDetail?.first ?: "$fileName$extension",
                fileIdentifier = "$fileName$extension",
                fileSize = fileDetail?.second ?: -1L
            ))
            viewModel.setAttachmentVideoPreview(null)
            viewModel.setImagePreview(null)

            // Documents have no preview screen and are sent as soon as the copy finishes.
            viewModel.sendPreviewMessage()
        }
    }

    /**
     * Gallery picks skip the size check, which uses the same MB arithmetic as documents. The clip
     * is always copied first so its duration can be read. The duration is whole seconds from the
     * metadata milliseconds, so 61,500 ms becomes 61. With a 60-second limit, 61 still passes and
     * 62 is rejected; a rejected file is deleted.
     */
    private fun sendAttachmentVideo(uri: Uri, fromGallery: Boolean = false) {
        launch(Dispatchers.IO) {
            val fileName = UUID.randomUUID().toString()
            val fileDetail = FileUtils.getFileDetailFromUri(requireContext(), uri)
            val isWithinSizeLimit = fromGallery ||
                    fileDetail?.takeIf {
                        it.second != -1L && ((it.second.toDouble() / (1024.0 * 1000.0)) > maxVideoAttachmentSize)
                    } == null

            val extension =
                FileUtils.getExtensionFromUri(Uri.parse(fileDetail?.first ?: "")).let {
                    if (!it.contains(".")) {
                        return@let ".$it"
                    }
                    return@let it
                }
            val filePath = ChatUtils.getChatVideoLocalPath(
                "$fileName$extension",
                fileDetail?.first ?: "$fileName$extension"
            )

            val file = File(filePath)
            FileOutputStream(file).use { outputStream ->
                requireContext().contentResolver.openInputStream(uri)
                    ?.use { inputStream: InputStream ->
                        inputStream.copyTo(outputStream)
                    }
            }
            val mediaMetadataRetriever = MediaMetadataRetriever()
            mediaMetadataRetriever.setDataSource(file.path)
            val timeInMillis =
                mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
            val duration =
                timeInMillis?.let {
                    (it.toIntOrNull() ?: 0) / 1000
                } ?: 0

            if (duration.toDouble() > maxVideoAttachmentDuration + 1) {
                mediaMetadataRetriever.release()
                withContext(Dispatchers.Main) {
                    context?.let { it.showShortToast(getString(R.string.file_not_allowed)) }
                }
                FileUtils.deleteFile(file)
                return@launch
            }
            if (isWithinSizeLimit) {
                // The first frame is the preferred thumbnail, with ThumbnailUtils as a fallback.
                // If both fail, a placeholder drawable becomes the thumbnail and the dimensions
                // come from ChatUtils.getAspectRatioOfVideo instead.
                var bitmap: Bitmap? = mediaMetadataRetriever.getFrameAtTime(0)
                if (bitmap == null) {
                    bitmap = ThumbnailUtils.createVideoThumbnail(file.path, 1)
                }
                val (aspectRatio, width, height) =
                    if (bitmap != null) {
                        Triple(
                            bitmap.width.toDouble() / (bitmap.height).toDouble(),
                            bitmap.width.toDouble(),
                            bitmap.height.toDouble()
                        )
                    } else {
                        bitmap = BitmapFactory.decodeResource(
                            resources,
                            R.drawable.ic_placeholder_big
                        )
                        ChatUtils.getAspectRatioOfVideo(filePath)
                    }
                viewModel.setAttachmentVideoPreview(VideoPreview(
                    fileName = fileDetail?.first ?: "$fileName$extension",
                    fileIdentifier = "$fileName$extension",
                    fileSize = fileDetail?.second ?: -1L,
                    thumbnail = ImageCompressionUtil.encode(
                        bitmap!!
                    ),
                    aspectRatio = aspectRatio.toFloat(),
                    width = width.toFloat(),
                    height = height.toFloat(),
                    duration = timeInMillis?.toInt()?.div(1000) ?: 0
                ))
                viewModel.setImagePreview(null)
                viewModel.setAttachmentPreview(null)

                // Gallery clips go to the preview screen; recorder clips are sent straight away.
                if(fromGallery){
                    showVideoPreview(filePath)
                }else{
                    viewModel.sendPreviewMessage()
                }

            } else {
                withContext(Dispatchers.Main) {
                    context?.let { it.showShortToast(getString(R.string.file_not_allowed)) }
                }
                FileUtils.deleteFile(file)
            }
            // Released on the accepted and size-rejected paths; the duration-rejected path
            // released it before returning.
            mediaMetadataRetriever.release()
        }
    }

    /**
     * Receives the local copy's path so the preview can play it before sending.
     */
    abstract fun showVideoPreview(filePath: String)

    abstract fun showFullView(userChatMessage: UserChatMessage)

    /**
     * The download-start block runs on IO, then the row is refreshed. The storage reference and
     * local file are chosen by message type, and any other type, images included, uses the CHAT
     * source with the attachment path. Progress, completion and failure blocks run on IO, and
     * saveToStorage is called only after a successful download when requested.
     */
    fun startAttachmentDownload(
        userChatMessage: UserChatMessage,
        saveToStorage: Boolean
    ) {
        launch {
            withContext(Dispatchers.IO) {
                startAttachmentDownloadBlock(userChatMessage)
            }
        }
        userChatMessage.media?.identifier?.let { identifier ->
            notifyUserChat(userChatMessage)
            val baseUrl = userChatMessage.media?.baseUrl ?: ""
            val (storageRef, file) =
                if (userChatMessage.type.equals(MessageType.ATTACHMENT.value, true)) {
                    Pair(
                        ChatUtils.getDownloadStorageRef(identifier, false, UploadFileSource.CHAT_ATTACHMENT, baseUrl),
                        File(ChatUtils.getChatAttachmentLocalPath(identifier, userChatMessage.body ?: identifier))
                    )
                } else if (userChatMessage.type.equals(MessageType.VIDEO.value, true)) {
                    Pair(
                        ChatUtils.getDownloadStorageRef(identifier, false, UploadFileSource.CHAT_VIDEO, baseUrl),
                        File(ChatUtils.getChatVideoLocalPath(identifier, userChatMessage.body ?: identifier))
                    )
                } else if (userChatMessage.type.equals(MessageType.AUDIO.value, true)) {
                    Pair(
                        ChatUtils.getDownloadStorageRef(identifier, false, UploadFileSource.CHAT_AUDIO, baseUrl),
                        File(ChatUtils.getChatAudioLocalPath(identifier, userChatMessage.body ?: identifier))
                    )
                } else {
                    Pair(
                        ChatUtils.getDownloadStorageRef(identifier, false, UploadFileSource.CHAT, baseUrl),
                        File(ChatUtils.getChatAttachmentLocalPath(identifier, userChatMessage.body ?: identifier))
                    )
                }
            storageRef.getFile(file)
                .addOnProgressListener { snapshot ->
                    launch(Dispatchers.IO) {
                        attachmentDownloadProgressBlock(userChatMessage, snapshot)
                    }
                }
                .addOnSuccessListener {
                    launch(Dispatchers.IO) {
                        attachmentDownloadCompletedBlock(userChatMessage)
                    }
                    if (saveToStorage) {
                        shouldSaveToStorage(userChatMessage)
                    }
                }
                .addOnFailureListener {
                    launch(Dispatchers.IO) {
                        attachmentDownloadNotStartedBlock(userChatMessage)
                    }
                }
        }
    }

    private fun shouldSaveToStorage(userChatMessage: UserChatMessage) {
        saveToStorage(userChatMessage)
    }

    /**
     * Finds the row by equality in the current snapshot and asks the adapter to rebind it.
     */
    private fun notifyUserChat(userChatMessage: UserChatMessage) {
        val index = chatPagedAdapter.snapshot().indexOf(userChatMessage)
        chatPagedAdapter.notifyItemChanged(index)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ivBack -> {
                activity?.onBackPressed()
            }
            // ivBack also has a direct listener in setupChatView; only ivAttachment is registered
            // with this fragment as its click listener.
            R.id.ivAttachment -> {
                toggleBottomSheet(true)
            }
        }
    }

    /**
     * Delivered on the main thread while the fragment is registered with the bus, and forwarded so
     * the view model can update the matching message's upload state.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun getChatUploadProgress(fileUploadData: ChatFileUploadData) {
        dump("ChatPagedFragmentViewModel getChatUploadProgress " + fileUploadData)
        viewModel.updateChatUploadData(fileUploadData)
    }

    /**
     * Read by the over-scroll listener; each send resets it to false so the seen marker is not
     * shown for a message the trainer has not seen yet.
     */
    private fun updateSeen(isSeenShown: Boolean) {
        isTrainerLastSeen = isSeenShown
    }

    /**
     * Acts only when item 0 is fully visible. The Boolean is passed as a change payload so the
     * adapter can update the seen marker without a full rebind.
     */
    private fun showOverScrollSeen(shouldShow: Boolean) {
        if (requireView().findViewById<RecyclerView>(R.id.rvChat) == null) {
            return
        }

        requireView().findViewById<RecyclerView>(R.id.rvChat).layoutManager?.let {
            (it as LinearLayoutManager).findFirstCompletelyVisibleItemPosition().takeIf { it == 0 }
                ?.run {
                    requireView().findViewById<RecyclerView>(R.id.rvChat).adapter?.let { adapter ->
                        (adapter as ChatPagedAdapter).notifyItemChanged(0, shouldShow)
                    }
                }

        }
    }

    abstract fun checkUpcomingBooking()

    private var isTrainerLastSeen = false

    /**
     * Assigned in setupChatView before being added to rvChat.
     */
    private lateinit var layoutChangeListener: View.OnLayoutChangeListener
    fun setupLiveSessionVisibility(bookingCount: Int) {}

    abstract fun openLiveSession(hasUpcomingBooking: Boolean)



    /**
     * The extension is read from the name, stripped of dots and lowercased, so "Report.PDF" yields
     * "pdf". It must equal one of the five document types offered by openDocumentSelector.
     */
    private fun hasValidExtension(fileName: String): Boolean {
        val fileExtension = FileUtils.getExtensionFromUri(Uri.parse(fileName)).replace(".", "")
            .lowercase()
        return fileExtension == ChatAttachmentType.PDF.extension ||
                fileExtension == ChatAttachmentType.XLS.extension ||
                fileExtension == ChatAttachmentType.XLSX.extension ||
                fileExtension == ChatAttachmentType.DOCX.extension ||
                fileExtension == ChatAttachmentType.DOC.extension

    }

    /**
     * Rebinding the row at the given position lets the adapter attempt the image load again.
     */
    override fun onImageRetryClicked(userChatMessage: UserChatMessage, position: Int) {
        (requireView().findViewById<RecyclerView>(R.id.rvChat).adapter as? ChatPagedAdapter)?.run {
            notifyItemChanged(position)
        }
    }

    /**
     * The name is the message body or, failing that, the identifier. Without a local copy the
     * adapter's attachment-click path is invoked with true. Otherwise the copy overwrites the
     * destination and is passed to the media scanner so it appears in gallery apps. A missing
     * source file shows the error toast.
     */
    fun saveVideoToFileSystem(userChatMessage: UserChatMessage) {
        (userChatMessage.body ?: userChatMessage.media?.identifier)?.let { name ->
            ChatUtils.getVideoFilePathForDownload(name)?.let { destFile ->
                userChatMessage.media?.identifier?.let { identifier ->
                    if (ChatUtils.isVideoLocalCopyAvailable(userChatMessage)) {
                        val sourcePath = ChatUtils.getChatVideoLocalPath(
                            identifier,
                            userChatMessage.body ?: name
                        )
                        File(sourcePath).takeIf {
                            it.exists()
                        }?.run {
                            copyTo(destFile, true)
                            if (destFile.exists()) {
                                showToast(getString(R.string.saved_successfully))
                                ViewUtils.scanFileThroughMediaScanner(
                                    requireContext(),
                                    listOf(destFile.path).toTypedArray()
                                )
                            } else {
                                showToast(getString(R.string.something_went_wrong))
                            }
                        } ?: showToast(getString(R.string.something_went_wrong))
                    } else {
                        onAttachmentClicked(userChatMessage, true)
                    }
                }
            }
        }
    }

    /**
     * Same flow as saveVideoToFileSystem for document attachments, but without the media scan.
     */
    fun saveAttachmentToFileSystem(userChatMessage: UserChatMessage) {
        (userChatMessage.body ?: userChatMessage.media?.identifier)?.let { name ->
            ChatUtils.getFileFilePathForDownload(name)?.let { destFile ->
                userChatMessage.media?.identifier?.let { identifier ->
                    if (ChatUtils.isAttachmentLocalCopyAvailable(userChatMessage)) {
                        val sourcePath = ChatUtils.getChatAttachmentLocalPath(
                            identifier,
                            userChatMessage.body ?: name
                        )
                        File(sourcePath).takeIf {
                            it.exists()
                        }?.run {
                            copyTo(destFile, true)
                            if (destFile.exists()) {
                                showToast(getString(R.string.saved_successfully))
                            } else {
                                showToast(getString(R.string.something_went_wrong))
                            }
                        } ?: showToast(getString(R.string.something_went_wrong))
                    } else {
                        onAttachmentClicked(userChatMessage, true)
                    }
                }
            }
        }
    }

    /**
     * Same flow for audio files, also without the media scan.
     */
    fun saveAudioToFileSystem(userChatMessage: UserChatMessage) {
        (userChatMessage.body ?: userChatMessage.media?.identifier)?.let { name ->
            ChatUtils.getAudioFilePathForDownload(name)?.let { destFile ->
                userChatMessage.media?.identifier?.let { identifier ->
                    if (ChatUtils.isAudioLocalCopyAvailable(userChatMessage)) {
                        val sourcePath = ChatUtils.getChatAudioLocalPath(
                            identifier,
                            userChatMessage.body ?: name
                        )
                        File(sourcePath).takeIf {
                            it.exists()
                        }?.run {
                            copyTo(destFile, true)
                            if (destFile.exists()) {
                                showToast(getString(R.string.saved_successfully))
                            } else {
                                showToast(getString(R.string.something_went_wrong))
                            }
                        } ?: showToast(getString(R.string.something_went_wrong))
                    } else {
                        onAttachmentClicked(userChatMessage, true)
                    }
                }
            }
        }
    }

    /**
     * Dims the background, anchors the list above the audio recorder container and attaches an
     * item-touch listener. The closeAudioChatLiveData observer undoes all three.
     */
    fun disableChatRecyclerView() {
        Visibility(true, requireView().findViewById<View>(R.id.v_shadow_bg))
        (requireView().findViewById<RecyclerView>(R.id.rvChat)?.layoutParams as? RelativeLayout.LayoutParams?)?.apply {
            addRule(
                RelativeLayout.ABOVE,
                requireView().findViewById<FragmentContainerView>(R.id.fg_audio_chat_container)?.id!!
            )
        }
        simpleItemTouchListener =
            object : RecyclerView.SimpleOnItemTouchListener() {
            }
        requireView().findViewById<RecyclerView>(R.id.rvChat)
            .addOnItemTouchListener(simpleItemTouchListener!!)
    }

    /**
     * A permission counts as blocked when it was asked before and Android no longer offers a
     * rationale, the usual sign of "don't ask again". Only when both are blocked does a
     * non-cancellable dialog offer app settings. It appends a bolded note for each permission
     * still denied; otherwise a toast is shown.
     */
    private fun showSettingsPagePopupForPermissions() {
        val audioPermissionBlocked =
            if (viewModel.isAudioRecordingPermissionAsked() && !ActivityCompat.shouldShowRequestPermissionRationale(
                    requireActivity(),
                    Manifest.permission.RECORD_AUDIO
                )
            ) true else false

        val storagePermissionBlocked =
            if (viewModel.isAudioRecordingPermissionAsked() && !ActivityCompat.shouldShowRequestPermissionRationale(
                    requireActivity(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
            ) true else false

        if (audioPermissionBlocked && storagePermissionBlocked) {
            val messageBuilder = StringBuilder()
            messageBuilder.append(getString(R.string.permission_required_voice_message))

            if (ContextCompat.checkSelfPermission(
                    requireActivity(),
                    Manifest.permission.RECORD_AUDIO
                ) == PackageManager.PERMISSION_DENIED
            ) {
                SpannableString(getString(R.string.permission_required_microphone)).apply {
                    setSpan(StyleSpan(Typeface.BOLD), 0, length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)

                    messageBuilder.append(this)
                }
            }

            if (ContextCompat.checkSelfPermission(
                    requireActivity(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) == PackageManager.PERMISSION_DENIED
            ) {
                SpannableString(getString(R.string.permission_required_storage)).apply {
                    setSpan(StyleSpan(Typeface.BOLD), 0, length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)

                    messageBuilder.append(this)
                }
            }

            DialogPopup.setTitle(getString(R.string.txt_alert))
            DialogPopup.setMessage(messageBuilder.toString())
            DialogPopup.isCancellable(false)
            DialogPopup.setPositiveButtonText(getString(R.string.txt_open_settings)) {
                requireActivity().openAppSetting()
            }
            DialogPopup.setNegativeButtonText(getString(R.string.txt_cancel))
            DialogPopup.show(childFragmentManager)
        } else {
            context?.let { it.showShortToast(getString(R.string.failed_permission)) }
        }
    }

    /**
     * Called once RECORD_AUDIO is granted, from the microphone option or the permission result.
     */
    abstract fun openAudioChatFragment()

    /**
     * The microphone is the only runtime permission checked before opening the recorder.
     */
    val audioRecorderPermission: List<String> by lazy {
        return@lazy listOf(
            Manifest.permission.RECORD_AUDIO
        )
    }

    /**
     * Limits are read once, when the fragment instance is created. Sizes are megabytes, compared
     * against bytes divided by 1024 x 1000, and the video duration is in seconds.
     */
    internal val maxAttachmentSize = TrainerRepository.getChatAttachmentMaxSize()
    internal val maxVideoAttachmentSize = TrainerRepository.getChatVideoMaxSize()
    internal val maxVideoAttachmentDuration = TrainerRepository.getChatVideoMaxDuration()
    var audioFilePath: String = ""

    var listenBookingChanges = false

}
