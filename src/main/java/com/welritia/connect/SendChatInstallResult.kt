/*
 * Chat-side counterpart of the screen install: both the model id and each progress message go
 * through the chat read and write helpers.
 */
package com.welritia.connect

import android.content.Context
import androidx.compose.runtime.MutableState
import java.io.File

internal suspend fun sendChatInstallResult(
  context: Context,
  selectedModel: MutableState<String>,
  modelStatus: MutableState<String>,
): Result<File> =
  MobileLlmRuntime.installModel(
    context = context,
    modelId = readChatSelectedModel(selectedModel),
    onStatus = { next -> writeChatModelStatus(modelStatus, next) },
  )
