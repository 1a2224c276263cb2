/*
 * Records a voice clip, plays it back and sends it as a chat audio attachment, or plays an
 * existing audio file straight away, depending on the mode passed in the arguments. One image
 * button drives a small state machine: its tag holds an AudioPlayerState, and each tap dispatches
 * on that tag to start or stop recording, or to start, pause or resume playback. Recording
 * progress comes from a one-second CountDownTimer, and playback progress comes from a Runnable
 * re-posted on a main-thread Handler. The recorder is created in onStart, and the player after
 * recording stops or during view setup in direct mode. Recorder, player, timer and handler
 * callbacks are all released in onDestroy.
 */
package com.seltafen.fitness.ui.chat

import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.view.View
import com.seltafen.fitness.R
import com.seltafen.fitness.modules.chat.legacy.local.MessageType
import com.seltafen.fitness.modules.chat.legacy.utils.AudioChatAttachment
import com.seltafen.fitness.modules.chat.legacy.utils.AudioChatMode
import com.seltafen.fitness.modules.chat.legacy.utils.AudioConfig
import com.seltafen.fitness.modules.chat.legacy.utils.AudioRecorderUtils
import com.seltafen.fitness.modules.chat.legacy.utils.ChatAudioType
import com.seltafen.fitness.modules.chat.legacy.utils.ChatUtils
import com.seltafen.fitness.modules.chat.legacy.viewmodel.ChatPagedFragmentViewModel
import com.seltafen.fitness.support.utils.Visibility
import com.seltafen.fitness.ui.core.BaseFragment
import com.seltafen.fitness.ui.core.BaseViewModel
import com.seltafen.repository.core.TrainerRepository
import kotlinx.android.synthetic.main.fragment_audio_chat.*
import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import java.io.File
import java.util.UUID

class AudioChatPlayerFragment: BaseFragment<BaseViewModel>() {

    override val viewModel: ChatPagedFragmentViewModel by sharedViewModel()

    /**
     * Random per fragment instance; it is part of the local recording path and is also sent as the
     * attachment's identifier.
     */
    private val audioFileIdentifier = UUID.randomUUID().toString() + "." + ChatAudioType.MP3
    /**
     * Fixed once at construction, so the recorded file and the sent attachment share the same
     * name.
     */
    private val audioFileName = "rec_${System.currentTimeMillis()}.${ChatAudioType.MP3.extension}"
    private val audioChatMaxDurationInSecs = TrainerRepository.chatAudioMaxDuration
    /**
     * One extra second lets the timer report the full maximum. With a 60-second maximum the timer
     * runs 61000 ms, its first tick reports 0 elapsed seconds, and the count can reach 60 before
     * onFinish stops the recording.
     */
    private val audioChatMaxDurationInMillis = (audioChatMaxDurationInSecs + 1) * 1000
    /**
     * Created on first use and bound to the main looper; it only carries the playback progress
     * loop, which stopSeekBarProgressUpdates clears in one call.
     */
    private val handler:Handler by lazy { Handler(Looper.getMainLooper()) }

    // Ticks every second while recording and stops the recording once the max duration is reached
    private val recordTimer by lazy {
        object : CountDownTimer(audioChatMaxDurationInMillis.toLong(), 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // Elapsed whole seconds equal total minus remaining. With a 61000 ms total and
                // 58990 ms remaining, (61000 - 58990) / 1000 = 2.
                updateRecordingProgress(((audioChatMaxDurationInMillis - millisUntilFinished) / 1000).toInt())
            }

            override fun onFinish() {
                stopAudioRecording()
            }
        }
    }

    private var audioRecorder: MediaRecorder? = null
    private var audioPlayer: MediaPlayer? = null
    /**
     * Set in viewInitialization, either built from the identifier and name or taken from the
     * arguments.
     */
    private lateinit var audioFilePath: String
    /**
     * onStart reads this, so viewInitialization must have set it before then.
     */
    private lateinit var mode: AudioChatMode

    /**
     * Stored as the tag of iv_record. IDLE means nothing is recorded yet, RECORD means recording
     * is under way, STOP means a prepared player is at its start, and PLAY and PAUSE mean playback
     * is under way or paused.
     */
    private enum class AudioPlayerState{
        IDLE, RECORD, STOP, PLAY, PAUSE
    }


    companion object {

        const val KEY_AUDIO_FILE_PATH = "audio_path"
        const val KEY_DIRECT_PLAY_AUDIO = "play_audio"

        /**
         * The path is only read in DIRECT_AUDIO_PLAY mode, so record mode can keep the empty
         * default.
         */
        fun newInstance(audioFilePath:String = "",
                        playDirectAudio:AudioChatMode = AudioChatMode.RECORD_PLAY_SEND):AudioChatPlayerFragment {
            val fragment = AudioChatPlayerFragment()
            val args = Bundle()
            args.putString(KEY_AUDIO_FILE_PATH, audioFilePath)
            args.putSerializable(KEY_DIRECT_PLAY_AUDIO, playDirectAudio)
            fragment.arguments = args
            return fragment
        }
    }

    override fun getLayoutRes(): Int = R.layout.fragment_audio_chat


    override fun viewInitialization(view: View) {
        super.viewInitialization(view)
        // The cast needs the mode argument to be present, so the fragment must be created with it,
        // as newInstance does.
        mode = arguments?.getSerializable(KEY_DIRECT_PLAY_AUDIO) as AudioChatMode
        when(mode) {
            AudioChatMode.RECORD_PLAY_SEND -> {
                iv_record.tag = AudioPlayerState.IDLE
                // The recorder created in onStart writes to this path, and the player later reads
                // the same file back.
                audioFilePath = ChatUtils.getChatAudioLocalPath(audioFileIdentifier, audioFileName)
            }
            AudioChatMode.DIRECT_AUDIO_PLAY -> {
                iv_record.setImageResource(R.drawable.ic_play_circular_black_white)
                Visibility(false, iv_send)
                Visibility(false, tv_bottom_text)
                iv_record.tag = AudioPlayerState.STOP
                audioFilePath = arguments?.getString(KEY_AUDIO_FILE_PATH) ?: ""
                // The player is prepared synchronously here. If that fails, a toast is shown, the
                // chat is closed, audioPlayer stays null, and the ?: 0 fallbacks below give 0:00.
                initializeAudioPlayer()

                Visibility(true, seekBar, tv_audio_max_duration, tv_audio_current_duration)
                // Progress is counted in whole seconds. A 75400 ms duration gives a max of 75 and
                // the label 1:15.
                seekBar.max = (audioPlayer?.duration?:0)/1000
                seekBar.progress = 0
                tv_audio_max_duration.text = String.format("%01d:%02d", (audioPlayer?.duration?:0)/1000/60, (audioPlayer?.duration?:0)/1000%60)
                tv_audio_current_duration.text = String.format("%01d:%02d", 0, 0)

                startPlayingAudio()
            }

        }

        setClickListeners()
    }


    /**
     * In record mode, a recorder is created on start when none exists yet.
     */
    override fun onStart() {
        super.onStart()
        // The null check creates the recorder only once per fragment; returning to the foreground
        // reuses it until onDestroy releases it.
        if (mode == AudioChatMode.RECORD_PLAY_SEND && audioRecorder == null) {
            initializeAudioRecorder()
        }
    }

    private fun setClickListeners() {
        iv_record.setOnClickListener { v -> controlAudioPlaybackState(v) }
        iv_send.setOnClickListener { sendAudioAttachmentMessage() }
        iv_close.setOnClickListener { viewModel.closeAudioChat() }
    }

    private fun sendAudioAttachmentMessage() {
        val file = File(audioFilePath)
        // A missing or empty file makes the tap do nothing. The sent duration is the player's
        // length in whole seconds, or 0 without a player.
        if (file.exists() && file.length() > 0) {
            viewModel.sendAudioAttachment(
                AudioChatAttachment(
                    audioFileName,
                    MessageType.AUDIO,
                    audioFileIdentifier,
                    file.length(),
                    ((audioPlayer?.duration?:0)/1000)
                )
            )
            viewModel.closeAudioChat()
        }
    }

    private fun controlAudioPlaybackState(view: View) {
        // The view tag is the only record of the current state; each branch below sets the next
        // one.
        when(view.tag) {
            AudioPlayerState.IDLE -> {
                audioRecorder?.let {
                    AudioRecorderUtils.startAudioRecording(it)
                }
                Visibility(false, tv_bottom_text)
                iv_record.setImageResource(R.drawable.ic_stop_circular_red_white)
                startRecordingProgress()
                iv_record.tag = AudioPlayerState.RECORD
            }

            AudioPlayerState.RECORD -> {
                // A manual stop takes the same path as the timer's onFinish when the maximum
                // duration is reached.
                stopAudioRecording()
            }

            AudioPlayerState.STOP -> {
                startPlayingAudio()
            }

            AudioPlayerState.PLAY -> {
                pauseAudio()
            }

            AudioPlayerState.PAUSE -> {
                playAudio()
            }
        }
    }

    private fun pauseAudio() {
        pauseAudioPlayer()
        iv_record.setImageResource(R.drawable.ic_play_circular_black_white)
        iv_record.tag = AudioPlayerState.PAUSE
    }

    private fun playAudio() {
        startAudioPlayer()
        iv_record.setImageResource(R.drawable.ic_pause_circular_black_white)
        iv_record.tag = AudioPlayerState.PLAY
    }



    /**
     * Used for a fresh start from STOP and in direct mode. pauseAudio and playAudio leave the
     * progress loop running, so while paused it keeps showing the paused position.
     */
    private fun startPlayingAudio() {
        seekBar.progress = 0
        tv_audio_current_duration.text = String.format("%01d:%02d", 0, 0)
        startAudioPlayer()
        startSeekBarProgress()
        iv_record.setImageResource(R.drawable.ic_pause_circular_black_white)
        iv_record.tag = AudioPlayerState.PLAY
    }

    private fun startSeekBarProgress() {
        // The Runnable re-posts itself every 950 ms until removeCallbacksAndMessages clears it.
        // The completion listener clears it before the state returns to STOP, so a replay starts
        // with a single loop.
        handler.post(object : Runnable {
            override fun run() {
                val currentPosition =
                    audioPlayer?.currentPosition?.div(1000) ?: 0
                // Safe calls let a pending tick run without failing when the synthetic view lookup
                // returns null.
                seekBar?.progress =
                    currentPosition
                tv_audio_current_duration?.text =
                    String.format("%01d:%02d", currentPosition / 60, currentPosition % 60)
                handler.postDelayed(this, 950)
            }
        })
    }

    private fun startRecordingProgress() {
        Visibility(true, seekBar, tv_audio_max_duration, tv_audio_current_duration)
        // The label shows the recording limit; a 90-second maximum reads 1:30.
        tv_audio_max_duration.text = String.format("%01d:%02d", audioChatMaxDurationInSecs / 60, audioChatMaxDurationInSecs % 60)
        seekBar.max = audioChatMaxDurationInSecs
        recordTimer.start()
    }


    internal fun updateRecordingProgress(recordingCompletedInSecs:Int) {
        tv_audio_current_duration.text = String.format("%01d:%02d", recordingCompletedInSecs / 60, recordingCompletedInSecs % 60)
        seekBar.progress = recordingCompletedInSecs
    }


    /**
     * Cancels the timer first so no further tick or onFinish arrives, then stops the recorder and
     * opens the recorded file in a new player to read its real duration for the seek bar and
     * label.
     */
    internal fun stopAudioRecording() {
        cancelRecordTimer()
        audioRecorder?.let {
            AudioRecorderUtils.stopAudioRecording(it)
        }
        if(mode == AudioChatMode.RECORD_PLAY_SEND)
            Visibility(true, iv_send)
        initializeAudioPlayer()
        Visibility(true, seekBar, tv_audio_max_duration, tv_audio_current_duration)
        seekBar.max = (audioPlayer?.duration?:0)/1000
        seekBar.progress = 0
        tv_audio_max_duration.text = String.format("%01d:%02d", (audioPlayer?.duration?:0)/1000/60, (audioPlayer?.duration?:0)/1000%60)
        tv_audio_current_duration.text = String.format("%01d:%02d", 0, 0)
        iv_record.setImageResource(R.drawable.ic_play_circular_black_white)
        iv_record.tag = AudioPlayerState.STOP
    }




    private fun initializeAudioRecorder() {
        // Records from the microphone into an MPEG-4 container with HE-AAC encoding, written to
        // audioFilePath.
        val config = AudioConfig(audioFilePath, MediaRecorder.AudioSource.MIC,
            MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.AudioEncoder.HE_AAC)
        audioRecorder = AudioRecorderUtils.getMediaRecorderInstance(requireContext(), config)
    }





    private fun initializeAudioPlayer() {
        try {
            // audioPlayer is assigned only after apply finishes, so any exception from
            // setDataSource or prepare leaves the previous value in place.
            audioPlayer = MediaPlayer().apply {
                val audioAttributes = AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .build()
                setAudioAttributes(audioAttributes)

                setDataSource(requireContext(), Uri.parse(audioFilePath))
                setOnCompletionListener {
                    // On completion the loop is stopped and the player is rewound, so the next tap
                    // in STOP replays from the beginning.
                    stopSeekBarProgressUpdates()
                    seekBar.progress =
                        seekBar.max
                    iv_record
                        .setImageResource(R.drawable.ic_play_circular_black_white)
                    iv_record.tag =
                        AudioPlayerState.STOP
                    seekTo(0)
                    tv_audio_current_duration.text = String.format("%01d:%02d", 0, 0)
                    seekBar.progress = 0
                }
                prepare()
            }
        }catch (e:Exception) {
            // Any setup failure ends the audio chat instead of leaving a half-built player on
            // screen.
            showToast(getString(R.string.txt_invalid_media_format))
            viewModel.closeAudioChat()
        }
    }

    private fun startAudioPlayer() {
        try {
            audioPlayer?.start()
        }catch (e:Exception) {
            showToast(getString(R.string.txt_invalid_media_format))
            viewModel.closeAudioChat()
        }
    }


    private fun pauseAudioPlayer() {
        audioPlayer?.pause()
    }

    private fun releaseAudioPlayer() {
        audioPlayer?.apply {
            release()
            // After nulling, later safe calls do nothing and the duration fallbacks give 0.
            audioPlayer = null
        }
    }

    override fun onStop() {
        super.onStop()
        // Leaving the screen pauses playback and sets the state to PAUSE, so the next tap resumes
        // playback. Any other state, an ongoing recording too, is left as it is.
        if (iv_record.tag == AudioPlayerState.PLAY) pauseAudio()
    }

    override fun onDestroy() {
        // Resources are freed before the superclass finishes destroying the fragment.
        release()
        super.onDestroy()
    }

    private fun release() {
        // Recorder and player are released first; the loop and timer are then cancelled so no
        // later callback uses them.
        releaseAudioRecorder()
        releaseAudioPlayer()
        stopSeekBarProgressUpdates()
        cancelRecordTimer()
    }


    private fun cancelRecordTimer() {
        recordTimer.cancel()
    }

    private fun stopSeekBarProgressUpdates() {
        // A null token removes every callback and message posted to this handler, which means the
        // progress loop.
        handler.removeCallbacksAndMessages(null)
    }


    private fun releaseAudioRecorder() {
        audioRecorder?.release()
        audioRecorder = null
    }


}
