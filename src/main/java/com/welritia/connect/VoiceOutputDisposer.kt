/*
 * Lets a Compose DisposableEffect shut down the voice output when the effect leaves composition or
 * its keys change.
 */
package com.welritia.connect

import androidx.compose.runtime.DisposableEffectResult

class VoiceOutputDisposer(
    private val voiceOutput: MobileVoiceOutput,
) : DisposableEffectResult {
    override fun dispose() {
        voiceOutput.shutdown()
    }
}
