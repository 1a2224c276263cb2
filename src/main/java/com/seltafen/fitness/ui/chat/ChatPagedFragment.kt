/*
 * Hosts the chat screen inside the home activity on top of AbstractChatPagedFragment, filling in
 * the hooks that class calls for previews, uploads, saving, downloads, live sessions and message
 * reporting. The room name is copied from the activity-scoped home view model in onCreate, before
 * the view is set up. viewInitialization installs a back stack listener and a window insets
 * listener on the activity's decor view, and onDestroyView removes them again. Taps on attachments
 * go through onAttachmentClicked to openChatMediaAttachment, which either opens a local copy or
 * hands the message to startMediaDownload.
 */
package com.seltafen.fitness.ui.chat

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Observer
import com.seltafen.fitness.extension.keyToString
import com.seltafen.fitness.modules.chat.legacy.local.DownloadingStatus
import com.seltafen.fitness.modules.chat.legacy.local.MessageType
import com.seltafen.fitness.modules.chat.legacy.utils.AudioChatMode
import com.seltafen.fitness.modules.chat.legacy.utils.ChatUtils
import com.seltafen.fitness.modules.chat.legacy.view.AbstractChatPagedFragment
import com.seltafen.fitness.modules.home.viewmodel.HomeActivityViewModel
import com.seltafen.fitness.profile.TrainerProfileFragment
import com.seltafen.fitness.support.common.ContentType
import com.seltafen.fitness.support.common.FileSource
import com.seltafen.fitness.support.helper.KeyboardUtil
import com.seltafen.fitness.support.model.DataState
import com.seltafen.fitness.support.utils.FileUtils
import com.seltafen.fitness.ui.R
import com.seltafen.fitness.ui.contract.FragmentNavigation
import com.seltafen.fitness.ui.core.BaseActivity
import com.seltafen.fitness.ui.home.HomeActivity
import com.seltafen.fitness.ui.livesession.LiveSessionActivity
import com.seltafen.fitness.upload.ImageUploadUtils
import com.seltafen.fitness.utils.deeplink.DeepLinkNavigator
import com.seltafen.repository.core.TrainerRepository
import com.seltafen.repository.db.entities.UploadFile
import com.seltafen.repository.db.entities.UserChatMessage
import com.seltafen.repository.prefs.AppPreference
import com.seltafen.repository.util.FirestoreUtils
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.storage.StorageReference
import java.io.File
import kotlinx.coroutines.launch
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

/**
 * This fragment contains the chat messages and provide an option to send a message.
 */
class ChatPagedFragment :
    AbstractChatPagedFragment(),
    FragmentNavigation {

    private val homeViewModel: HomeActivityViewModel by sharedViewModel()
    private val appPreference: AppPreference by inject()
    /**
     * A value of -1 means no override: the insets listener then uses the live system inset instead
     * of these heights.
     */
    private var statusBarHeight = -1
    private var navigationBarHeight = -1
    /**
     * Baselines taken from the first insets dispatch. isKeyboardOpen compares the current bottom
     * inset against startNavigationBarHeight.
     */
    private var startNavigationBarHeight = -1
    private var startStatusBarHeight = -1
    /**
     * Stays true until one second after the first lastSeenLiveData emission. Later emissions clear
     * it with no delay.
     */
    var isInitialShot = true
    /**
     * Kept so onDestroyView can remove exactly the listener that was added, not some other one.
     */
    private var backStackListener: FragmentManager.OnBackStackChangedListener? = null

    override fun statusBarColor(): Int {
        return R.color.colorPaleSkyBlue
    }

    override fun navigationBarColor(): Int {
        return R.color.colorPaleSkyBlue
    }

    override fun getLayoutRes(): Int {
        return R.layout.fragment_chat_messages
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before the view is built so the chat view model already targets the room the
        // home screen selected.
        viewModel.roomName = homeViewModel.roomId
    }

    override fun viewInitialization(view: View) {
        super.viewInitialization(view)

        (activity as? HomeActivity)?.changeBottomNavigationAppearance(com.seltafen.fitness.R.id.launcher_chat)
        homeViewModel.lastSeenLiveData.observe(viewLifecycleOwner, Observer {
            view.postDelayed({
                isInitialShot = false
            }, if (isInitialShot) 1000L else 0L)
        })

        // The listener fires on every back stack change but only acts when exactly one entry is
        // left. This restores the bar styling after a screen pushed over the chat (such as the
        // trainer profile) is popped.
        val fm = requireActivity().supportFragmentManager
        val listener = FragmentManager.OnBackStackChangedListener {
            if (fm.backStackEntryCount == 1) {
                initStatusAndNavigationBar()
            }
        }
        backStackListener = listener
        fm.addOnBackStackChangedListener(listener)

        // Hides the bottom navigation while the keyboard is up. The isVisible check stops a hidden
        // chat fragment from toggling it.
        setupKeyboardListener { keyBoardOpened, _ ->
            if (isVisible) {
                if (keyBoardOpened) {
                    (activity as? HomeActivity)?.hideBottomNavigation()
                } else {
                    (activity as? HomeActivity)?.showBottomNavigation()
                }
            }
        }
        // The active group is applied once and then cleared in the home view model, so
        // re-observing after a view recreation does not apply it again.
        setupLiveSessionVisibility(homeViewModel.bookingCount)
        homeViewModel.getActiveGroupLiveData().observe(viewLifecycleOwner, Observer {
            it?.let {
                viewModel.setActiveGroup(it)
                homeViewModel.clearActiveGroup()
            }
        })
    }

    /**
     * Removes the activity-level listeners so they do not keep referring to a destroyed view.
     */
    override fun onDestroyView() {
        backStackListener?.let { activity?.supportFragmentManager?.removeOnBackStackChangedListener(it) }
        backStackListener = null
        // A chat that replaces this one has already set its own listener, which stays.
        if (activity?.supportFragmentManager?.fragments?.none { it is ChatPagedFragment && it !== this } == true)
            activity?.window?.decorView?.let { ViewCompat.setOnApplyWindowInsetsListener(it, null) }
        super.onDestroyView()
    }

    override fun getChatTitle(): String {
        return requireActivity().keyToString("chatTitle", com.seltafen.fitness.R.string.chatTitle)
    }

    override fun showImagePreview() {
        // Posts to the UI thread and skips the transaction once the state is saved, since a
        // fragment transaction committed after onSaveInstanceState would fail. The preview is
        // added into the same container that holds this fragment's view; the !! throws if the view
        // is not attached to a parent.
        requireActivity().runOnUiThread {
            if (isStateSaved.not()) {
                this.startFragment(
                    requireActivity() as BaseActivity<*>,
                    (this.view?.parent as? ViewGroup)!!.id,
                    ImagePreviewPagedFragment(),
                    isAddFragment = true,
                    addToBackStack = false
                )
            }
        }
    }

    /**
     * Opens the player in looping preview mode for a video about to be sent. The result comes back
     * under videoPreviewRequestCode.
     */
    override fun showVideoPreview(filePath: String) {
        val intent = Intent(
            activity,
            VideoPlayerActivity::class.java
        )
        intent.putExtra(
            "video_url",
            filePath
        )
        intent.putExtra(
            "sending_preview",
            true
        )
        intent.putExtra(
            "key_loop_playback",
            true
        )
        startActivityForResult(
            intent,
            videoPreviewRequestCode
        )
    }

    override fun getCompanyId(): String {
        return appPreference.trainerId
    }

    /**
     * Does nothing until the trainer is loaded. Otherwise it hides the bottom navigation and adds
     * the profile over the chat on the back stack, so back returns to the chat.
     */
    override fun openGroupDetails() {
        if (TrainerRepository.trainer != null) {
            (activity as? HomeActivity)?.hideBottomNavigation()
            this.addFragments(
                (activity as BaseActivity<*>),
                TrainerProfileFragment(),
                (this.view?.parent as? ViewGroup)!!.id,
                addFragment = true,
                addToBackStack = true,
                animation = true
            )
        }
    }

    /**
     * Treats the URI path as a local file and skips the upload without notice when that file is
     * missing. The upload is tagged as a chat file and linked to the current user's document id.
     */
    override fun uploadFile(storageReference: StorageReference, uri: Uri, date: String?, type: ContentType) {
        val uploadFile = File(uri.path!!)
        if (uploadFile.exists()) {
            val list = mutableListOf<UploadFile>(
                UploadFile(
                    pathStorageRef = storageReference,
                    localPath = uri,
                    fileSrc = FileSource.CHAT,
                    contentType = type,
                    date = date,
                    docId = FirestoreUtils.getUserDocReference().id
                )
            )
            ImageUploadUtils.uploadImages(list)
        }
    }

    /**
     * Only attachment, video and audio messages are written to storage; any other type is ignored.
     */
    override fun saveToStorage(userChatMessage: UserChatMessage) {
        if (userChatMessage.type == MessageType.ATTACHMENT.value) {
            saveAttachmentToFileSystem(userChatMessage)
        } else if (userChatMessage.type == MessageType.VIDEO.value) {
            saveVideoToFileSystem(userChatMessage)
        } else if (userChatMessage.type == MessageType.AUDIO.value) {
            saveAudioToFileSystem(userChatMessage)
        }
    }

    /**
     * listenBookingChanges makes this a one-shot response: the first Success opens the live
     * session with its boolean, and the first Failure opens it with false. Any other state is
     * ignored and keeps the gate open.
     */
    override fun checkUpcomingBooking() {
        homeViewModel.getUpcomingLiveSessionBooking().observe(viewLifecycleOwner, Observer {
            if (listenBookingChanges.not()) return@Observer

            if (it is DataState.Success) {
                listenBookingChanges = false
                openLiveSession(it.data)
            } else if (it is DataState.Failure) {
                listenBookingChanges = false
                openLiveSession(false)
            }
        })
    }

    override fun openLiveSession(hasUpcomingBooking: Boolean) {
        val intent = Intent(requireActivity(), LiveSessionActivity::class.java)
        intent.putExtra("booking_available", hasUpcomingBooking)
        startActivity(intent)
    }

    /**
     * The body runs only through checkPermissionAndExecute with the audio recording permission.
     * The mode comes from isAudioChatDirectPlay: openChatMediaAttachment sets it to true with a
     * local path for playback, and otherwise the player opens to record and send.
     */
    override fun openAudioChatFragment() {
        checkPermissionAndExecute(
            this,
            audioRecorderPermission,
            audioRecordPermissionRequestCode
        ) {
            disableChatRecyclerView()
            val fragment = AudioChatPlayerFragment.newInstance(
                audioFilePath,
                if (isAudioChatDirectPlay) AudioChatMode.DIRECT_AUDIO_PLAY else AudioChatMode.RECORD_PLAY_SEND
            )

            // Added to the child back stack so back closes the audio player before leaving the
            // chat.
            childFragmentManager.beginTransaction()
                .add(
                    com.seltafen.fitness.R.id.fg_audio_chat_container, fragment,
                    fragment.fragmentTag()
                ).addToBackStack(null)
                .commit()
            // Resets the one-shot inputs so the next open starts in record mode with no preset
            // file.
            isAudioChatDirectPlay = false
            audioFilePath = ""
        }
    }

    /**
     * Missing media fields fall back to empty strings, and to an aspect of 0.6 when no aspect is
     * known.
     */
    override fun showFullView(userChatMessage: UserChatMessage) {
        KeyboardUtil.hideKeyboard(requireActivity())
        this.startFragment(
            requireActivity() as BaseActivity<*>, (this.view?.parent as? ViewGroup)!!.id,
            FullImageViewFragment.newInstance(
                userChatMessage.media?.baseUrl ?: "",
                userChatMessage.media?.identifier ?: "",
                userChatMessage.media?.aspect?.toFloat() ?: 0.6f,
                userChatMessage.date.time
            ),
            isAddFragment = true,
            addToBackStack = false
        )
    }

    override fun onImageClicked(userChatMessage: UserChatMessage) {
        showFullView(userChatMessage)
    }

    /**
     * While a download is running, the user gets a wait message instead of starting a second save.
     */
    override fun onSaveClicked(userChatMessage: UserChatMessage, position: Int) {
        if (userChatMessage.downloadingStatus == DownloadingStatus.DOWNLOADING.value) {
            showToast(getString(R.string.please_wait))
        } else {
            saveToStorage(userChatMessage)
        }
    }

    override fun onUnknownClicked(userChatMessage: UserChatMessage) {
        // Tries the store app's market scheme first. If no activity handles it, an
        // ActivityNotFoundException is thrown and the same listing is opened as a web link
        // instead.
        val uri = Uri.parse("market://details?id=" + "com.example.fitnessapp")
        val intent = Intent(Intent.ACTION_VIEW, uri)
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_MULTIPLE_TASK or Intent.FLAG_ACTIVITY_NEW_DOCUMENT)
        try {
            startActivity(intent)
        } catch (anfe: ActivityNotFoundException) {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + "com.example.fitnessapp")
                )
            )
        }
    }

    override fun onChatDeepLinkAction(clickedUrl: String) {
        DeepLinkNavigator.navigateToDeepLinkDestination(clickedUrl, activity as BaseActivity<*>)
    }

    /**
     * The dialog appears only for messages the view model reports as reportable. The report is
     * sent only when the positive button is pressed.
     */
    override fun onChatLongPress(userChatMessage: UserChatMessage) {
        if (viewModel.canReport(userChatMessage)) {
            val reportString = requireContext().keyToString("reportMessageReport", R.string.reportMessageReport)
            val reportTitle = requireContext().keyToString("reportMessageTitle", R.string.reportMessageTitle)
            val reportDesc = requireContext().keyToString("reportMessageDescription", R.string.reportMessageDescription)
            val reportSent = requireContext().keyToString("reportSent", R.string.reportSent)
            AlertDialog.Builder(requireContext())
                .setTitle(reportTitle)
                .setMessage(reportDesc)
                .setPositiveButton(reportString) { dialog, _ ->
                    dialog.dismiss()
                    viewModel.report(userChatMessage)
                    showToast(reportSent)
                }
                .setNegativeButton(R.string.reportMessageCancel, null)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show()
        }
    }

    /**
     * Completed media is opened, and media whose upload failed is uploaded again. Messages in any
     * other state, such as still uploading, do nothing on a tap.
     */
    override fun onAttachmentClicked(userChatMessage: UserChatMessage, saveToStorage: Boolean) {
        if (userChatMessage.media?.completed == true) {
            openChatMediaAttachment(userChatMessage, saveToStorage)
        } else if (userChatMessage.downloadingStatus == DownloadingStatus.UPLOADING_FAILED.value) {
            uploadChatMediaAttachment(userChatMessage)
        }
    }

    /**
     * Each media type checks for a local copy first and downloads only when none exists. The local
     * file name is the message body, falling back to the identifier when the body is null.
     */
    private fun openChatMediaAttachment(chat: UserChatMessage, shouldSaveToFileSystem: Boolean) {
        chat.media?.let {
            //Only media with an identifier can be opened
            if (it.identifier != null) {
                //Video message case
                if (chat.type == MessageType.VIDEO.value) {
                    if (ChatUtils.isVideoLocalCopyAvailable(chat)) {
                        openVideoPlayer(it.identifier!!, chat)
                    } else {
                        startMediaDownload(chat, shouldSaveToFileSystem)
                    }
                } else if (chat.type == MessageType.AUDIO.value) {
                    if (ChatUtils.isAudioLocalCopyAvailable(chat)) {
                        isAudioChatDirectPlay = true
                        // For example, with an identifier id1 and a null body, the path is built
                        // from id1 twice. The flag and the path are then read and reset by
                        // openAudioChatFragment.
                        audioFilePath =
                            ChatUtils.getChatAudioLocalPath(
                                it.identifier!!,
                                chat.body ?: it.identifier!!
                            )
                        openAudioChatFragment()
                    } else {
                        startMediaDownload(chat, shouldSaveToFileSystem)
                    }
                } else {
                    //Attachment case
                    if (ChatUtils.isAttachmentLocalCopyAvailable(chat)) {
                        // Other files are opened by FileUtils with the context, not inside the
                        // app.
                        FileUtils.openFile(
                            ChatUtils.getChatAttachmentLocalPath(
                                it.identifier!!,
                                chat.body ?: it.identifier!!
                            ), requireContext()
                        )
                    } else {
                        startMediaDownload(chat, shouldSaveToFileSystem)
                    }
                }
            }
        }
    }

    /**
     * The status check comes before the status is set, so a second tap during a download returns
     * early instead of starting a duplicate.
     */
    private fun startMediaDownload(
        chat: UserChatMessage,
        shouldSaveToFileSystem: Boolean
    ) {
        launch {
            //Skip if a download is already running for this message
            if (chat.downloadingStatus == DownloadingStatus.DOWNLOADING.value) {
                return@launch
            }

            //Update download status to downloading
            viewModel.setDownloadingStatusFor(chat, DownloadingStatus.DOWNLOADING)
            // Forces an ID token refresh before downloading. The download starts whether the
            // refresh succeeds or fails, so a failed refresh never blocks it. The listeners are
            // attached only when a user is signed in.
            FirebaseAuth.getInstance().currentUser?.getIdToken(true)
                ?.addOnSuccessListener {
                    startAttachmentDownload(chat, shouldSaveToFileSystem)
                }
                ?.addOnFailureListener {
                    startAttachmentDownload(chat, shouldSaveToFileSystem)
                }
        }
    }

    /**
     * Plays the cached local copy, whose name is built the same way as for audio and attachments.
     */
    private fun openVideoPlayer(identifier: String, chat: UserChatMessage) {
        val intent = Intent(
            activity,
            VideoPlayerActivity::class.java
        )
        intent.putExtra(
            "video_url",
            ChatUtils.getChatVideoLocalPath(identifier, chat.body ?: identifier)
        )
        startActivity(intent)
    }

    /**
     * Replaces any insets listener on the decor view; onDestroyView clears it again. The first
     * dispatch records the baseline bar heights before the keyboard callback runs, so that first
     * callback reports the keyboard as closed. requestApplyInsets asks for an immediate dispatch
     * so the baselines are captured early.
     */
    private fun setupKeyboardListener(listener: ((Boolean, WindowInsetsCompat) -> Unit)? = null) {
        activity?.window?.decorView?.let {
            ViewCompat.setOnApplyWindowInsetsListener(it) { _, insets ->
                if (startNavigationBarHeight == -1) {
                    startNavigationBarHeight = insets.systemWindowInsetBottom
                }

                if (startStatusBarHeight == -1) {
                    startStatusBarHeight = insets.systemWindowInsetTop
                }

                if (listener != null) {
                    listener.invoke(isKeyboardOpen(insets.systemWindowInsetBottom), insets)
                }

                applyWindowsInsets(
                    it,
                    insets,
                    top = if (statusBarHeight != -1) statusBarHeight else insets.systemWindowInsetTop,
                    bottom = if (navigationBarHeight != -1) navigationBarHeight else insets.systemWindowInsetBottom
                )
            }
            ViewCompat.requestApplyInsets(it)
        }
    }

    /**
     * For example, with a baseline of 48 and a bottom inset of 900 while typing, this returns
     * true. It returns false while no baseline has been recorded.
     */
    private fun isKeyboardOpen(navigationHeight: Int): Boolean {
        return navigationHeight != startNavigationBarHeight && startNavigationBarHeight != -1
    }

    /**
     * Rewrites the system window insets to the given values, with left and right defaulting to 0,
     * and lets the view apply them itself. The result of that becomes the listener's return value.
     */
    private fun applyWindowsInsets(
        view: View,
        insets: WindowInsetsCompat,
        left: Int = 0,
        top: Int = 0,
        right: Int = 0,
        bottom: Int = 0
    ): WindowInsetsCompat {
        val updatedInsets = insets.replaceSystemWindowInsets(left, top, right, bottom)

        return ViewCompat.onApplyWindowInsets(view, updatedInsets)
    }

    companion object {

        private const val ARG_SUPPORT_CHANNEL = "key_support_channel"

        /**
         * Stores the flag under ARG_SUPPORT_CHANNEL in the fragment arguments, so it survives
         * fragment recreation.
         */
        fun instance(forceSupportChannel: Boolean): ChatPagedFragment {
            val chatPagedFragment = ChatPagedFragment()
            val arguments = Bundle()
            arguments.putBoolean(
                ARG_SUPPORT_CHANNEL,
                forceSupportChannel
            )
            chatPagedFragment.arguments = arguments
            return chatPagedFragment
        }
    }
}
