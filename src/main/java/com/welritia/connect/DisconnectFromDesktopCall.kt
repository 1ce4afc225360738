/*
 * Wraps the desktop disconnect so any thrown exception becomes a failed outer Result.
 */
package com.welritia.connect

internal suspend fun disconnectFromDesktopCall(activeBridge: String): Result<Result<Unit>> =
  runCatching { disconnectFromDesktop(activeBridge) }
