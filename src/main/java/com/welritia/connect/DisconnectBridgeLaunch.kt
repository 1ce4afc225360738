/*
 * Tears down the desktop bridge link in a fixed order: it tells the desktop to disconnect, stops
 * the bridge service, clears the saved URL and pairing code, then resets the screen to a
 * disconnected state. Failures from the desktop call and from stopping the service are caught, so
 * the local reset still runs when the desktop cannot be reached.
 */
package com.welritia.connect

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun disconnectBridgeLaunch(
  context: Context,
  bridgeUrl: MutableState<String>,
  selectedModel: MutableState<String>,
  localLlmEnabled: MutableState<Boolean>,
  pairingCode: MutableState<String>,
  connected: MutableState<Boolean>,
  busy: MutableState<Boolean>,
  statusText: MutableState<String>,
) {
  // A blank on-screen URL falls back to the last saved one, so the desktop is still notified after
  // the field was cleared.
  val activeBridge =
    readScreenBridgeUrl(bridgeUrl).ifBlank { BridgePrefsStore.load(context).desktopBridgeUrl }
  withContext(Dispatchers.IO) {
    // The returned Result is ignored, so teardown continues whether or not the desktop
    // acknowledged.
    disconnectFromDesktopCall(activeBridge)
  }
  runCatching { context.stopService(Intent(context, WelritiaBridgeService::class.java)) }
  BridgeServiceState.markStopped()
  // Drops the URL and pairing code but keeps the model choice and local-LLM setting.
  BridgePrefsStore.save(
    context,
    BridgePrefs(
      desktopBridgeUrl = "",
      pairingCode = "",
      deviceName = autoDeviceName(),
      selectedModel = readScreenSelectedModel(selectedModel),
      localLlmEnabled = readScreenLocalLlm(localLlmEnabled),
    ),
  )
  writeScreenBridgeUrl(bridgeUrl, "")
  writeScreenPairingCode(pairingCode, "")
  writeScreenConnected(connected, false)
  // busy is cleared only after every step above has finished.
  writeScreenBusy(busy, false)
  writeScreenStatusText(statusText, "Disconnected from Welritia desktop.")
}
