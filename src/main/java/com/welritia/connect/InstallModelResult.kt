/*
 * Installs the given model through MobileLlmRuntime and forwards each progress message into the
 * screen's model status state.
 */
package com.welritia.connect

import android.content.Context
import androidx.compose.runtime.MutableState
import java.io.File

internal suspend fun installModelResult(
  context: Context,
  installModelId: String,
  modelStatus: MutableState<String>,
): Result<File> =
  MobileLlmRuntime.installModel(
    context = context,
    modelId = installModelId,
    onStatus = { next -> writeScreenModelStatus(modelStatus, next) },
  )
