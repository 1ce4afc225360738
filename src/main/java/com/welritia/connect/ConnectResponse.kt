package com.welritia.connect

/**
 * The desktop's answer to a pairing request.
 */
data class ConnectResponse(
    val status: String,
    val deviceName: String,
    val selectedModel: String,
    val bridgeUrl: String,
)
