package com.welritia.connect

import android.net.Uri

/**
 * Values from the deep link welritia://connect?bridgeUrl=...&pairingCode=...&selectedModel=...
 */
data class WelritiaConnectLaunchConfig(
    val bridgeUrl: String,
    val pairingCode: String,
    val selectedModel: String,
)

/**
 * Null when the activity was opened without a deep link.
 */
fun parseLaunchConfig(uri: Uri?): WelritiaConnectLaunchConfig? {
    if (uri == null) return null
    return WelritiaConnectLaunchConfig(
        bridgeUrl = uri.getQueryParameter("bridgeUrl").orEmpty(),
        pairingCode = uri.getQueryParameter("pairingCode").orEmpty(),
        selectedModel = uri.getQueryParameter("selectedModel").orEmpty(),
    )
}
