/*
 * Speaks replies aloud through Android text-to-speech, picking a UK English voice once the engine
 * finishes starting. The engine starts in the constructor and reports through onInit later, so
 * speak does nothing until then, and statusLabel gives the chosen voice or the failure. Call
 * shutdown when done to release the engine.
 */
package com.welritia.connect

import android.content.Context
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import java.util.Locale

class MobileVoiceOutput(context: Context) : TextToSpeech.OnInitListener {
    private var ready = false
    private var selectedVoiceLabel: String = "Voice output is preparing."
    private val tts = TextToSpeech(context.applicationContext, this)

    override fun onInit(status: Int) {
        ready = status == TextToSpeech.SUCCESS
        if (!ready) {
            selectedVoiceLabel = "Voice output is not available on this phone."
            return
        }

        tts.language = Locale.UK
        // Voices whose country is GB or UK sort first, then names containing male but not female,
        // or containing gb or uk; the first voice in that order is used.
        val voice = tts.voices
            ?.filter { it.locale?.language == Locale.UK.language }
            ?.sortedWith(
                compareByDescending<Voice> { it.locale?.country.equals("GB", ignoreCase = true) || it.locale?.country.equals("UK", ignoreCase = true) }
                    .thenByDescending { voice ->
                        val name = voice.name.lowercase()
                        (name.contains("male") && !name.contains("female")) || name.contains("gb") || name.contains("uk")
                    }
            )
            ?.firstOrNull()
        if (voice != null) {
            tts.voice = voice
            selectedVoiceLabel = "Voice output: ${voice.name} (UK English preferred)."
        } else {
            selectedVoiceLabel = "Voice output: Android UK English voice."
        }
        tts.setPitch(0.86f)
        tts.setSpeechRate(0.98f)
    }

    fun speak(text: String) {
        if (!ready || text.isBlank()) return
        // Text is cut to 1,200 characters, and QUEUE_FLUSH drops any speech still playing.
        tts.speak(text.take(1_200), TextToSpeech.QUEUE_FLUSH, null, "welritia-mobile-reply")
    }

    fun statusLabel(): String = selectedVoiceLabel

    fun stop() {
        tts.stop()
    }

    fun shutdown() {
        tts.stop()
        tts.shutdown()
    }
}
