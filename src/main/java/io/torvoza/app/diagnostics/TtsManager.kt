/*
 * Wraps a TextToSpeech engine that starts up asynchronously. configure clamps rate and pitch to
 * 0.5–2.0 and stores them; they are applied at once if the engine is ready, or later in onInit.
 * speak does nothing until onInit reports success, and after shutdown every call does nothing.
 */
package io.torvoza.app.diagnostics

import android.content.Context
import android.speech.tts.TextToSpeech
import java.util.Locale

class TtsManager(context: Context) : TextToSpeech.OnInitListener {
    private var tts: TextToSpeech? = TextToSpeech(context.applicationContext, this)
    private var ready = false
    private var rate = 1.0f
    private var pitch = 1.0f

    override fun onInit(status: Int) {
        ready = status == TextToSpeech.SUCCESS
        if (ready) {
            tts?.setLanguage(Locale.US)
            tts?.setSpeechRate(rate)
            tts?.setPitch(pitch)
        }
    }

    fun speak(text: String) {
        // QUEUE_FLUSH drops any speech still playing, so only the latest text is heard.
        if (ready) tts?.speak(text, TextToSpeech.QUEUE_FLUSH, null, "torvoza-word")
    }

    fun stop() {
        tts?.stop()
    }

    fun configure(rate: Float, pitch: Float) {
        this.rate = rate.coerceIn(0.5f, 2.0f)
        this.pitch = pitch.coerceIn(0.5f, 2.0f)
        if (ready) {
            tts?.setSpeechRate(this.rate)
            tts?.setPitch(this.pitch)
        }
    }

    fun shutdown() {
        tts?.stop()
        tts?.shutdown()
        tts = null
        ready = false
    }
}
