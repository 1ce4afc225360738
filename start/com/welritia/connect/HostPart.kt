package com.welritia.connect

import android.app.ActivityManager
import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * The Android host's part under Robolectric, for the start and the tests: the memory figures a
 * phone reports, and the system creating WelritiaBridgeService when the app asks to start it and
 * destroying it when the app stops it. Robolectric records those requests but plays neither part.
 */
object HostPart {
    const val GIB = 1024L * 1024L * 1024L

    private val services = mutableListOf<ServiceController<WelritiaBridgeService>>()

    private val app: Application get() = ApplicationProvider.getApplicationContext()

    fun setMemory(totalBytes: Long, freeBytes: Long, lowMemory: Boolean = false) {
        shadowOf(app.getSystemService(ActivityManager::class.java)).setMemoryInfo(
            ActivityManager.MemoryInfo().apply {
                totalMem = totalBytes
                availMem = freeBytes
                this.lowMemory = lowMemory
            },
        )
    }

    /** Main thread only: answers the start and stop requests that the app has made so far. */
    fun answerServiceRequests() {
        while (shadowOf(app).nextStoppedService != null) stopServices()
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return
            services += Robolectric.buildService(WelritiaBridgeService::class.java, intent).create().startCommand(0, 1)
        }
    }

    /** Runs the main looper, answering service requests, until done() holds. */
    fun runUntil(timeoutMs: Long = 60_000L, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "The host waited $timeoutMs ms in vain." }
            answerServiceRequests()
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(25L)
        }
    }

    fun stopServices() {
        services.forEach { it.destroy() }
        services.clear()
    }
}
