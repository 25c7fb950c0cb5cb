/*
 * DisposableEffect result that shuts down the given TtsManager when the effect is disposed.
 */
package io.torvoza.app.ui

import androidx.compose.runtime.DisposableEffectResult
import io.torvoza.app.diagnostics.TtsManager

class TtsShutdownEffect(
    private val tts: TtsManager,
) : DisposableEffectResult {
    override fun dispose() {
        tts.shutdown()
    }
}
