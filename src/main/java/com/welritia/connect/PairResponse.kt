/*
 * Builds a desktop pairing request from already resolved bridge and device values plus current UI
 * state, delegating to pairWithDesktop.
 */
package com.welritia.connect

import android.content.Context
import androidx.compose.runtime.MutableState

/**
 * pairingCode and localLlmEnabled are read once, when pairWithDesktop is called, so edits to
 * either state after that point do not reach this request.
 */
internal suspend fun pairResponse(
    resolvedBridge: String,
    resolvedDeviceName: String,
    pairedModelId: String,
    context: Context,
    pairingCode: MutableState<String>,
    localLlmEnabled: MutableState<Boolean>,
): Result<ConnectResponse> =
    pairWithDesktop(
        bridgeUrl = resolvedBridge,
        pairingCode = pairingCode.value,
        deviceName = resolvedDeviceName,
        model = pairedModelId,
        localLlmEnabled = localLlmEnabled.value,
        context = context,
    )
