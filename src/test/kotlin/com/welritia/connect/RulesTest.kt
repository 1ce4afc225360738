/*
 * Plain JUnit tests, with no Robolectric, for the model compatibility rules, profile choice, byte
 * formatting and stats clamping. The phone helper converts GiB figures to bytes and sets used RAM
 * to zero. Each test builds its input and checks the returned reasons, ids or strings.
 */
package com.welritia.connect

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class RulesTest {
    private fun phone(totalGib: Double, freeGib: Double, lowMemory: Boolean = false) = RuntimeDeviceSnapshot(
        totalRamBytes = (totalGib * HostPart.GIB).toLong(),
        freeRamBytes = (freeGib * HostPart.GIB).toLong(),
        usedRamBytes = 0L,
        lowMemory = lowMemory,
    )

    @Test
    fun compatibilityGivesTheFirstReasonThatApplies() {
        // At 8 GiB total and 3 GiB free, gemma-4-e4b fails on total RAM and phi-4-mini fails on
        // the 3.8 GB free requirement, which includes its reserve. gemma-4-e2b fits.
        val byId = MobileModelCatalog.compatibilityFor(phone(8.0, 3.0)).associateBy { it.profile.id }
        assertEquals("Needs about 10.0 GB total RAM.", byId.getValue("gemma-4-e4b").reason)
        assertEquals(
            "Needs about 3.8 GB free RAM before starting, including a safety reserve.",
            byId.getValue("phi-4-mini").reason,
        )
        assertTrue(byId.getValue("gemma-4-e2b").supported)
        assertFalse(byId.getValue("phi-4-mini").supported)

        val large = MobileModelCatalog.compatibilityFor(phone(24.0, 12.0)).first { it.profile.experimental }
        assertTrue(large.supported && large.reason.startsWith("Experimental high-memory profile."))
        // lowMemory overrides every other rule: even at 24 GiB, each profile is unsupported with
        // the same reason.
        assertTrue(
            MobileModelCatalog.compatibilityFor(phone(24.0, 12.0, lowMemory = true))
                .all { !it.supported && it.reason == "Android is reporting low memory right now." },
        )
    }

    @Test
    fun bestProfileSkipsExperimentalOnesAndFallsBackToTheSmallest() {
        // The 24 GiB case returns gemma-4-e4b, not the experimental profile that compatibility
        // also accepts at that size. At 1 GiB, nothing fits, so the smallest profile is returned.
        assertEquals("phi-4-mini", MobileModelCatalog.bestProfileFor(phone(8.0, 4.0)).id)
        assertEquals("gemma-4-e4b", MobileModelCatalog.bestProfileFor(phone(24.0, 12.0)).id)
        assertEquals("qwen2.5-0.5b", MobileModelCatalog.bestProfileFor(phone(1.0, 0.5)).id)
        assertEquals("gemma-4-e4b", MobileModelCatalog.byId(" GEMMA-4-E4B ").id)
        assertEquals("gemma-4-e2b", MobileModelCatalog.byId("unknown").id)
    }

    @Test
    fun formatBytesUsesTheLargestUnit() {
        // Zero gives an empty string, values under 1024 have no unit, and larger values get one
        // decimal: 1536 / 1024 = 1.5 gives "1.5 KB".
        assertEquals("", formatBytes(0L))
        assertEquals("512", formatBytes(512L))
        assertEquals("1.5 KB", formatBytes(1536L))
        assertEquals("12.0 MB", formatBytes(12L * 1024L * 1024L))
        assertEquals("6.0 GB", formatBytes(6L * HostPart.GIB))
    }

    @Test
    fun statsNeverCountNegativeBytes() {
        val before = BridgeServiceState.snapshot()
        // A negative duration is recorded as 0 ms, and a negative upload leaves the total
        // unchanged while the download still adds 7.
        BridgeServiceState.recordCompletion(promptChars = 3, responseChars = 4, durationMs = -9L, uploadBytes = -5L, downloadBytes = 7L)
        val after = BridgeServiceState.snapshot()
        assertEquals(0L, after.lastInferenceMs)
        assertEquals(before.totalUploadBytes to before.totalDownloadBytes + 7L, after.totalUploadBytes to after.totalDownloadBytes)
    }
}
