/*
 * Wraps the platform TextToSpeech engine and reports whether it is speaking. The engine is created
 * when the helper is built. Once its init callback reports success, the progress listener is
 * attached and the language is set to the device's default locale. Start, done and error callbacks
 * update isUttering and post it to utteranceLD, so observers see true while a phrase plays and
 * false afterwards. Call shutdown to release the engine.
 */
package com.seltafen.fitness.speech

import android.content.Context
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener

import androidx.lifecycle.MutableLiveData

import java.util.Locale

import kotlin.random.Random

import timber.log.Timber

class TTSHelper(context: Context) {

    var isUttering = false
        private set

    var utteranceLD = MutableLiveData<Boolean>()

    private var resultCode = 0

    private fun post() {
        utteranceLD.postValue(isUttering)
    }

    private val initListener = TextToSpeech.OnInitListener {
        Timber.d("TextToSpeech.OnInitListener $it")
        if (it == TextToSpeech.SUCCESS) {
            tts.setOnUtteranceProgressListener(progressListener)
            resultCode = tts.setLanguage(Locale.getDefault())
            Timber.d("TextToSpeech Language Result $resultCode")
        }
    }

    private val progressListener = object : UtteranceProgressListener() {
        override fun onDone(utteranceId: String?) {
            Timber.d("TTS UtteranceProgress onDone $utteranceId")
            isUttering = false
            post()
        }

        override fun onError(utteranceId: String?) {
            Timber.d("TTS UtteranceProgress onError $utteranceId")
            isUttering = false
            post()
        }

        override fun onStart(utteranceId: String?) {
            Timber.d("TTS UtteranceProgress onStart $utteranceId")
            isUttering = true
            post()
        }

    }

    // Created after the listeners so that initListener is already set when the engine starts
    private val tts: TextToSpeech = TextToSpeech(context, initListener)

    fun speak(str: String) {
        // QUEUE_FLUSH drops any phrase still queued or speaking, and each call gets a random
        // utterance id, which the progress callbacks log.
        tts.speak(str, TextToSpeech.QUEUE_FLUSH, null, Random.nextInt().toString())
    }

    fun shutdown() {
        tts.shutdown()
    }

}
