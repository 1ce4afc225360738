package com.welritia.connect

/**
 * Private, so only code in this file can build it.
 */
private data class WelritiaConnectLaunchConfig(
    val bridgeUrl: String,
    val pairingCode: String,
    val selectedModel: String,
)
