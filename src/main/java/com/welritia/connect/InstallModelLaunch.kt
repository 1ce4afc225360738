/*
 * Installs the selected mobile model off the main thread and reports progress and the outcome to
 * the screen's status fields.
 */
package com.welritia.connect

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun installModelLaunch(
  modelStatus: MutableState<String>,
  selectedModel: MutableState<String>,
  context: Context,
  busy: MutableState<Boolean>,
  bridgeUrl: MutableState<String>,
  statusText: MutableState<String>,
) {
  writeScreenModelStatus(modelStatus, "Preparing model install...")
  val installModelId = readScreenSelectedModel(selectedModel)
  val installResult =
    withContext(Dispatchers.IO) {
      // The installer's progress messages overwrite modelStatus while this runs.
      installModelResult(context, installModelId, modelStatus)
    }
  // busy is reset before the result is checked, so it clears on both success and failure.
  writeScreenBusy(busy, false)
  installResult
    .onSuccess { file ->
      writeScreenModelStatus(
        modelStatus,
        "${MobileModelCatalog.byId(installModelId).label} installed for Welritia Connect.",
      )
      // The hint depends on whether a bridge URL is already entered.
      writeScreenStatusText(
        statusText,
        if (readScreenBridgeUrl(bridgeUrl).isBlank()) {
          "Mobile model installed. Enter your pairing code and tap pair when you're ready."
        } else {
          "Mobile model installed. Welritia desktop bridge is ready for pairing."
        },
      )
    }
    .onFailure { ex ->
      writeScreenModelStatus(
        modelStatus,
        "Model install failed: ${ex.message ?: "Unknown error"}",
      )
    }
}
