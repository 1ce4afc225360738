/*
 * Pairs this phone with the desktop bridge in a fixed sequence: resolve the bridge URL, pick and
 * if needed install the strongest safe local model, save settings, start the mobile bridge
 * service, wait until it is ready, then send the pairing request. Every failure path sets busy and
 * connected to false, writes a status message and stops there, so later steps only run after
 * earlier ones succeed. Compose state is both read and written throughout. The UI sees progress
 * through statusText and modelStatus.
 */
package com.welritia.connect

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun pairWithDesktopBridge(
  context: Context,
  pairingCode: MutableState<String>,
  bridgeUrl: MutableState<String>,
  busy: MutableState<Boolean>,
  connected: MutableState<Boolean>,
  statusText: MutableState<String>,
  selectedModel: MutableState<String>,
  modelStatus: MutableState<String>,
  localLlmEnabled: MutableState<Boolean>,
) {
  // Result.fold is inline, so the return inside onFailure exits pairWithDesktopBridge itself, not
  // just the lambda.
  val resolvedBridge = ensureDesktopBridgeUrl(
    context = context,
    pairingCode = readPairingCode(pairingCode),
    currentBridgeUrl = readBridgeUrl(bridgeUrl),
  ).fold(
    onSuccess = { it },
    onFailure = {
      busy.value = false
      connected.value = false
      statusText.value = it.message ?: "Could not find the Welritia desktop bridge."
      return
    },
  )
  // The resolved URL goes back into the UI state before any later step can fail.
  writeBridgeUrl(bridgeUrl, resolvedBridge)
  val resolvedDeviceName = autoDeviceName()
  val autoProfile = MobileLlmRuntime.strongestSafeProfile(context)
  if (autoProfile == null) {
    busy.value = false
    connected.value = false
    statusText.value =
      "This phone does not have enough free memory for a local model right now. Close other apps, then try pairing again."
    return
  }
  val pairedModelId = autoProfile.id
  // The model status message is only replaced when the auto-picked profile differs from the
  // current selection.
  if (readSelectedModel(selectedModel) != pairedModelId) {
    selectedModel.value = pairedModelId
    modelStatus.value = "Welritia selected ${autoProfile.label} as the strongest safe model for this phone."
  }

  if (!MobileLlmRuntime.isInstalled(context, pairedModelId)) {
    modelStatus.value = "Preparing model install..."
    // The install runs on the IO dispatcher, and its Result is checked rather than letting an
    // exception propagate.
    val install = withContext(Dispatchers.IO) {
      installModelResult(context, pairedModelId, modelStatus)
    }
    if (install.isFailure) {
      busy.value = false
      connected.value = false
      modelStatus.value = "Model install failed: ${install.exceptionOrNull()?.message ?: "Unknown error"}"
      statusText.value = "Could not finish pairing because the mobile model could not be installed."
      return
    }
  }

  // Settings are saved before the service starts, with the code normalised, so " ab12 " is stored
  // as "AB12".
  BridgePrefsStore.save(
    context,
    BridgePrefs(
      desktopBridgeUrl = resolvedBridge,
      pairingCode = readPairingCode(pairingCode).trim().uppercase(),
      deviceName = resolvedDeviceName,
      selectedModel = pairedModelId,
      localLlmEnabled = readLocalLlmEnabled(localLlmEnabled),
    ),
  )
  BridgeServiceState.markStopped()

  // runCatching turns a throwing start call into a failure, and the inline onFailure's return ends
  // pairing.
  runCatching {
    WelritiaBridgeService.start(context)
  }.onFailure {
    busy.value = false
    connected.value = false
    statusText.value = "Could not start the Welritia mobile bridge: ${it.message ?: "Unknown error"}"
    return
  }

  // waitForLocalBridgeReady runs on the IO dispatcher and yields a Result. Its onFailure returns
  // before pairResponse is attempted.
  withContext(Dispatchers.IO) {
    waitForLocalBridgeReady(context)
  }.onFailure {
    busy.value = false
    connected.value = false
    statusText.value = it.message ?: "The Welritia mobile bridge did not start on this phone."
    return
  }

  writeBridgeUrl(bridgeUrl, resolvedBridge)

  val response = withContext(Dispatchers.IO) {
    pairResponse(resolvedBridge, resolvedDeviceName, pairedModelId, context, pairingCode, localLlmEnabled)
  }

  // busy is cleared on both outcomes of the pairing request, before either branch runs.
  busy.value = false
  response.onSuccess { pairing ->
      connected.value = true
      // If the bridge reports a blank URL, such as "" or "  ", the locally resolved URL is kept
      // instead.
      bridgeUrl.value = pairing.bridgeUrl.ifBlank { resolvedBridge }
      statusText.value =
        "Paired successfully. The Welritia mobile bridge is live and this phone is ready for local prompts."
      modelStatus.value = "${MobileModelCatalog.byId(pairedModelId).label} is installed and ready."
      // The second save overwrites the earlier settings with the bridge URL confirmed by pairing.
      BridgePrefsStore.save(
        context,
        BridgePrefs(
          desktopBridgeUrl = pairing.bridgeUrl.ifBlank { resolvedBridge },
          pairingCode = readPairingCode(pairingCode).trim().uppercase(),
          deviceName = resolvedDeviceName,
          selectedModel = pairedModelId,
          localLlmEnabled = readLocalLlmEnabled(localLlmEnabled),
        ),
      )
    }
    .onFailure {
      // The bridge service started above is not stopped here, and only the connection flag and
      // message change.
      connected.value = false
      statusText.value =
        "Pairing failed: ${it.message ?: "Unknown error"}. " +
        "If the code is fresh, check that Welritia Connect is still on in desktop " +
        "and allow the desktop bridge through Windows Firewall."
    }
}

/**
 * These helpers are plain get and set wrappers around the MutableState values used above.
 */
private fun writeBridgeUrl(bridgeUrl: MutableState<String>, value: String) {
  bridgeUrl.value = value
}

private fun readBridgeUrl(bridgeUrl: MutableState<String>): String = bridgeUrl.value

private fun readPairingCode(pairingCode: MutableState<String>): String = pairingCode.value

private fun readLocalLlmEnabled(localLlmEnabled: MutableState<Boolean>): Boolean = localLlmEnabled.value

private fun readSelectedModel(selectedModel: MutableState<String>): String = selectedModel.value
