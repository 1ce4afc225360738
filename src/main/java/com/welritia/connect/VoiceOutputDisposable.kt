/*
 * Shuts down the voice output when its Compose effect is disposed.
 */
package com.welritia.connect

import androidx.compose.runtime.DisposableEffectResult

private class VoiceOutputDisposable(private val voiceOutput: MobileVoiceOutput) : DisposableEffectResult {
  override fun dispose() {
    voiceOutput.shutdown()
  }
}
