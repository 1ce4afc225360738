package com.welritia.connect

/**
 * Saved bridge settings; defaults match BridgePrefsStore.load for missing keys.
 */
data class BridgePrefs(
    val desktopBridgeUrl: String = "",
    val pairingCode: String = "",
    val deviceName: String = autoDeviceName(),
    val selectedModel: String = "gemma-4-e2b",
    val localLlmEnabled: Boolean = true,
    val cctvEnabled: Boolean = false,
    val cctvNightVision: Boolean = false,
    val cctvMotionDetection: Boolean = false,
)
