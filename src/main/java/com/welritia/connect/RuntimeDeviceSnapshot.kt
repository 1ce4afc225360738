/*
 * Holds one reading of device RAM in bytes and a low-memory flag.
 */
package com.welritia.connect

data class RuntimeDeviceSnapshot(
    val totalRamBytes: Long,
    val freeRamBytes: Long,
    val usedRamBytes: Long,
    val lowMemory: Boolean,
)
