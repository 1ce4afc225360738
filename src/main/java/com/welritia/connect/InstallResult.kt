/*
 * Forwards a model install for the paired model id to MobileLlmRuntime.installModel.
 */
package com.welritia.connect

import android.content.Context
import androidx.compose.runtime.MutableState
import java.io.File

/**
 * Each status string that installModel passes to the callback replaces modelStatus.value, so
 * Compose readers of that state see the latest progress text.
 */
private suspend fun installResult(
    context: Context,
    pairedModelId: String,
    modelStatus: MutableState<String>,
): Result<File> =
    MobileLlmRuntime.installModel(context, pairedModelId) { status -> modelStatus.value = status }
