package com.welritia.connect

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun mobileChatTurnResponse(
  context: Context,
  prompt: String,
  selectedModel: MutableState<String>,
  webSearchEnabled: MutableState<Boolean>,
): Result<String> {
  // Both state values are read once, so later edits don't affect this turn.
  val modelId = selectedModel.value
  val routeWebSearch = webSearchEnabled.value
  return runMobileChatTurn(context, modelId, prompt, routeWebSearch)
}
