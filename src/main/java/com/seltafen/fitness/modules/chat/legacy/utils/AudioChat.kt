package com.seltafen.fitness.modules.chat.legacy.utils

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import com.seltafen.fitness.modules.chat.legacy.local.MessageType
import timber.log.Timber
import java.io.IOException

/**
 * How the audio sheet opens: record a new voice note, or play a downloaded one.
 */
enum class AudioChatMode {
    RECORD_PLAY_SEND,
    DIRECT_AUDIO_PLAY
}

/**
 * A recorded voice note ready to send: body is the file name, duration in seconds.
 */
data class AudioChatAttachment(
    val body: String,
    val messageType: MessageType,
    val identifier: String,
    val fileSize: Long,
    val duration: Int
)

/**
 * Recorder settings: MediaRecorder audio source, output format and encoder constants.
 */
data class AudioConfig(
    val filePath: String,
    val audioSource: Int,
    val outputFormat: Int,
    val audioEncoder: Int
)

object AudioRecorderUtils {

    /**
     * A recorder set up and prepared for config, or null when it can't be prepared.
     */
    fun getMediaRecorderInstance(context: Context, config: AudioConfig): MediaRecorder? {
        @Suppress("DEPRECATION")
        val recorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(context) else MediaRecorder()
        return try {
            recorder.setAudioSource(config.audioSource)
            recorder.setOutputFormat(config.outputFormat)
            recorder.setAudioEncoder(config.audioEncoder)
            recorder.setOutputFile(config.filePath)
            recorder.prepare()
            recorder
        } catch (e: IOException) {
            Timber.e(e)
            recorder.release()
            null
        }
    }

    fun startAudioRecording(recorder: MediaRecorder) {
        recorder.start()
    }

    /**
     * Stopping right after start throws when nothing was recorded; the recorder is released either way.
     */
    fun stopAudioRecording(recorder: MediaRecorder) {
        try {
            recorder.stop()
        } catch (e: RuntimeException) {
            Timber.e(e)
        }
        recorder.release()
    }
}
