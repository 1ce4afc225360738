/*
 * Installs the paired model and writes each reported status message into modelStatus for display.
 */
package com.welritia.connect

import android.content.Context
import androidx.compose.runtime.MutableState

private suspend fun installPairedModelResult(
  context: Context,
  pairedModelId: String,
  modelStatus: MutableState<String>,
) = MobileLlmRuntime.installModel(context, pairedModelId) {
  modelStatus.value = it
}
