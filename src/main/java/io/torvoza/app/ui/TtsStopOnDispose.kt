/*
 * Effect cleanup that stops text-to-speech playback when Compose disposes the owning effect.
 */
package io.torvoza.app.ui

import androidx.compose.runtime.DisposableEffectResult
import io.torvoza.app.diagnostics.TtsManager

internal class TtsStopOnDispose(
    private val tts: TtsManager,
) : DisposableEffectResult {

    override fun dispose() {
        tts.stop()
    }
}
