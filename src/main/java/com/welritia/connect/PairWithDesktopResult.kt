/*
 * Pairs with the desktop bridge. The bridge, device name and model arrive already resolved. The
 * pairing code and local-LLM flag are read from Compose state when the call is made.
 */
package com.welritia.connect

import android.content.Context
import androidx.compose.runtime.MutableState

private suspend fun pairWithDesktopResult(
  resolvedBridge: String,
  resolvedDeviceName: String,
  pairedModelId: String,
  context: Context,
  pairingCode: MutableState<String>,
  localLlmEnabled: MutableState<Boolean>,
) = pairWithDesktop(
  bridgeUrl = resolvedBridge,
  pairingCode = pairingCode.value,
  deviceName = resolvedDeviceName,
  model = pairedModelId,
  localLlmEnabled = localLlmEnabled.value,
  context = context,
)
