/*
 * Snapshots the selected model and web-search flag from Compose state, then forwards them with the
 * prompt to runMobileChatTurn.
 */
package com.welritia.connect

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun mobileChatTurnResponse(
  context: Context,
  prompt: String,
  selectedModel: MutableState<String>,
  webSearchEnabled: MutableState<Boolean>,
): Result<String> {
  return runMobileChatTurn(context, selectedModel.value, prompt, webSearchEnabled.value)
}
