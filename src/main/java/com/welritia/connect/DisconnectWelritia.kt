/*
 * Ends the desktop connection. It sends the disconnect off the main thread, stops the bridge
 * service and keeps only the model preferences. It then resets the Compose state that the UI
 * observes.
 */
package com.welritia.connect

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun disconnectWelritia(
  context: Context,
  bridgeUrl: MutableState<String>,
  selectedModel: MutableState<String>,
  localLlmEnabled: MutableState<Boolean>,
  pairingCode: MutableState<String>,
  connected: MutableState<Boolean>,
  busy: MutableState<Boolean>,
  statusText: MutableState<String>,
) {
  // A blank in-memory URL falls back to the saved bridge URL.
  val activeBridge = bridgeUrl.value.ifBlank { BridgePrefsStore.load(context).desktopBridgeUrl }
  withContext(Dispatchers.IO) {
    disconnectCatching(activeBridge)
  }
  // A failure to stop the service is ignored, so the state reset still runs.
  runCatching {
    context.stopService(Intent(context, WelritiaBridgeService::class.java))
  }
  BridgeServiceState.markStopped()
  // Only the selected model and the local-LLM flag are saved.
  BridgePrefsStore.save(
    context = context,
    prefsValue = BridgePrefs(
      selectedModel = selectedModel.value,
      localLlmEnabled = localLlmEnabled.value,
    ),
  )
  bridgeUrl.value = ""
  pairingCode.value = ""
  connected.value = false
  busy.value = false
  statusText.value = "Disconnected from Welritia desktop."
}
