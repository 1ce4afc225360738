/*
 * Suspends until the local bridge is ready, via waitForLocalBridgeReady.
 */
package com.welritia.connect

import android.content.Context

private suspend fun awaitLocalBridge(context: Context) = waitForLocalBridgeReady(context)
