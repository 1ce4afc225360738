/*
 * Installs the chosen model and writes each reported status message into modelStatus for display.
 */
package com.welritia.connect

import android.content.Context
import androidx.compose.runtime.MutableState

private suspend fun installSelectedModelResult(
  context: Context,
  installModelId: String,
  modelStatus: MutableState<String>,
) = MobileLlmRuntime.installModel(context, installModelId) {
  modelStatus.value = it
}
