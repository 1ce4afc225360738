/*
 * Runs one mobile chat turn for the prompt, reading the model and the web-search choice from the
 * chat state at call time.
 */
package com.welritia.connect

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun sendChatResponse(
  context: Context,
  prompt: String,
  selectedModel: MutableState<String>,
  webSearchEnabled: MutableState<Boolean>,
): Result<String> =
  runMobileChatTurn(
    context = context,
    selectedId = readChatSelectedModel(selectedModel),
    prompt = prompt,
    webSearchEnabled = readChatWebSearch(webSearchEnabled),
  )
