/*
 * Holds one reading of device memory figures, visible only within this file.
 */
package com.welritia.connect

private data class DeviceMemorySnapshot(
    val usedBytes: Long,
    val availBytes: Long,
    val totalBytes: Long,
    val lowMemory: Boolean,
)
