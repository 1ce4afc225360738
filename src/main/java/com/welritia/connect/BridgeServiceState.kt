/*
 * Holds process-wide bridge status in @Volatile fields, so writes made from service coroutines are
 * seen by readers on other threads. markRunning and markStopped track the service lifecycle, the
 * two record methods end an inference, and snapshot copies the fields into one
 * BridgeStatsSnapshot.
 */
package com.welritia.connect

object BridgeServiceState {
    @Volatile
    var running: Boolean = false

    @Volatile
    var lastError: String = ""

    @Volatile
    var requestCount: Int = 0

    @Volatile
    var lastPromptChars: Int = 0

    @Volatile
    var lastResponseChars: Int = 0

    @Volatile
    var lastInferenceMs: Long = 0L

    @Volatile
    var totalUploadBytes: Long = 0L

    @Volatile
    var totalDownloadBytes: Long = 0L

    @Volatile
    var lastBridgeConfirmedAt: Long = 0L

    @Volatile
    var inferenceInFlight: Boolean = false

    fun markRunning() {
        running = true
        lastError = ""
    }

    fun markStopped(error: String = "") {
        running = false
        // The message is trimmed, so a whitespace-only message becomes empty, and calling with no
        // argument clears the error.
        lastError = error.trim()
    }

    fun recordCompletion(
        promptChars: Int,
        responseChars: Int,
        durationMs: Long,
        uploadBytes: Long,
        downloadBytes: Long,
    ) {
        // Both completion and failure reset inferenceInFlight, but only a completion increments
        // requestCount, so failures are not counted.
        inferenceInFlight = false
        lastError = ""
        requestCount += 1
        lastPromptChars = promptChars
        lastResponseChars = responseChars
        lastInferenceMs = durationMs.coerceAtLeast(0L)
        // Byte totals accumulate across requests, and negative inputs are clamped, so uploadBytes
        // = -40 adds 0.
        totalUploadBytes += uploadBytes.coerceAtLeast(0L)
        totalDownloadBytes += downloadBytes.coerceAtLeast(0L)
    }

    fun recordInferenceFailure(error: String) {
        inferenceInFlight = false
        lastError = error.trim()
    }

    fun recordBridgeConfirmed() {
        lastBridgeConfirmedAt = System.currentTimeMillis()
    }

    /**
     * inferenceInFlight is not copied into the snapshot.
     */
    fun snapshot() = BridgeStatsSnapshot(
        running = running,
        lastError = lastError,
        requestCount = requestCount,
        lastPromptChars = lastPromptChars,
        lastResponseChars = lastResponseChars,
        lastInferenceMs = lastInferenceMs,
        totalUploadBytes = totalUploadBytes,
        totalDownloadBytes = totalDownloadBytes,
        lastBridgeConfirmedAt = lastBridgeConfirmedAt,
    )
}
