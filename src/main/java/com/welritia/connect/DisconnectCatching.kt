/*
 * Disconnects from the desktop bridge, returning a Result rather than throwing.
 */
package com.welritia.connect

internal suspend fun disconnectCatching(activeBridge: String) = runCatching {
  disconnectFromDesktop(activeBridge)
}
