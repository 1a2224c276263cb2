/*
 * Runs one side of a live video session, from getting a room token to tracking both sides of the
 * call. begin builds the local Member with new microphone and camera tracks, gets a Firebase ID
 * token and asks the backend for a room token, posting the outcome to twilioLD; connect then joins
 * the named room with the local tracks. The room and participant listeners keep the remoteMembers
 * list, matched by participant sid, and the local Member up to date, and push every change out
 * through LiveData with postValue. connect reads localMember's tracks, so begin is expected to run
 * first; disconnect releases the local tracks and sets isHangUp so that a connection finishing
 * later is dropped at once.
 */
package com.seltafen.fitness.ui.livesession.viewmodel

import android.app.Application
import android.util.Log
import androidx.lifecycle.MutableLiveData
import com.seltafen.fitness.support.common.Event
import com.seltafen.fitness.support.common.Resource
import com.seltafen.fitness.support.exception.RequestException
import com.seltafen.fitness.support.model.Result
import com.seltafen.fitness.support.model.errorresponse.DefaultErrorResponse
import com.seltafen.fitness.support.model.errorresponse.DynamicErrorResponse
import com.seltafen.fitness.support.model.errorresponse.JsonApiErrorResponse
import com.seltafen.fitness.ui.core.BaseScopeViewModel
import com.seltafen.fitness.ui.livesession.CameraCapturerCompat
import com.seltafen.repository.api.VideoCallApi
import com.seltafen.repository.core.UserRepository
import com.seltafen.repository.model.livesession.RoomTokenRequest
import com.seltafen.repository.model.livesession.RoomTokenResponse
import com.seltafen.repository.prefs.AppPreference
import com.google.firebase.auth.FirebaseAuth
import com.squareup.moshi.Moshi
import com.twilio.video.AudioCodec
import com.twilio.video.ConnectOptions
import com.twilio.video.H264Codec
import com.twilio.video.IsacCodec
import com.twilio.video.LocalAudioTrack
import com.twilio.video.LocalParticipant
import com.twilio.video.LocalVideoTrack
import com.twilio.video.RemoteAudioTrack
import com.twilio.video.RemoteAudioTrackPublication
import com.twilio.video.RemoteDataTrack
import com.twilio.video.RemoteDataTrackPublication
import com.twilio.video.RemoteParticipant
import com.twilio.video.RemoteVideoTrack
import com.twilio.video.RemoteVideoTrackPublication
import com.twilio.video.Room
import com.twilio.video.TwilioException
import com.twilio.video.Video
import com.twilio.video.VideoCodec
import com.twilio.video.Vp8Codec
import com.twilio.video.Vp9Codec
import kotlinx.coroutines.launch
import timber.log.Timber
import java.net.ConnectException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.TimeoutException

class VideoCallViewModel(
    val app: Application,
    private val videoCallApi: VideoCallApi,
    private val appPreference: AppPreference
) :
    BaseScopeViewModel(app) {
    /**
     * Tag for every Log.d message written by this class and its listeners.
     */
    private val TAG = VideoCallViewModel::class.java.simpleName
    private var room: Room? = null
    /**
     * Remote Members known so far; lookups take the first entry whose participant sid matches, and
     * the code here only ever adds entries.
     */
    private val remoteMembers = arrayListOf<Member>()
    /**
     * Built by begin; until then it is null and every ?. use of it in the callbacks does nothing.
     */
    private var localMember: Member? = null
    /**
     * Saved by connect together with roomName so that onDisconnected can rejoin the same room with
     * the same token.
     */
    private var roomToken: String? = null
    private var roomName: String? = null
    var bookingId: String? = null
    val roomLD = MutableLiveData<Room>()
    val localMemberLD = MutableLiveData<Member>()
    val remoteMemberLD = MutableLiveData<Member>()
    val twilioLD = MutableLiveData<Resource<RoomTokenResponse>>()
    /**
     * Set by disconnect and never cleared here; onConnected reads it to leave a room that finishes
     * connecting after a hang-up.
     */
    var isHangUp = false
    /**
     * Receives Event(true) when the room drops with an error that does not lead to a reconnect.
     */
    val disconnectException = MutableLiveData<Event<Boolean>>()

    var isLocalBlockPrimary = true

    /**
     * Front camera capturer created on first use, which is begin's LocalVideoTrack.create,
     * getCurrentCameraSource or requestSwitchCamera; its messages go to Log.d.
     */
    private val cameraCapturerCompat by lazy {
        CameraCapturerCompat(
            app.baseContext,
            CameraCapturerCompat.Source.FRONT_CAMERA,
            { message -> Log.d(TAG, message) }
        )
    }

    /**
     * Room events: each callback first stores the room it is given, then updates members and posts
     * the changes.
     */
    private val twilioRoomListener = object : Room.Listener {
        override fun onReconnected(room: Room) {
            Log.d(TAG, "twilioRoomListener-> onReconnected")
            this@VideoCallViewModel.room = room
            // A reconnect moves the local member back from RECONNECTING to CONNECTED.
            localMember?.apply { this.callState = CallState.CONNECTED }
            postLocalMember()
            postRoom(room)
        }

        // Only the room is stored and posted here; the local member keeps its current call state.
        override fun onConnectFailure(room: Room, twilioException: TwilioException) {
            Log.d(TAG, "twilioRoomListener-> onConnectFailure $twilioException")
            this@VideoCallViewModel.room = room
            postRoom(room)
        }

        override fun onParticipantDisconnected(
            room: Room,
            remoteParticipant: RemoteParticipant
        ) {
            Log.d(TAG, "twilioRoomListener-> onParticipantDisconnected")
            this@VideoCallViewModel.room = room

            // Reuses the Member already tracked for this sid; if none exists, one is created and
            // stored already DISCONNECTED, so observers receive a member for every departure.
            with(remoteMembers.filter { member -> member.participant?.sid == remoteParticipant.sid }) {
                val member = if (this.isNotEmpty()) {
                    this[0]
                } else {
                    val newMember = Member(
                        participant = remoteParticipant,
                        name = remoteParticipant.identity,
                        callState = CallState.DISCONNECTED,
                        room = room
                    )
                    remoteMembers.add(newMember)
                    newMember
                }
                member.callState = CallState.DISCONNECTED
                member.participant = remoteParticipant
                postRemoteMember(member)
            }
        }

        override fun onConnected(room: Room) {
            Log.d(TAG, "twilioRoomListener-> onConnected")

            // The user hung up before the connection finished, so the new room is left at once
            // instead of being stored.
            if (isHangUp) {
                room.disconnect()
            } else {
                this@VideoCallViewModel.room = room

                // Binds the local Member to the room's local participant and publishes its video
                // track through it when a track exists.
                localMember?.apply {
                    participant = room.localParticipant
                    callState = CallState.CONNECTED
                    videoTrack?.run {
                        (participant as? LocalParticipant)?.publishTrack(this as LocalVideoTrack)
                    }
                }

                postRoom(room)
                postLocalMember()

                // Joining a room that already has someone adds the first remote participant with
                // whatever tracks are subscribed; an empty room posts a DISCONNECTED placeholder
                // so the UI has a remote slot until onParticipantConnected fires.
                if(room.remoteParticipants.firstOrNull() != null){
                    addRemoteParticipant(room.remoteParticipants.firstOrNull()!!)
                } else {
                    postRemoteMember(makeInitialRemoteMember())
                }

            }
        }

        override fun onReconnecting(room: Room, twilioException: TwilioException) {
            Log.d(TAG, "twilioRoomListener-> onReconnecting $twilioException")
            this@VideoCallViewModel.room = room
            localMember?.apply { this.callState = CallState.RECONNECTING }
            postLocalMember()
            postRoom(room)
        }

        override fun onDisconnected(room: Room, twilioException: TwilioException?) {
            Log.d(TAG, "twilioRoomListener-> onDisconnected $twilioException")
            this@VideoCallViewModel.room = room
            postRoom(room)
            // A null exception means a normal disconnect, so only the room and local participant
            // references are cleared.
            if (twilioException == null) {
                nullify()
            } else {
                // Error 53405 triggers a reconnect with the last token and room
                if (roomToken != null && roomName != null && twilioException.code == 53405) {
                    connect(roomToken!!, roomName!!)
                } else {
                    disconnectException.postValue(Event(true))
                }
            }

        }

        // Mirrors onParticipantDisconnected but marks the member CONNECTED; the participant
        // listener is set on both paths so this participant's track events reach
        // participantListener.
        override fun onParticipantConnected(
            room: Room,
            remoteParticipant: RemoteParticipant
        ) {
            Log.d(TAG, "twilioRoomListener-> onParticipantConnected")
            this@VideoCallViewModel.room = room

            with(remoteMembers.filter { member -> member.participant?.sid == remoteParticipant.sid }) {
                val member = if (this.isNotEmpty()) {
                    this[0]
                } else {
                    remoteParticipant.setListener(participantListener)
                    val newMember = Member(
                        participant = remoteParticipant,
                        name = remoteParticipant.identity,
                        callState = CallState.CONNECTED,
                        room = room
                    )
                    remoteMembers.add(newMember)
                    newMember
                }
                member.callState = CallState.CONNECTED
                member.participant = remoteParticipant
                remoteParticipant.setListener(participantListener)
                postRemoteMember(member)
            }
        }

        // Recording start and stop are ignored.
        override fun onRecordingStopped(room: Room) {}

        override fun onRecordingStarted(room: Room) {}

    }

    /**
     * Track events for remote participants; only subscribe, unsubscribe, enable and disable events
     * change or repost a member, the rest just log.
     */
    private val participantListener = object : RemoteParticipant.Listener {

        override fun onAudioTrackDisabled(
            remoteParticipant: RemoteParticipant,
            remoteAudioTrackPublication: RemoteAudioTrackPublication
        ) {
            Log.d(TAG, "participantListener-> onAudioTrackDisabled")

            // Both tracks are passed as null, which updateRemoteMember reads as keep the current
            // tracks, so this only reposts the member so observers re-read the track state.
            updateRemoteMember(remoteParticipant,null,null)
        }

        override fun onAudioTrackEnabled(
            remoteParticipant: RemoteParticipant,
            remoteAudioTrackPublication: RemoteAudioTrackPublication
        ) {
            Log.d(TAG, "participantListener-> onAudioTrackEnabled")
            updateRemoteMember(remoteParticipant,null,null)
        }

        override fun onAudioTrackPublished(
            remoteParticipant: RemoteParticipant,
            remoteAudioTrackPublication: RemoteAudioTrackPublication
        ) {
            Log.d(TAG, "participantListener-> onAudioTrackPublished")

        }

        override fun onAudioTrackSubscribed(
            remoteParticipant: RemoteParticipant,
            remoteAudioTrackPublication: RemoteAudioTrackPublication,
            remoteAudioTrack: RemoteAudioTrack
        ) {
            Log.d(TAG, "participantListener-> onAudioTrackSubscribed")

            // Stores the newly subscribed audio track on the matching member and reposts it.
            updateRemoteMember(remoteParticipant, null, remoteAudioTrack)
        }

        override fun onAudioTrackSubscriptionFailed(
            remoteParticipant: RemoteParticipant,
            remoteAudioTrackPublication: RemoteAudioTrackPublication,
            twilioException: TwilioException
        ) {
            Log.d(TAG, "participantListener-> onAudioTrackSubscriptionFailed")

        }

        override fun onAudioTrackUnpublished(
            remoteParticipant: RemoteParticipant,
            remoteAudioTrackPublication: RemoteAudioTrackPublication
        ) {
            Log.d(TAG, "participantListener-> onAudioTrackUnpublished")

        }

        override fun onAudioTrackUnsubscribed(
            remoteParticipant: RemoteParticipant,
            remoteAudioTrackPublication: RemoteAudioTrackPublication,
            remoteAudioTrack: RemoteAudioTrack
        ) {
            Log.d(TAG, "participantListener-> onAudioTrackUnsubscribed")

            // The track is cleared directly because updateRemoteMember treats a null track as keep
            // the current one.
            remoteMembers.firstOrNull { member -> member.participant?.sid == remoteParticipant.sid }
                ?.let { it.audioTrack = null; postRemoteMember(it) }
        }

        override fun onDataTrackPublished(
            remoteParticipant: RemoteParticipant,
            remoteDataTrackPublication: RemoteDataTrackPublication
        ) {
            Log.d(TAG, "participantListener-> onDataTrackPublished")

        }

        override fun onDataTrackSubscribed(
            remoteParticipant: RemoteParticipant,
            remoteDataTrackPublication: RemoteDataTrackPublication,
            remoteDataTrack: RemoteDataTrack
        ) {
            Log.d(TAG, "participantListener-> onDataTrackSubscribed")

        }

        override fun onDataTrackSubscriptionFailed(
            remoteParticipant: RemoteParticipant,
            remoteDataTrackPublication: RemoteDataTrackPublication,
            twilioException: TwilioException
        ) {
            Log.d(TAG, "participantListener-> onDataTrackSubscriptionFailed")

        }

        override fun onDataTrackUnpublished(
            remoteParticipant: RemoteParticipant,
            remoteDataTrackPublication: RemoteDataTrackPublication
        ) {
            Log.d(TAG, "participantListener-> onDataTrackUnpublished")

        }

        override fun onDataTrackUnsubscribed(
            remoteParticipant: RemoteParticipant,
            remoteDataTrackPublication: RemoteDataTrackPublication,
            remoteDataTrack: RemoteDataTrack
        ) {
            Log.d(TAG, "participantListener-> onDataTrackUnsubscribed")

        }

        override fun onVideoTrackDisabled(
            remoteParticipant: RemoteParticipant,
            remoteVideoTrackPublication: RemoteVideoTrackPublication
        ) {
            Log.d(TAG, "participantListener-> onVideoTrackDisabled")

            updateRemoteMember(remoteParticipant, null, null)
        }

        override fun onVideoTrackEnabled(
            remoteParticipant: RemoteParticipant,
            remoteVideoTrackPublication: RemoteVideoTrackPublication
        ) {
            Log.d(TAG, "participantListener-> onVideoTrackEnabled")

            updateRemoteMember(remoteParticipant, null, null)
        }

        override fun onVideoTrackPublished(
            remoteParticipant: RemoteParticipant,
            remoteVideoTrackPublication: RemoteVideoTrackPublication
        ) {
            Log.d(TAG, "participantListener-> onVideoTrackPublished")

        }

        override fun onVideoTrackSubscribed(
            remoteParticipant: RemoteParticipant,
            remoteVideoTrackPublication: RemoteVideoTrackPublication,
            remoteVideoTrack: RemoteVideoTrack
        ) {
            Log.d(TAG, "participantListener-> onVideoTrackSubscribed")

            updateRemoteMember(remoteParticipant, remoteVideoTrack, null)
        }

        override fun onVideoTrackSubscriptionFailed(
            remoteParticipant: RemoteParticipant,
            remoteVideoTrackPublication: RemoteVideoTrackPublication,
            twilioException: TwilioException
        ) {
            Log.d(TAG, "participantListener-> onVideoTrackSubscriptionFailed")
        }

        override fun onVideoTrackUnpublished(
            remoteParticipant: RemoteParticipant,
            remoteVideoTrackPublication: RemoteVideoTrackPublication
        ) {
            Log.d(TAG, "participantListener-> onVideoTrackUnpublished")
        }

        override fun onVideoTrackUnsubscribed(
            remoteParticipant: RemoteParticipant,
            remoteVideoTrackPublication: RemoteVideoTrackPublication,
            remoteVideoTrack: RemoteVideoTrack
        ) {
            Log.d(TAG, "participantListener-> onVideoTrackUnsubscribed")
            // Uses updateRemoteMemberVideo, which writes null, so the member loses its video
            // track; updateRemoteMember would leave it unchanged.
            updateRemoteMemberVideo(remoteParticipant, null)
        }

    }


    /**
     * A new IsacCodec is built on every read; connect puts it at the head of the preferred audio
     * codecs.
     */
    private val audioCodec: AudioCodec
        get() = IsacCodec()

    /**
     * Builds a new codec on every read; the subject is the literal "H264", so the H264 branch is
     * the one taken.
     */
    private val videoCodec: VideoCodec
        get() = when ("H264") {
            "H264" -> {
                H264Codec()
            }
            "VP9" -> {
                Vp9Codec()
            }
            else -> {
                Vp8Codec()
            }
        }

    /**
     * Reading the source creates the camera capturer if it does not exist yet.
     */
    fun getCurrentCameraSource(): CameraCapturerCompat.Source =
        cameraCapturerCompat.cameraSource

    fun connect(token: String, roomName: String) {
        // Remembered for the reconnect path in onDisconnected.
        roomToken = token
        this.roomName = roomName
        val connectOptionsBuilder = ConnectOptions.Builder(token).roomName(roomName)

        // Passes the local tracks made by begin; the casts yield null when there is no local
        // member.
        connectOptionsBuilder.audioTracks(
            listOf(
                localMember?.audioTrack as? LocalAudioTrack
            )
        )
        connectOptionsBuilder.videoTracks(
            listOf(
                localMember?.videoTrack as? LocalVideoTrack
            )
        )

        // Remote tracks are subscribed without extra calls, which is what makes
        // onAudioTrackSubscribed and onVideoTrackSubscribed fire.
        connectOptionsBuilder.enableAutomaticSubscription(true)

        connectOptionsBuilder.preferAudioCodecs(listOf(audioCodec))
        connectOptionsBuilder.preferVideoCodecs(listOf(videoCodec))


        // Video.connect returns the Room at once and reports the outcome later through
        // twilioRoomListener; participants already listed on the returned room get CONNECTED
        // members and the participant listener right away.
        with(Video.connect(app.baseContext, connectOptionsBuilder.build(), twilioRoomListener)) {
            roomLD.postValue(this)

            if (this.remoteParticipants.isNotEmpty()) {
                for (p in this.remoteParticipants) {
                    val remoteMember = Member(
                        participant = p,
                        name = p?.identity,
                        callState = CallState.CONNECTED,
                        room = this
                    )
                    p.setListener(participantListener)
                    remoteMembers.add(remoteMember)
                    postRemoteMember(remoteMember)
                }
            }
        }
    }

    /**
     * Placeholder remote member with no participant and an empty name, used while no one else is
     * in the room.
     */
    private fun makeInitialRemoteMember() = Member(
        participant = null,
        name = "",
        callState = CallState.DISCONNECTED,
        room = room
    )

    /**
     * Both tracks start enabled or disabled according to enable; the current time in milliseconds
     * is appended to each track name.
     */
    fun begin(id:String, enable: Boolean = true) {
        // Falls back to "No name" when the current user or profile name is missing.
        val name = UserRepository.currentUser?.user?.profile?.name ?: "No name"

        localMember = Member(
            name = name,
            callState = CallState.CONNECTING,
            audioTrack = LocalAudioTrack.create(
                app.baseContext,
                enable,
                "microphone-${System.currentTimeMillis()}"
            ),
            videoTrack = LocalVideoTrack.create(
                app.baseContext,
                enable,
                cameraCapturerCompat,
                "camera-${System.currentTimeMillis()}"
            )
        )

        postLocalMember()

        // Asks for the ID token without forcing a refresh; with no signed-in user, a failed
        // request or a null token, fetchRoomToken is not called and twilioLD receives nothing.
        FirebaseAuth.getInstance().currentUser?.getIdToken(false)?.addOnSuccessListener {
            it.token?.let { fb_token ->
                fetchRoomToken(fb_token,id)
            }
        }
    }

    /**
     * Runs the room token request in the view model's coroutine scope and turns the reply into one
     * twilioLD post.
     */
    private fun fetchRoomToken(fbToken: String, id: String) {
        launch {
            // The request carries the trainer id from preferences and the id given to begin.
            val roomTokenCall = videoCallApi.getRoomToken(fbToken,  RoomTokenRequest(appPreference.trainerId,id))

            val response: Result<RoomTokenResponse> = try {
                val response = roomTokenCall.await()
                when (response.isSuccessful) {
                    true -> {
                        Result.Success(response.body(), response.code())
                    }
                    false -> {
                        // The error body is read as UTF-8 once and then tried against three error
                        // shapes, each in its own try so that a parse failure just gives null.
                        val jsonMsg = response.errorBody()?.source()?.readUtf8()
                        Timber.e(jsonMsg)
                        val moshi = Moshi.Builder().build()

                        var message: String? = try {
                            moshi.adapter(DefaultErrorResponse::class.java).fromJson(jsonMsg)?.message
                        }
                        catch (e: Exception) {null}

                        var dynamicMessage: String? = try {
                            // All error lists are joined into one string, e.g. values ["x","y"]
                            // and ["z"] give "x, y, z".
                            moshi.adapter(DynamicErrorResponse::class.java).fromJson(jsonMsg)!!.errors.values.flatten().joinToString(", ")
                        }
                        catch (e: Exception) {null}

                        val errors = try{
                            moshi.adapter(JsonApiErrorResponse::class.java).fromJson(jsonMsg)?.errorList
                        }catch (e: Exception){ null }
                        // A JSON:API error list wins: each error becomes parameter to capitalised
                        // detail, with "" when there is no source; associate keeps the last entry
                        // per key, so two errors without a source leave only the second detail.
                        if(errors != null)
                            Result.Failure(RequestException(response.code(),errors.associate {
                                Pair(
                                    it.source?.parameter.orEmpty(),
                                    it.detail.capitalize()
                                )
                            }))
                        else {
                            // Otherwise one entry under key "" carries the default message, else
                            // the joined dynamic message, else an empty string.
                            Result.Failure(
                                RequestException(
                                    response.code(),
                                    mapOf("" to (message ?: dynamicMessage).orEmpty())
                                )
                            )
                        }
                    }
                }
            } catch (e: Exception) {
                // Common network exceptions are not logged, while any other exception is logged
                // under the "Network Request" tag; both cases become Result.Failure.
                if (e is UnknownHostException ||
                    e is SocketException ||
                    e is SocketTimeoutException ||
                    e is TimeoutException ||
                    e is ConnectException
                ) {
                } else {
                    timber.log.Timber.tag("Network Request").e(e)
                }
                Result.Failure(e)
            }

            // A successful call with a body posts the body when its success flag is true, or else
            // its message or a fallback text as an exception; a null body posts nothing, and every
            // failure posts one generic message instead of the parsed RequestException.
            if (response is Result.Success) {
                val info = response.body
                if (info != null) {
                    if (info?.success == true)
                        twilioLD.postValue(Resource(info))
                    else twilioLD.postValue(
                        Resource(
                            Exception(
                                info?.message
                                    ?: "Failed to get token and room name from bff"
                            )
                        )
                    )
                }
            } else {
                twilioLD.postValue(Resource(Exception("Failed to connect. Please try again later")))
            }
        }
    }


    /**
     * postValue is used throughout so that the SDK and coroutine callbacks can update observers
     * from any thread.
     */
    private fun postRoom(room: Room) {
        roomLD.postValue(room)
    }

    private fun postRemoteMember(member: Member) {
        remoteMemberLD.postValue(member)
    }

    internal fun postLocalMember() {
        // Posts the current local Member, which may be null before begin has run.
        localMemberLD.postValue(localMember)
    }

    fun toggleMute() {

        // A missing track counts as disabled, so the target is true; e.g. an enabled microphone
        // gives enable(false), and the member is reposted either way.
        val enableAudio = !(localMember?.audioTrack?.isEnabled ?: false)
        (localMember?.audioTrack as? LocalAudioTrack)?.enable(enableAudio)

        postLocalMember()
    }

    fun toggleVideo() {

        // Same toggle as toggleMute, applied to the local camera track.
        val enabled = !(localMember?.videoTrack?.isEnabled ?: false)
        (localMember?.videoTrack as? LocalVideoTrack)?.enable(enabled)
        postLocalMember()
    }

    /**
     * Reports false when there is no local member or video track.
     */
    fun isLocalVideoEnabled(): Boolean {
        return localMember?.videoTrack?.isEnabled ?: false
    }

    fun requestSwitchCamera() {
        cameraCapturerCompat.switchCamera()
    }

    /**
     * Takes the first video and first audio publication and keeps each track only if it is already
     * subscribed; a null track is filled in later by the subscribe callbacks.
     */
    private fun addRemoteParticipant(remoteParticipant: RemoteParticipant) {

        remoteParticipant.setListener(participantListener)
        val videoTrack = remoteParticipant.remoteVideoTracks?.firstOrNull()?.run {
            if (this.isTrackSubscribed) {
                this.remoteVideoTrack
            } else {
                null
            }
        }
        val remoteAudioTrack = remoteParticipant.remoteAudioTracks?.firstOrNull()?.run {
            if (this.isTrackSubscribed) {
                this.remoteAudioTrack
            } else {
                null
            }
        }

        val remoteMember = Member(
            name = remoteParticipant.identity,
            callState = CallState.CONNECTED,
            room = room,
            participant = remoteParticipant,
            videoTrack = videoTrack,
            audioTrack = remoteAudioTrack
        )
        remoteMembers.add(remoteMember)
        remoteMemberLD.postValue(remoteMember)

    }

    /**
     * A null argument leaves that track as it is, so passing two nulls only reposts the member;
     * nothing happens when no member matches the sid.
     */
    private fun updateRemoteMember(
        participant: RemoteParticipant,
        videoTrack: RemoteVideoTrack?,
        audioTrack: RemoteAudioTrack?
    ) {

        with(remoteMembers.firstOrNull { member -> member.participant?.sid == participant.sid }) {
            this?.let {
                if (videoTrack != null) {
                    this.videoTrack = videoTrack
                }
                if (audioTrack != null) {
                    this.audioTrack = audioTrack
                }
                postRemoteMember(this)
            }
        }
    }

    /**
     * Unlike updateRemoteMember, this always overwrites the video track, including with null.
     */
    private fun updateRemoteMemberVideo(participant: RemoteParticipant, videoTrack: RemoteVideoTrack?) {

        with(remoteMembers.firstOrNull { member -> member.participant?.sid == participant.sid }) {
            this?.let {
                it.videoTrack = videoTrack
                postRemoteMember(this)
            }
        }
    }


    /**
     * Clears the room and the local participant but keeps localMember and its tracks.
     */
    fun nullify() {
        room = null
        localMember?.apply {
            participant = null
        }
    }

    /**
     * Leaves the room first, then releases the local tracks; isHangUp is set before nullify so
     * that an onConnected arriving later disconnects straight away.
     */
    fun disconnect() {
        room?.disconnect()

        (localMember?.audioTrack as? LocalAudioTrack)?.release()
        (localMember?.videoTrack as? LocalVideoTrack)?.release()
        isHangUp = true
        nullify()
    }

    /**
     * The permission asked flags are kept in AppPreference, so their values are stored outside
     * this view model.
     */
    fun setCameraPermissionAsked(value: Boolean) {
        appPreference.camera_permission_asked = value
    }

    fun setMicPermissionAsked(value: Boolean) {
        appPreference.mic_permission_asked = value
    }

    fun isCameraPermissionAsked() = appPreference.camera_permission_asked

    fun isMicPermissionAsked() = appPreference.mic_permission_asked
}
