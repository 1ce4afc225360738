/*
 * Passes the context straight to waitForLocalBridgeReady and returns its Result unchanged.
 */
package com.welritia.connect

import android.content.Context

private suspend fun bridgeReady(context: Context): Result<String> =
    waitForLocalBridgeReady(context)
