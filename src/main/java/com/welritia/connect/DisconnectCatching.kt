package com.welritia.connect

/**
 * Turns any exception from the desktop disconnect into a Result instead of throwing.
 */
private suspend fun disconnectCatching(activeBridge: String) = runCatching {
  disconnectFromDesktop(activeBridge)
}
