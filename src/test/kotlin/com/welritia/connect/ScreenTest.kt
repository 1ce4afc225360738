/*
 * Compose UI tests that launch MainActivity with ActivityScenario and drive the real screen.
 * createEmptyComposeRule attaches to whichever activity each test launches, so a test can open it
 * with a plain launch or with a deep-link intent. Setup starts StandInHosts and sets 8 GiB total
 * and 4 GiB free memory. Some tests save prefs or install a model before launch, and some check
 * prefs, the desktop's device list or service state after the activity closes.
 */
package com.welritia.connect

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.welritia.connect.standin.StandInHosts
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun phone() {
        StandInHosts.start()
        HostPart.setMemory(8 * HostPart.GIB, 4 * HostPart.GIB)
    }

    @After
    fun host() = HostPart.stopServices()

    /**
     * Polls for up to 60 s, which lets pairing or install coroutines finish before the assertion.
     */
    private fun waitForText(text: String, substring: Boolean = false) =
        compose.waitUntil(60_000L) { compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun opensWithSavedSettings() {
        BridgePrefsStore.save(context, BridgePrefs(desktopBridgeUrl = StandInHosts.desktopUrl, pairingCode = "SAVED1", selectedModel = "qwen2.5-0.5b"))
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("SAVED1").assertExists()
            compose.onNodeWithText(StandInHosts.desktopUrl).assertExists()
            compose.onNodeWithContentDescription("Welritia Connect logo").assertExists()
            // The saved qwen2.5-0.5b must show as the selected row, while Phi-4 Mini carries the
            // recommended tag at this memory size.
            compose.onNode(isSelected() and hasText("Qwen2.5 0.5B")).assertExists()
            compose.onNodeWithText("Phi-4 Mini (recommended)").assertExists()
            compose.onNodeWithText("Needs about 18.0 GB total RAM. Not installed.").assertExists()
            // Robolectric's text-to-speech never calls init here, so voice output stays in its
            // preparing state.
            compose.onNodeWithText("Voice output is preparing.").assertExists()
            compose.onNodeWithText("Requests: ${BridgeServiceState.requestCount}").assertExists()
        }
    }

    @Test
    fun deepLinkFillsInItsValues() {
        BridgePrefsStore.save(context, BridgePrefs(pairingCode = "SAVED1"))
        // The query values are URL-encoded and must appear decoded. LINK42 replaces the saved
        // SAVED1 because a non-blank link value wins.
        val link = Uri.parse("welritia://connect?bridgeUrl=http%3A%2F%2F10.0.0.5%3A11439&pairingCode=LINK42&selectedModel=qwen2.5-1.5b")
        ActivityScenario.launch<MainActivity>(Intent(Intent.ACTION_VIEW, link, context, MainActivity::class.java)).use {
            compose.onNodeWithText("LINK42").assertExists()
            compose.onNodeWithText("http://10.0.0.5:11439").assertExists()
            compose.onNode(isSelected() and hasText("Qwen2.5 1.5B")).assertExists()
        }
    }

    @Test
    fun pairButtonPairsWithTheDesktop() {
        ActivityScenario.launch(MainActivity::class.java).use {
            // Typing the lowercase form still ends with StandInHosts.PAIRING_CODE saved as it is.
            compose.onNodeWithText("Pairing code").performTextInput(StandInHosts.PAIRING_CODE.lowercase())
            compose.onNodeWithText("Pair").performClick()
            HostPart.runUntil { compose.onAllNodes(hasText("Paired successfully", substring = true)).fetchSemanticsNodes().isNotEmpty() }
            // Pairing installs the recommended phi-4-mini, makes it the selection, fills the URL
            // field, and starts the service that the desktop then lists.
            compose.onNodeWithText("Phi-4 Mini is installed and ready.").assertExists()
            compose.onNodeWithText(StandInHosts.desktopUrl).assertExists()
        }
        val prefs = BridgePrefsStore.load(context)
        assertEquals(StandInHosts.PAIRING_CODE, prefs.pairingCode)
        assertEquals("phi-4-mini", prefs.selectedModel)
        assertTrue(MobileLlmRuntime.isInstalled(context, "phi-4-mini"))
        assertTrue(BridgeServiceState.running)
        val device = desktopDevices().getJSONObject(0)
        assertEquals(deviceBridgeUrl(context), device.getString("deviceBridgeUrl"))
        assertEquals("phi-4-mini", device.getString("selectedMobileModel"))
    }

    @Test
    fun installButtonDownloadsTheSelectedModel() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("Qwen2.5 0.5B").performScrollTo().performClick()
            compose.onNodeWithText("Install model").performScrollTo().performClick()
            waitForText("Qwen2.5 0.5B installed for Welritia Connect.")
            compose.onNode(hasText("Qwen2.5 0.5B") and hasText("Ready on this phone. Installed.")).assertExists()
        }
        // The installed file must be larger than 8 MiB.
        assertTrue(MobileLlmRuntime.installedModelFile(context, "qwen2.5-0.5b").length() > 8L * 1024L * 1024L)
    }

    @Test
    fun sendShowsTheOnDeviceReply() {
        runBlocking { MobileLlmRuntime.installModel(context, "qwen2.5-0.5b").getOrThrow() }
        BridgePrefsStore.save(context, BridgePrefs(selectedModel = "qwen2.5-0.5b"))
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("Send").assertIsNotEnabled()
            compose.onNodeWithText("Message").performScrollTo().performTextInput("Which planet is largest?")
            compose.onNodeWithText("Send").performScrollTo().performClick()
            compose.onNodeWithText("You: Which planet is largest?").assertExists()
            waitForText("Welritia: You asked: \"Which planet is largest?\"", substring = true)
            // Send is disabled again because the prompt was cleared, whether or not chatBusy has
            // been reset.
            compose.onNodeWithText("Send").assertIsNotEnabled()
        }
    }

    @Test
    fun disconnectButtonLeavesTheDesktop() {
        BridgePrefsStore.save(context, BridgePrefs(desktopBridgeUrl = StandInHosts.desktopUrl, pairingCode = StandInHosts.PAIRING_CODE, selectedModel = "qwen2.5-1.5b"))
        // The heartbeat registers the device on the desktop first, so the later zero count proves
        // disconnect removed it.
        sendHeartbeat(context).getOrThrow()
        assertEquals(1, desktopDevices().length())
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("Disconnect").performClick()
            waitForText("Disconnected from Welritia desktop.")
            compose.onNodeWithText(StandInHosts.PAIRING_CODE).assertDoesNotExist()
        }
        assertEquals(0, desktopDevices().length())
        val prefs = BridgePrefsStore.load(context)
        // Disconnect clears the URL and code but keeps the model, and it stops the bridge service.
        assertEquals("" to "", prefs.desktopBridgeUrl to prefs.pairingCode)
        assertEquals("qwen2.5-1.5b", prefs.selectedModel)
        assertNotNull(shadowOf(context as Application).nextStoppedService)
    }

    @Test
    fun statsShowWhatTheBridgeRecorded() {
        runBlocking { MobileLlmRuntime.installModel(context, "qwen2.5-0.5b").getOrThrow() }
        WelritiaBridgeService.start(context)
        HostPart.answerServiceRequests()
        // The model is named without the "welritia-connect/" prefix and is still accepted.
        val (code, _) = call("${deviceBridgeUrl(context)}/v1/chat/completions", """{"model":"qwen2.5-0.5b","messages":[{"role":"user","content":"Hello there"}]}""")
        assertEquals(200, code)
        val stats = BridgeServiceState.snapshot()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("Bridge: running").assertExists()
            compose.onNodeWithText("Requests: ${stats.requestCount}").assertExists()
            // Matched as a substring because the same line also carries the response length.
            compose.onNodeWithText("Last prompt: ${"User: Hello there\n\nAssistant:".length} chars", substring = true).assertExists()
            compose.onNodeWithText("Uploaded: ${formatBytes(stats.totalUploadBytes)}, downloaded: ${formatBytes(stats.totalDownloadBytes)}").assertExists()
        }
    }
}
