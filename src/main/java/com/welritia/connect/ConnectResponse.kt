package com.welritia.connect

/**
 * Private, so this type is visible only inside this file.
 */
private data class ConnectResponse(
    val status: String,
    val deviceName: String,
    val selectedModel: String,
    val bridgeUrl: String,
)
