/*
 * Runs a one-to-one live video session. It gets camera and microphone access, asks the view model
 * for a room token using the booking id from the intent, connects, and draws the local and remote
 * members into two swappable blocks. LiveData from the view model drives setLocalBlock and
 * setRemoteBlock, which bind each member's video track to whichever view now holds that member and
 * store the member in the view's tag. toggleBlocks, rearrangeBlocks and the picture-in-picture
 * handlers reuse those tags to move members between the primary, small and split blocks, and
 * refreshUI resizes them. Audio goes through AudioSwitch, and the call ends through hangUp.
 */
package com.seltafen.fitness.ui.livesession

import android.Manifest
import android.app.PictureInPictureParams
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.telephony.PhoneStateListener
import android.telephony.TelephonyCallback
import android.telephony.TelephonyManager
import android.text.Spannable
import android.text.SpannableString
import android.text.style.StyleSpan
import android.util.Log
import android.util.Rational
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.PopupWindow

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView

import com.seltafen.fitness.R
import com.seltafen.fitness.support.common.EventObserver
import com.seltafen.fitness.support.extension.openAppSetting
import com.seltafen.fitness.support.extension.screenHeight
import com.seltafen.fitness.support.extension.screenWidth
import com.seltafen.fitness.support.extension.showShortToast
import com.seltafen.fitness.support.helper.KeyboardUtil
import com.seltafen.fitness.support.utils.Visibility
import com.seltafen.fitness.support.utils.animateToHeight
import com.seltafen.fitness.support.utils.animateToWidth
import com.seltafen.fitness.ui.contract.FragmentNavigation
import com.seltafen.fitness.ui.core.BaseScopeActivity
import com.seltafen.fitness.ui.livesession.adapter.VideoCallAudioDeviceAdapter
import com.seltafen.fitness.ui.livesession.viewmodel.CallState
import com.seltafen.fitness.ui.livesession.viewmodel.Member
import com.seltafen.fitness.ui.livesession.viewmodel.VideoCallViewModel
import com.seltafen.fitness.ui.popup.DialogPopup
import com.seltafen.repository.core.BookingRepository
import com.seltafen.repository.core.TrainerRepository
import com.seltafen.repository.model.livesession.RoomTokenResponse
import com.google.android.material.card.MaterialCardView
import com.twilio.audioswitch.AudioDevice
import com.twilio.audioswitch.AudioSwitch
import com.twilio.video.Room
import com.twilio.video.VideoScaleType
import com.twilio.video.VideoTextureView

import org.koin.android.ext.android.inject

import tvi.webrtc.RendererCommon

class VideoCallActivity : BaseScopeActivity<VideoCallViewModel>(), FragmentNavigation {
    val TAG = VideoCallActivity::class.java.simpleName
    /**
     * PIP keeps the remote member full screen with the local member in a small card, and SPLIT
     * gives each member half the screen. rearrangeBlocks flips between the two, and refreshUI
     * sizes the blocks from this value.
     */
    private var currentLayoutStyle = LayoutStyle.PIP
    /**
     * This is the scale type for the remote view in PIP layout. updateAspectRatio sets it to
     * ASPECT_FIT for landscape frames, and rearrangeBlocks reapplies it on return to PIP. Nothing
     * in this class sets it back to ASPECT_FILL.
     */
    private var remoteViewScaleType = VideoScaleType.ASPECT_FILL
    var audioManager: AudioManager? = null
    var audioSwitch: AudioSwitch? = null
    var audioAdapter: VideoCallAudioDeviceAdapter? = null
    /**
     * Tracks whether the room is CONNECTED, as reported by roomLD. checkAudioOutput forces the
     * speakerphone only while this is true.
     */
    var isConnected: Boolean = false
    /**
     * Holds the audio device popup shown last, so onAudioDeviceChanged can dismiss it after a
     * choice.
     */
    var popupWindow: PopupWindow? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Window features have to be requested before content is set, so this runs ahead of
        // super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        makeFullScreen()
        setupListener()
        // setupView runs before setupViewModelObserver, so localBlock and remoteBlock are assigned
        // before any LiveData value arrives. It also creates audioAdapter before setupAudioSwitch
        // starts the switch whose callback fills that adapter.
        setupView(savedInstanceState)
        setupViewModelObserver()
        setupAudioSwitch()
    }

    override fun onStop() {
        super.onStop()
        // Leaving the screen ends the call. In picture-in-picture the activity is paused rather
        // than stopped, so the call continues until that window is closed. A call already hung up
        // is not hung up again.
        if (!viewModel.isHangUp) {
            hangUp()
        }
    }

    private fun makeFullScreen() {
        // Lays the content out behind a transparent status bar so the video blocks reach the top
        // edge.
        with(window) {
            clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            statusBarColor = Color.TRANSPARENT
        }
        KeyboardUtil.alwaysHideKeyboard(this)
    }

    override val viewModel by inject<VideoCallViewModel>()

    private fun setupView(savedInstanceState: Bundle?) {
        // A fresh start puts the local member in the primary block and begins the permission check
        // and the connection. On recreation the placement saved in isLocalBlockPrimary is restored
        // instead, and no new connection is started here.
        if (savedInstanceState == null) {
            localBlock = findViewById(R.id.primaryBlock)
            remoteBlock = findViewById(R.id.secondaryBlock)
            verifyRequiredPermissions()
        } else {
            if (viewModel.isLocalBlockPrimary) {
                localBlock = findViewById(R.id.primaryBlock)
                remoteBlock = findViewById(R.id.secondaryBlock)
            } else {
                remoteBlock = findViewById(R.id.primaryBlock)
                localBlock = findViewById(R.id.secondaryBlock)
            }
        }
        setupAudioAdapter()
    }

    private fun verifyRequiredPermissions() {
        // When both camera and microphone are granted the session starts at once. Otherwise the
        // request flow runs, and onRequestPermissionsResult comes back through here.
        if (hasPermissions()) {
            initConnection()
        } else {
            requestPermissionForCameraAndMicrophone()
        }
    }

    /**
     * These are the views now showing the local and the remote member. Each is primaryBlock,
     * secondaryBlock or a split block, and setLocalBlock and setRemoteBlock reassign them as
     * members move.
     */
    private var localBlock: View? = null
    private var remoteBlock: View? = null

    private fun setupAudioAdapter() {
        // Starts empty. onAudioSwitchCallback fills it with the available devices, and a tap on a
        // row goes to onAudioDeviceChanged.
        audioAdapter = VideoCallAudioDeviceAdapter(mutableListOf(), null, onAudioDeviceChanged())
    }

    private fun setupListener() {
        findViewById<AppCompatImageView>(R.id.ivHangUp).setOnClickListener {
            hangUp()
        }
        // A tap on the primary block toggles the controls. The hidden state lives in the hang-up
        // button's tag, which is null before the first tap and read as false, so the first tap
        // hides the controls.
        findViewById<View>(R.id.primaryBlock).findViewById<View>(R.id.dummyView)
            .setOnClickListener {
                val isHidden = findViewById<AppCompatImageView>(R.id.ivHangUp).tag as? Boolean
                hideControls(!(isHidden ?: false))
            }
        // A tap on the small block swaps which member is shown where.
        findViewById<View>(R.id.secondaryBlock).findViewById<View>(R.id.dummyView)
            .setOnClickListener {
                toggleBlocks()
            }
        findViewById<AppCompatImageView>(R.id.ivRearrange).setOnClickListener {
            rearrangeBlocks()
        }

        findViewById<AppCompatImageView>(R.id.ivAudioSource).setOnClickListener {
            showAudioSelectionDialog()
        }

        findViewById<AppCompatImageView>(R.id.ivWindowSwitch).setOnClickListener {
            // The icon turns half a turn on every tap, while the camera switch itself is done by
            // the view model.
            findViewById<AppCompatImageView>(R.id.ivWindowSwitch).animate().rotationBy(180f)
                .start()
            viewModel.requestSwitchCamera()
        }
        findViewById<AppCompatImageView>(R.id.ivMute).setOnClickListener {
            viewModel.toggleMute()
        }
        findViewById<AppCompatImageView>(R.id.ivVideo).setOnClickListener {
            // If local video changes while the local member fills the primary block, the members
            // are swapped so the remote member takes the large view. refreshUI then resizes the
            // blocks for the new local video state.
            viewModel.toggleVideo()
            if (localBlock == findViewById<View>(R.id.primaryBlock)) {
                toggleBlocks()
            }
            refreshUI()
        }

        // A ringing or answered phone call ends the session. From Android 12 the callback API
        // needs READ_PHONE_STATE, so it is registered only when that is granted. Older versions
        // use PhoneStateListener.
        telephonyManager = getSystemService(TELEPHONY_SERVICE) as? TelephonyManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.READ_PHONE_STATE
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                telephonyManager?.registerTelephonyCallback(mainExecutor, telephonyCallback)
            }
        } else {
            telephonyManager?.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops AudioSwitch and removes the call-state listener set up in setupListener, under the
        // same permission check that was used to register it.
        audioSwitch?.stop()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.READ_PHONE_STATE
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                telephonyManager?.unregisterTelephonyCallback(telephonyCallback)
            }
        } else {
            telephonyManager?.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE)
        }
    }

    /**
     * This listener serves versions below Android 12. Both RINGING and OFFHOOK hang up, so any
     * incoming or outgoing phone call ends the video session.
     */
    private val phoneStateListener = object : PhoneStateListener() {
        override fun onCallStateChanged(state: Int, phoneNumber: String?) {
            super.onCallStateChanged(state, phoneNumber)
            when (state) {
                TelephonyManager.CALL_STATE_OFFHOOK, TelephonyManager.CALL_STATE_RINGING -> {
                    hangUp()
                }
            }
        }
    }

    /**
     * Created lazily because TelephonyCallback exists only from Android 12. It is first read
     * inside the SDK checks in setupListener and onDestroy.
     */
    private val telephonyCallback by lazy {
        object : TelephonyCallback(), TelephonyCallback.CallStateListener {
            override fun onCallStateChanged(state: Int) {
                when (state) {
                    TelephonyManager.CALL_STATE_OFFHOOK, TelephonyManager.CALL_STATE_RINGING -> {
                        hangUp()
                    }
                }
            }
        }
    }

    var telephonyManager: TelephonyManager? = null

    private fun setupViewModelObserver() {
        // Connecting needs both the token and the room name. A failed result, or a missing value,
        // shows a non-cancellable dialog whose button closes the screen. A successful result with
        // no data does nothing.
        viewModel.twilioLD.observe(this) {
            if (it.isSuccessful()) {
                (it.data() as RoomTokenResponse?)?.let { response ->
                    val token = response.data.token
                    val roomName = response.data.roomName
                    if (token != null && roomName != null) {
                        viewModel.connect(token, roomName)
                    } else {
                        showMessageDialog(
                            getString(R.string.live_session_call_get_token_error)
                        ) { finish() }
                    }
                }
            } else {
                showMessageDialog(
                    getString(R.string.live_session_call_get_token_error)
                ) { finish() }
            }
        }

        // Member updates are drawn into whichever view holds that member at the time, so they
        // follow swaps and layout changes.
        viewModel.localMemberLD.observe(this) { localMember ->
            localBlock?.let {
                setLocalBlock(it, localMember)
            }
        }

        viewModel.remoteMemberLD.observe(this) { remoteMember ->
            remoteBlock?.let {
                setRemoteBlock(it, remoteMember)
                // Each remote update rechecks audio routing, which moves output from the earpiece
                // to the speakerphone once the room is connected.
                checkAudioOutput()
            }
        }

        viewModel.roomLD.observe(this) {
            isConnected = it.state == Room.State.CONNECTED
        }

        viewModel.disconnectException.observe(
            this,
            EventObserver {
                // Only a true disconnect event shows the dialog, and closing the dialog finishes
                // the screen.
                if (it) {
                    showMessageDialog(
                        getString(com.seltafen.fitness.ui.R.string.callDisconnectedMessage)
                    ) { finish() }
                }
            }
        )
    }

    /**
     * Draws the local member into view it and makes that view the local block. The member is
     * stored in the tag so toggleBlocks and rearrangeBlocks can draw it again later.
     * isLocalBlockPrimary is saved for setupView to use after recreation.
     */
    private fun setLocalBlock(it: View, localMember: Member) {
        it.findViewById<VideoTextureView>(R.id.videoView)
            .setVideoScaleType(VideoScaleType.ASPECT_FILL)
        // Uses fill scaling and no frame listener, because this view may have shown the remote
        // member. That member's listener would otherwise keep changing the scale from remote frame
        // sizes.
        it.findViewById<VideoTextureView>(R.id.videoView).setListener(null)

        // Any local state other than CONNECTED shows the shared reconnecting overlay. In PIP
        // layout, a connected call also shows the small card.
        val callAvailable = localMember.callState == CallState.CONNECTED
        Visibility(!callAvailable, findViewById<FrameLayout>(R.id.reconnectingBlock))
        Visibility(false, it.findViewById<AppCompatTextView>(R.id.tvWaiting))

        if (callAvailable && currentLayoutStyle == LayoutStyle.PIP) {
            Visibility(true, findViewById<MaterialCardView>(R.id.secondaryBlockCard))
        }
        findViewById<FrameLayout>(R.id.reconnectingBlock).findViewById<AppCompatTextView>(R.id.tvMessage)
            .text = when (localMember.callState) {
            CallState.CONNECTING -> getString(com.seltafen.fitness.ui.R.string.connectingPlaceholder)
            CallState.RECONNECTING -> getString(com.seltafen.fitness.ui.R.string.reconnectingPlaceholder)
            else -> getString(com.seltafen.fitness.ui.R.string.connectingPlaceholder)
        }

        it.findViewById<AppCompatTextView>(R.id.tvUserName).text = localMember.name
        // The mute icon follows the enabled flag of the local audio track. With no audio track,
        // the icon is left as it is.
        localMember.audioTrack?.let {
            findViewById<AppCompatImageView>(R.id.ivMute).apply {
                setImageResource(
                    if (it.isEnabled) R.drawable.ic_call_mic_on
                    else R.drawable.ic_call_mic_off
                )
            }
        }

        // Binds the track to this view only. If its first sink is another view, every sink is
        // removed and this view is added. With no sinks, this view is added. If this view is
        // already first, nothing changes, so after a swap the video follows its member.
        localMember.videoTrack?.let { videoTrack ->
            videoTrack.sinks.getOrNull(0)?.let { sink ->
                if (sink != it.findViewById<VideoTextureView>(R.id.videoView)) {
                    videoTrack.sinks.forEach {
                        videoTrack.removeSink(it)
                    }
                    videoTrack.addSink(it.findViewById<VideoTextureView>(R.id.videoView))
                }
            } ?: videoTrack.addSink(it.findViewById<VideoTextureView>(R.id.videoView))


            findViewById<AppCompatImageView>(R.id.ivVideo).apply {
                setImageResource(
                    if (videoTrack.isEnabled) R.drawable.ic_video_on
                    else R.drawable.ic_video_off
                )
            }

            val currentCameraSource = viewModel.getCurrentCameraSource()
            // Only the front camera preview is mirrored. The remote view is always set to
            // unmirrored in setRemoteBlock.
            val isMirrored = currentCameraSource == CameraCapturerCompat.Source.FRONT_CAMERA

            it.findViewById<VideoTextureView>(R.id.videoView)
                .setMirror(isMirrored)

            // With local video off in PIP layout the card is hidden. The block and its video view
            // then follow the track's enabled flag.
            if (!videoTrack.isEnabled && currentLayoutStyle == LayoutStyle.PIP) {
                Visibility(false, findViewById<MaterialCardView>(R.id.secondaryBlockCard))
            }
            Visibility(videoTrack.isEnabled, it, it.findViewById<VideoTextureView>(R.id.videoView))
        }
        it.tag = localMember
        localBlock = it
        viewModel.isLocalBlockPrimary = localBlock == findViewById<View>(R.id.primaryBlock)
        // In picture-in-picture the small card is hidden whatever the steps above set, leaving
        // only the remote video in the window. The API check guards isInPictureInPictureMode,
        // which exists from Android 7.0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && isInPictureInPictureMode) {
            Visibility(
                !isInPictureInPictureMode,
                findViewById<MaterialCardView>(R.id.secondaryBlockCard)
            )
        }
    }

    /**
     * Draws the remote member into view it, or the waiting state when remoteMember is null or not
     * CONNECTED. The name shown is the trainer profile name from TrainerRepository, not a value
     * from the member, with a fixed placeholder as fallback.
     */
    private fun setRemoteBlock(it: View, remoteMember: Member?) {
        val callAvailable = remoteMember?.callState == CallState.CONNECTED

        Visibility(
            callAvailable,
            it.findViewById<AppCompatImageView>(R.id.ivMic),
            it.findViewById<AppCompatTextView>(R.id.tvUserName),
            it.findViewById<VideoTextureView>(R.id.videoView)
        )
        Visibility(!callAvailable, it.findViewById<AppCompatTextView>(R.id.tvWaiting))

        it.findViewById<AppCompatTextView>(R.id.tvUserName).text =
            TrainerRepository.trainer?.trainer?.profile?.name ?: "No Name"

        // Tracks are bound only while connected. The sink rule is the same as in setLocalBlock, so
        // the remote video moves to this view after a swap. A connected member with no video track
        // has its video view hidden.
        if (callAvailable) {
            remoteMember?.audioTrack?.let { audioTrack ->
                it.findViewById<AppCompatImageView>(R.id.ivMic).apply {
                    setImageResource(
                        if (audioTrack.isEnabled)
                            R.drawable.ic_mic_on
                        else
                            R.drawable.ic_mic_off
                    )
                }
            }
            remoteMember?.videoTrack?.let { videoTrack ->
                videoTrack.sinks?.getOrNull(0)?.let { sink ->
                    if (sink != it.findViewById<VideoTextureView>(R.id.videoView)) {
                        remoteMember.videoTrack?.sinks?.forEach {
                            remoteMember.videoTrack?.removeSink(it)
                        }
                        remoteMember.videoTrack?.addSink(it.findViewById<VideoTextureView>(R.id.videoView))
                    }
                } ?: remoteMember.videoTrack?.addSink(it.findViewById<VideoTextureView>(R.id.videoView))
                Visibility(
                    remoteMember.videoTrack?.isEnabled == true,
                    it.findViewById<VideoTextureView>(R.id.videoView)
                )
                it.findViewById<VideoTextureView>(R.id.videoView)
                    .setMirror(false)
            } ?: kotlin.run {
                Visibility(false, it.findViewById<VideoTextureView>(R.id.videoView))
            }
        }

        it.tag = remoteMember
        remoteBlock = it

        // Each change in frame size reruns updateAspectRatio with callAvailable and the member as
        // they were when this block was drawn. The next call to this method replaces the listener.
        it.findViewById<VideoTextureView>(R.id.videoView)
            .setListener(object : RendererCommon.RendererEvents {
                override fun onFirstFrameRendered() {
                }

                override fun onFrameResolutionChanged(
                    videoWidth: Int,
                    videoHeight: Int,
                    rotation: Int
                ) {
                    updateAspectRatio(
                        callAvailable,
                        remoteMember?.videoTrack != null && remoteMember.videoTrack?.isEnabled == true,
                        videoWidth,
                        videoHeight,
                        it.findViewById(R.id.videoView)
                    )
                }
            })
    }

    /**
     * Steers call audio off the earpiece. Once connected, if the earpiece is selected and a
     * speakerphone is listed, the speakerphone is selected through the same path as a user's
     * choice.
     */
    private fun checkAudioOutput() {
        if (isConnected && audioSwitch?.selectedAudioDevice is AudioDevice.Earpiece) {
            audioSwitch?.availableAudioDevices?.firstOrNull { it is AudioDevice.Speakerphone }
                ?.let {
                    onAudioDeviceChanged().invoke(it)
                }
        }
    }

    /**
     * Swaps the two members between their views by drawing them again, so the view that held the
     * remote member gets the local one and the reverse. The fields are copied first because
     * setLocalBlock and setRemoteBlock overwrite them. The local tag is cast without a null check,
     * so setLocalBlock must have run at least once.
     */
    private fun toggleBlocks() {
        val localBlock = this.localBlock
        val remoteBlock = this.remoteBlock
        val localMember = localBlock?.tag as Member
        val remoteMember = remoteBlock?.tag as? Member
        remoteBlock?.let { setLocalBlock(it, localMember) }
        setRemoteBlock(localBlock!!, remoteMember)
    }

    /**
     * From PIP to SPLIT, the remote member is first moved to the primary block if needed. The
     * local member then goes into the split block for the current orientation, and the remote view
     * is set to fill. From SPLIT to PIP, the local member returns to secondaryBlock and the remote
     * view gets remoteViewScaleType back.
     */
    private fun rearrangeBlocks() {
        val newStyle: LayoutStyle
        if (currentLayoutStyle == LayoutStyle.PIP) {
            if (localBlock == findViewById<View>(R.id.primaryBlock)) {
                toggleBlocks()
            }
            findViewById<AppCompatImageView>(R.id.ivRearrange).setImageResource(R.drawable.ic_call_rearrange_pip)

            setLocalBlock(
                secondarySplitBlock(),
                localBlock?.tag as Member,
            )
            remoteBlock?.findViewById<VideoTextureView>(R.id.videoView)
                ?.setVideoScaleType(VideoScaleType.ASPECT_FILL)
            newStyle = LayoutStyle.SPLIT
        } else {
            setLocalBlock(
                findViewById(R.id.secondaryBlock),
                localBlock?.tag as Member,
            )
            findViewById<AppCompatImageView>(R.id.ivRearrange).setImageResource(R.drawable.ic_call_rearrange)
            if (localBlock != findViewById<View>(R.id.primaryBlock)) {
                remoteBlock?.findViewById<VideoTextureView>(R.id.videoView)
                    ?.setVideoScaleType(remoteViewScaleType)
            }
            newStyle = LayoutStyle.PIP
        }
        currentLayoutStyle = newStyle
        refreshUI()
    }

    private fun refreshUI() {
        // All secondary containers are hidden first, so only the one that matches the style and
        // orientation is shown again below.
        Visibility(
            false,
            findViewById<MaterialCardView>(R.id.secondaryBlockCard),
            findViewById<View>(R.id.secondaryBlock),
            findViewById<View>(R.id.secondarySplitBlock),
            findViewById<View>(R.id.secondarySplitLandscapeBlock)
        )
        val orientation = resources.configuration.orientation
        // PIP makes the primary block full screen and gives the card its fixed size, with the two
        // dimens swapped in landscape. With a height dimen of 160 and a width dimen of 100, the
        // portrait card is 100 wide and 160 high, and the landscape card is 160 wide and 100 high.
        if (currentLayoutStyle == LayoutStyle.PIP) {
            Visibility(
                viewModel.isLocalVideoEnabled(),
                findViewById<MaterialCardView>(R.id.secondaryBlockCard),
                findViewById<View>(R.id.secondaryBlock)
            )
            animateToHeight(findViewById(R.id.primaryBlock), screenHeight)
            animateToWidth(findViewById(R.id.primaryBlock), screenWidth)

            val height =
                resources.getDimensionPixelOffset(R.dimen.video_call_secondary_block_height)
            val width =
                resources.getDimensionPixelOffset(R.dimen.video_call_secondary_block_width)

            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                animateToHeight(findViewById(R.id.secondaryBlockCard), height)
                animateToWidth(findViewById(R.id.secondaryBlockCard), width)
            } else {
                animateToHeight(findViewById(R.id.secondaryBlockCard), width)
                animateToWidth(findViewById(R.id.secondaryBlockCard), height)
            }
        } else {
            // SPLIT halves the screen while local video is on. On a 1080 by 2400 portrait screen
            // the primary and split blocks are each 1080 by 1200, and with local video off the
            // primary block takes all 1080 by 2400. Landscape halves the width in the same way.
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                Visibility(viewModel.isLocalVideoEnabled(), findViewById<View>(R.id.secondarySplitBlock))
                if (viewModel.isLocalVideoEnabled()) {
                    animateToHeight(findViewById(R.id.primaryBlock), screenHeight / 2)
                } else {
                    animateToHeight(findViewById(R.id.primaryBlock), screenHeight)
                }
                animateToWidth(findViewById(R.id.primaryBlock), screenWidth)
                animateToHeight(findViewById(R.id.secondarySplitBlock), screenHeight / 2)
                animateToWidth(findViewById(R.id.secondarySplitBlock), screenWidth)
            } else {
                Visibility(
                    viewModel.isLocalVideoEnabled(),
                    findViewById<View>(R.id.secondarySplitLandscapeBlock)
                )

                if (viewModel.isLocalVideoEnabled()) {
                    animateToWidth(findViewById(R.id.primaryBlock), screenWidth / 2)
                } else {
                    animateToWidth(findViewById(R.id.primaryBlock), screenWidth)
                }
                animateToHeight(findViewById(R.id.primaryBlock), screenHeight)
                animateToHeight(findViewById(R.id.secondarySplitLandscapeBlock), screenHeight)
                animateToWidth(findViewById(R.id.secondarySplitLandscapeBlock), screenWidth / 2)
            }
        }
    }

    /**
     * CAMERA and RECORD_AUDIO must both be granted, and if either is missing the result is false.
     */
    private fun hasPermissions(): Boolean {
        val context = this
        return (
                ContextCompat.checkSelfPermission(
                    context, Manifest.permission.CAMERA
                ) ==
                        PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(
                            context, Manifest.permission.RECORD_AUDIO
                        ) ==
                        PackageManager.PERMISSION_GRANTED
                )
    }

    private fun requestPermissionForCameraAndMicrophone() {
        // Settings are offered only when both permissions were asked for before and the system
        // shows no rationale for either one. Otherwise the normal runtime request is made.
        val shouldGoToSettings =
            viewModel.isCameraPermissionAsked() && !ActivityCompat.shouldShowRequestPermissionRationale(
                this,
                Manifest.permission.CAMERA
            )
                    && viewModel.isMicPermissionAsked() && !ActivityCompat.shouldShowRequestPermissionRationale(
                this,
                Manifest.permission.RECORD_AUDIO
            )
        if (shouldGoToSettings) {
            // The message adds the name of each permission that is still missing after the common
            // text.
            var message = getString(R.string.live_session_permission_required)
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.CAMERA,
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                val msgCam =
                    SpannableString(getString(R.string.live_session_permission_camera)).apply {
                        setSpan(StyleSpan(Typeface.BOLD), 0, length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
                    }
                message += msgCam
            }
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.RECORD_AUDIO,
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                val msgMic =
                    SpannableString(getString(R.string.live_session_permission_microphone)).apply {
                        setSpan(StyleSpan(Typeface.BOLD), 0, length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
                    }
                message += msgMic
            }


            // The dialog can't be dismissed, so the user either opens app settings or cancels, and
            // cancelling closes the screen.
            DialogPopup
                .setTitle(getString(com.seltafen.fitness.ui.R.string.alert))
                .setMessage(message)
                .isCancellable(false)
                .setPositiveButtonText(getString(com.seltafen.fitness.ui.R.string.open_settings)) {
                    openAppSetting()
                }
                .setNegativeButtonText(getString(com.seltafen.fitness.ui.R.string.cancel)) {
                    finish()
                }
                .show(supportFragmentManager)
        } else {
            val permissionsList = arrayOf(
                Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO
            )
            ActivityCompat.requestPermissions(this, permissionsList, RC_CAMERA_MIC)
            // Both flags are recorded so that a later denial can be told apart from the first
            // request in the check above.
            viewModel.setCameraPermissionAsked(true)
            viewModel.setMicPermissionAsked(true)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Any result, whatever its request code, rechecks both permissions. A denial shows a toast
        // and runs the check again, which either asks again or, once both are blocked, offers
        // settings.
        if (hasPermissions()) {
            initConnection()
        } else {
            showShortToast(getString(R.string.live_session_permission_required))
            verifyRequiredPermissions()
        }
    }

    private fun initConnection() {
        // The extra under KEY_MEETING_ID is taken as the booking id. It is stored for hangUp and
        // starts the token request. If it is missing or empty, only a toast is shown and no
        // connection is attempted.
        val slotTime = intent?.getStringExtra(KEY_MEETING_ID)
            .orEmpty()
        if (slotTime.isNotEmpty()) {
            viewModel.bookingId = slotTime
            viewModel.begin(slotTime)
        } else {
            showShortToast("Date/Slot is not defined")
        }
    }


    /**
     * Shows or hides the call buttons together. The audio source button is then checked again, so
     * it stays hidden unless a headset is present.
     */
    private fun enableControls(isEnable: Boolean) {
        Visibility(
            isEnable,
            findViewById<AppCompatImageView>(R.id.ivMute),
            findViewById<AppCompatImageView>(R.id.ivVideo),
            findViewById<AppCompatImageView>(R.id.ivHangUp),
            findViewById<AppCompatImageView>(R.id.ivRearrange),
            findViewById<AppCompatImageView>(R.id.ivAudioSource),
            findViewById<AppCompatImageView>(R.id.ivWindowSwitch)
        )
        this.audioSwitch?.let { identifyExternalDevice(it.availableAudioDevices) }
    }

    /**
     * When state is true, mute, video and hang-up slide down by the dimen offset and the other
     * three buttons slide up. When state is false, all of them return to zero. The state is then
     * saved in the hang-up button's tag for the toggle in setupListener.
     */
    private fun hideControls(state: Boolean) {
        with(resources.getDimensionPixelOffset(com.seltafen.fitness.ui.R.dimen.dimen_200)) {
            findViewById<AppCompatImageView>(R.id.ivMute).animate()
                .translationY(if (state) toFloat() else 0f)
                .start()
            findViewById<AppCompatImageView>(R.id.ivVideo).animate()
                .translationY(if (state) toFloat() else 0f)
                .start()
            findViewById<AppCompatImageView>(R.id.ivHangUp).animate()
                .translationY(if (state) toFloat() else 0f).start()
            findViewById<AppCompatImageView>(R.id.ivRearrange).animate().translationY(if (state) -this.toFloat() else 0f)
                .start()
            findViewById<AppCompatImageView>(R.id.ivAudioSource).animate()
                .translationY(if (state) -toFloat() else 0f).start()
            findViewById<AppCompatImageView>(R.id.ivWindowSwitch).animate().translationY(if (state) -toFloat() else 0f).start()
            findViewById<AppCompatImageView>(R.id.ivHangUp).tag = state
        }
    }

    /**
     * When state is true, hides the small card and the local video inside secondaryBlock. It is
     * used when picture-in-picture starts and ends.
     */
    private fun hideSelf(state: Boolean) {
        Visibility(
            !state,
            findViewById<MaterialCardView>(R.id.secondaryBlockCard),
            findViewById<View>(R.id.secondaryBlock),
            findViewById<View>(R.id.secondaryBlock).findViewById<VideoTextureView>(R.id.videoView)
        )
    }

    /**
     * Disconnects, then records the end time for the booking unless addEndTime is false or no
     * booking id was set, then finishes. It is reached from the button, from onStop and from phone
     * calls.
     */
    fun hangUp(addEndTime: Boolean = true) {
        viewModel.disconnect()
        val bookingId = viewModel.bookingId
        if (bookingId != null && addEndTime) {
            BookingRepository.addSessionEndTimestamp(bookingId)
        }
        finish()
    }

    /**
     * Returns the split block for the current orientation, which is stacked in portrait and side
     * by side in landscape.
     */
    private fun secondarySplitBlock(): View =
        if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            findViewById(R.id.secondarySplitBlock)
        } else {
            findViewById(R.id.secondarySplitLandscapeBlock)
        }

    /**
     * In picture-in-picture on API 26 and above, the controls are hidden, a split layout is
     * switched back to PIP, and the small card is hidden. Otherwise a split layout moves the local
     * member into the block for the new orientation, and refreshUI resizes for it.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && isInPictureInPictureMode) {
            enableControls(!isInPictureInPictureMode)
            if (currentLayoutStyle == LayoutStyle.SPLIT) {
                rearrangeBlocks()
            }
            hideSelf(isInPictureInPictureMode)
        } else {
            if (currentLayoutStyle == LayoutStyle.SPLIT) {
                setLocalBlock(
                    secondarySplitBlock(),
                    localBlock?.tag as Member,
                )
            }
            refreshUI()
        }
    }

    /**
     * Leaving picture-in-picture brings back the controls and the small card. Entering it moves
     * the remote member into the primary block if the local member was there, so the window shows
     * the remote video.
     */
    override fun onPictureInPictureModeChanged(
        isInPictureInPictureMode: Boolean,
        newConfig: Configuration?
    ) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        if (!isInPictureInPictureMode) {
            enableControls(!isInPictureInPictureMode)
            hideSelf(isInPictureInPictureMode)
        } else {
            if (viewModel.isLocalBlockPrimary) {
                toggleBlocks()
            }
        }
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // Leaving the app enters picture-in-picture in a 9:16 portrait window on API 26 and above,
        // so the call goes on in the small window.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val pictureInPictureParams = PictureInPictureParams.Builder().setAspectRatio(
                Rational(9, 16)
            ).build()
            enterPictureInPictureMode(pictureInPictureParams)
        }
    }

    override fun getLayoutRes(): Int = R.layout.activity_video_call

    override fun navigationBarColor(): Int = R.color.black

    /**
     * Back does nothing, so the call is left only by hanging up, by leaving the screen or through
     * a phone call.
     */
    override fun onBackPressed() {
    }

    private fun setupAudioSwitch() {
        audioManager = getSystemService(AUDIO_SERVICE) as? AudioManager
        // The preferred order is Bluetooth headset, then wired headset, then speakerphone. The
        // earpiece is not in the list.
        audioSwitch = AudioSwitch(
            applicationContext,
            preferredDeviceList = listOf(
                AudioDevice.BluetoothHeadset::class.java,
                AudioDevice.WiredHeadset::class.java,
                AudioDevice.Speakerphone::class.java
            )
        )
            .apply {
                start(onAudioSwitchCallback())
            }
    }

    private fun onAudioSwitchCallback(): (List<AudioDevice>, AudioDevice?) -> Unit {
        // Called by AudioSwitch on each change to the device list or the selection. The adapter
        // gets the list without the earpiece. If the earpiece was selected and a speakerphone is
        // listed, the speakerphone is selected and activated instead. The AudioManager
        // speakerphone flag is then set to match the selected device.
        return { audioDevices, selectedDevice ->
            identifyExternalDevice(audioDevices)
            showSelectedAudioDevice(selectedDevice)
            audioAdapter?.updateAudioSource(audioDevices.filterNot { it is AudioDevice.Earpiece }
                .toMutableList(), selectedDevice)
            if (selectedDevice is AudioDevice.Earpiece) {
                audioDevices.firstOrNull { it is AudioDevice.Speakerphone }?.let {
                    audioSwitch?.selectDevice(it)
                    audioSwitch?.activate()
                }
            }
            audioManager?.isSpeakerphoneOn = selectedDevice is AudioDevice.Speakerphone
        }
    }

    /**
     * The audio source button is shown only when a Bluetooth or wired headset is present. With
     * only the speakerphone and the earpiece there is no choice to offer.
     */
    private fun identifyExternalDevice(audioDevices: List<AudioDevice>) {
        Visibility(
            audioDevices.any { it is AudioDevice.BluetoothHeadset || it is AudioDevice.WiredHeadset },
            findViewById<AppCompatImageView>(R.id.ivAudioSource)
        )
    }

    /**
     * Inflates a new list view each time, sharing audioAdapter, and shows it as a focusable popup
     * 90 percent of the screen wide, below the rearrange button. For example, on a screen 1080
     * pixels wide the popup is 972 pixels wide.
     */
    private fun showAudioSelectionDialog() {
        // Popup listing the available audio devices
        val view = layoutInflater.inflate(
            R.layout.layout_popup_recycler_view,
            findViewById<ConstraintLayout>(R.id.layout_parent),
            false
        )
        view.findViewById<RecyclerView>(R.id.rv_devices).adapter = audioAdapter
        view.findViewById<RecyclerView>(R.id.rv_devices)
            .addItemDecoration(
                DividerItemDecoration(
                    view.findViewById<RecyclerView>(R.id.rv_devices).context,
                    DividerItemDecoration.VERTICAL,
                )
            )
        // Creating the PopupWindow
        popupWindow = PopupWindow(
            view,
            (screenWidth * 0.9).toInt(),
            WindowManager.LayoutParams.WRAP_CONTENT,
            true
        ).apply {
            elevation = 12f
        }
        popupWindow?.run {
            showAsDropDown(findViewById<AppCompatImageView>(R.id.ivRearrange))
        }
    }

    /**
     * Shared by the popup rows and by checkAudioOutput. It selects and activates the device, then
     * closes the popup if one was shown.
     */
    private fun onAudioDeviceChanged(): (AudioDevice) -> Unit {
        return { audioDevice ->
            audioSwitch?.selectDevice(audioDevice)
            audioSwitch?.activate()
            popupWindow?.dismiss()
        }
    }

    /**
     * Speakerphone, no selection and any other device all show the speaker icon.
     */
    private fun showSelectedAudioDevice(audioDevice: AudioDevice?) {
        if (audioDevice is AudioDevice.BluetoothHeadset) {
            findViewById<AppCompatImageView>(R.id.ivAudioSource).setImageResource(R.drawable.ic_call_bluetooth)
        } else if (audioDevice is AudioDevice.WiredHeadset) {
            findViewById<AppCompatImageView>(R.id.ivAudioSource).setImageResource(R.drawable.ic_call_headphones)
        } else if (audioDevice is AudioDevice.Speakerphone) {
            findViewById<AppCompatImageView>(R.id.ivAudioSource).setImageResource(R.drawable.ic_call_speaker)
        } else {
            findViewById<AppCompatImageView>(R.id.ivAudioSource).setImageResource(R.drawable.ic_call_speaker)
        }
    }

    /**
     * Shows an alert that can't be dismissed, with one OK button that runs actionHandler. Every
     * caller here passes finish.
     */
    private fun showMessageDialog(message: String, actionHandler: () -> Unit) {
        DialogPopup.setTitle(getString(com.seltafen.fitness.ui.R.string.alert))
            .setMessage(message)
            .isCancellable(false)
            .setPositiveButtonText(
                getString(com.seltafen.fitness.ui.R.string.okay)
            ) {
                actionHandler()
            }
            .show(supportFragmentManager)
    }

    /**
     * Adjusts the scale type of the remote video view to the
     * aspect ratio of the incoming video frames.
     *
     *
     * @param callAvailable     Is a remote user available in the call.
     * @param videoEnabled      Is a remote user enabled a video.
     * @param videoWidth        Remote user video video width.
     * @param videoHeight       Remote user video video height.
     * @param videoView         Remote user video view.
     */
    private fun updateAspectRatio(
        callAvailable: Boolean,
        videoEnabled: Boolean,
        videoWidth: Int,
        videoHeight: Int,
        videoView: VideoTextureView
    ) {
        // The work is posted to the UI thread because this method is called from the renderer's
        // frame callback. Nothing changes when the remote member is absent or has video off.
        this@VideoCallActivity.runOnUiThread {
            if (!callAvailable) {
                return@runOnUiThread
            }

            if (!videoEnabled) {
                return@runOnUiThread
            }

            // Split blocks always fill, whatever the frame shape.
            if (currentLayoutStyle == LayoutStyle.SPLIT) {
                videoView.setVideoScaleType(VideoScaleType.ASPECT_FILL)
                return@runOnUiThread
            }

            if (localBlock == findViewById<View>(R.id.primaryBlock)) {  // local block is on main
                // With the local member large, the remote video sits in the small card and fills
                // it. Otherwise the scale depends on the frame shape, and zero sizes are skipped
                // so the division below never divides by zero.
                videoView.setVideoScaleType(VideoScaleType.ASPECT_FILL)
            } else {
                if (videoWidth == 0 || videoHeight == 0) {
                    return@runOnUiThread
                }
                // For example, 480 by 640 frames give 0.75, which is below 1.0, so they fill. 1280
                // by 720 frames give about 1.78, so the view fits and remoteViewScaleType becomes
                // ASPECT_FIT for later returns to PIP.
                val feedAspectRatio = videoWidth.toDouble() / videoHeight

                // viewScaleValue is only logged, and the choice below uses the frame ratio alone.
                val viewScaleValue = videoView.measuredWidth.toDouble() / videoView.measuredHeight

                Log.e(
                    "VIDEO CALL",
                    "updateAspectRatio: feedAspect -> $feedAspectRatio: viewAspect -> $viewScaleValue"
                )

                // "ASPECT_FILL" when the feed aspect is less than 1.0 (Height > Width), otherwise "ASPECT_FIT".
                if (feedAspectRatio < 1.0) {
                    videoView.setVideoScaleType(VideoScaleType.ASPECT_FILL)
                } else {
                    remoteViewScaleType = VideoScaleType.ASPECT_FIT
                    videoView.setVideoScaleType(remoteViewScaleType)
                }
            }
        }
    }

    companion object {
        /**
         * This request code is passed with the camera and microphone request.
         * onRequestPermissionsResult does not read it.
         */
        const val RC_CAMERA_MIC = 291
        /**
         * The intent extra key under which callers pass the booking id that initConnection reads.
         */
        const val KEY_MEETING_ID = "key_meeting_date"
    }
}
