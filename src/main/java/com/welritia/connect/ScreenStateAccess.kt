/*
 * Each function here only reads or writes the value of the one MutableState it is given, so
 * callers can hand Compose screen state to code that takes plain parameters. A write goes through
 * that state's own value setter, so a MutableState that overrides the setter sees every write. The
 * chat readers and writer behave exactly like the screen ones; the two sets differ only in name.
 */
package com.welritia.connect

import androidx.compose.runtime.MutableState

internal fun readScreenBridgeUrl(bridgeUrl: MutableState<String>): String = bridgeUrl.value

internal fun readScreenSelectedModel(selectedModel: MutableState<String>): String = selectedModel.value

internal fun readScreenLocalLlm(localLlmEnabled: MutableState<Boolean>): Boolean = localLlmEnabled.value

internal fun writeScreenBridgeUrl(bridgeUrl: MutableState<String>, value: String) {
  bridgeUrl.value = value
}

internal fun writeScreenPairingCode(pairingCode: MutableState<String>, value: String) {
  pairingCode.value = value
}

internal fun writeScreenConnected(connected: MutableState<Boolean>, value: Boolean) {
  connected.value = value
}

internal fun writeScreenBusy(busy: MutableState<Boolean>, value: Boolean) {
  busy.value = value
}

internal fun writeScreenStatusText(statusText: MutableState<String>, value: String) {
  statusText.value = value
}

internal fun writeScreenModelStatus(modelStatus: MutableState<String>, value: String) {
  modelStatus.value = value
}

internal fun readChatSelectedModel(selectedModel: MutableState<String>): String = selectedModel.value

internal fun readChatWebSearch(webSearchEnabled: MutableState<Boolean>): Boolean = webSearchEnabled.value

internal fun writeChatModelStatus(modelStatus: MutableState<String>, value: String) {
  modelStatus.value = value
}
