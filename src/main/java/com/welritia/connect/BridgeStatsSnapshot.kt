/*
 * Immutable record of a bridge's running state, last error, request count, last-call sizes and
 * traffic totals.
 */
package com.welritia.connect

data class BridgeStatsSnapshot(
    val running: Boolean,
    val lastError: String,
    val requestCount: Int,
    val lastPromptChars: Int,
    val lastResponseChars: Int,
    val lastInferenceMs: Long,
    val totalUploadBytes: Long,
    val totalDownloadBytes: Long,
    val lastBridgeConfirmedAt: Long,
)
