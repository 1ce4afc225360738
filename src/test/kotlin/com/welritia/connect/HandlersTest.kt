/*
 * Robolectric tests that call the screen's handler functions directly with plain MutableStates,
 * without drawing any Compose UI. JUnit builds a new instance per test, so every test starts from
 * the field values below. Setup starts StandInHosts and sets 8 GiB total and 4 GiB free memory,
 * and teardown stops the services. The tests cover failed and successful pairing, disconnecting,
 * model install progress and failure, and chat replies with optional web search and speech.
 */
package com.welritia.connect

import android.content.Context
import android.speech.tts.TextToSpeech
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.welritia.connect.standin.StandInHosts
import java.io.File
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class HandlersTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val pairingCode = mutableStateOf("")
    private val bridgeUrl = mutableStateOf("")
    /**
     * Starts true so the assertFalse in pair proves the handler cleared it, rather than it never
     * having been set.
     */
    private val busy = mutableStateOf(true)
    private val connected = mutableStateOf(false)
    private val statusText = mutableStateOf("")
    private val selectedModel = mutableStateOf("qwen2.5-0.5b")
    private val modelStatus = mutableStateOf("")
    private val localLlmEnabled = mutableStateOf(true)

    @Before
    fun phone() {
        StandInHosts.start()
        HostPart.setMemory(8 * HostPart.GIB, 4 * HostPart.GIB)
    }

    @After
    fun host() = HostPart.stopServices()

    /**
     * Used only for pairings expected to fail, so it asserts both busy and connected end false.
     */
    private fun pair(code: String, typedUrl: String) {
        pairingCode.value = code
        bridgeUrl.value = typedUrl
        runBlocking {
            pairWithDesktopBridge(context, pairingCode, bridgeUrl, busy, connected, statusText, selectedModel, modelStatus, localLlmEnabled)
        }
        assertFalse(busy.value)
        assertFalse(connected.value)
    }

    @Test
    fun aWrongCodeFindsNoDesktop() {
        pair("WRONG9", StandInHosts.desktopUrl + "/")
        assertTrue(statusText.value, statusText.value.startsWith("Could not find your Welritia desktop bridge yet."))
        // A failed pairing must not save the code it tried.
        assertEquals("", BridgePrefsStore.load(context).pairingCode)

        val unpaired = hostAnswering(JSONObject().put("enabled", true))
        // The address given here comes from a host that answers {"enabled":true} without pairing,
        // yet the result still resolves to StandInHosts.desktopUrl.
        val found = runBlocking { ensureDesktopBridgeUrl(context, StandInHosts.PAIRING_CODE, "http://127.0.0.1:${unpaired.address.port}") }
        unpaired.stop(0)
        assertEquals(StandInHosts.desktopUrl, found.getOrThrow())
    }

    @Test
    fun tooLittleMemoryStopsPairingBeforeInstall() {
        // At 2 GiB total and 1 GiB free, pairing stops with a memory message and the models
        // directory stays empty; the directory must exist for list()!! to pass.
        HostPart.setMemory(2 * HostPart.GIB, 1 * HostPart.GIB)
        pair(StandInHosts.PAIRING_CODE, StandInHosts.desktopUrl + "/")
        assertTrue(statusText.value.startsWith("This phone does not have enough free memory"))
        assertFalse(MobileLlmRuntime.modelDirectory(context).list()!!.any())
    }

    @Test
    fun theDesktopRefusesAStaleCode() {
        val result = pairWithDesktop(StandInHosts.desktopUrl, "OLD123", "robolectric", "qwen2.5-0.5b", true, context)
        assertEquals("Pairing code OLD123 is not valid on this desktop.", result.exceptionOrNull()?.message)
    }

    @Test
    fun disconnectWithoutADesktopStillTearsDownLocally() {
        // Prefs hold qwen2.5-1.5b while the screen state holds qwen2.5-0.5b, so the final check
        // shows that disconnect saves the screen's model.
        BridgePrefsStore.save(context, BridgePrefs(pairingCode = "ABC123", selectedModel = "qwen2.5-1.5b"))
        pairingCode.value = "ABC123"
        connected.value = true
        // A blank desktop URL makes the remote call fail, but disconnectBridgeLaunch below still
        // clears local state and prefs.
        assertTrue(disconnectFromDesktop(" ").isFailure)
        runBlocking {
            disconnectBridgeLaunch(context, bridgeUrl, selectedModel, localLlmEnabled, pairingCode, connected, busy, statusText)
        }
        assertEquals("Disconnected from Welritia desktop.", statusText.value)
        assertEquals("" to false, pairingCode.value to connected.value)
        assertEquals("" to "qwen2.5-0.5b", BridgePrefsStore.load(context).let { it.pairingCode to it.selectedModel })
    }

    @Test
    fun installShowsItsProgressOrItsFailure() {
        val shown = mutableListOf<String>()
        // Delegates to modelStatus but records every write, so intermediate progress such as the
        // 50% step is caught and not only the final value.
        val status = object : MutableState<String> by modelStatus {
            override var value: String
                get() = modelStatus.value
                set(next) {
                    shown += next
                    modelStatus.value = next
                }
        }
        runBlocking { installModelLaunch(status, selectedModel, context, busy, bridgeUrl, statusText) }
        assertTrue(shown.toString(), "Downloading Qwen2.5 0.5B... 50%" in shown)
        assertEquals("Qwen2.5 0.5B installed for Welritia Connect.", shown.last())
        assertFalse(busy.value)

        MobileLlmRuntime.modelDirectory(context).deleteRecursively()
        // Replacing the models directory with a plain file makes the next install fail.
        File(context.filesDir, "models").writeText("not a folder")
        runBlocking { installModelLaunch(status, selectedModel, context, busy, bridgeUrl, statusText) }
        assertTrue(modelStatus.value, modelStatus.value.startsWith("Model install failed: "))
    }

    @Test
    fun theLocalLlmSwitchIsSavedWithPairingAndReported() {
        pairingCode.value = StandInHosts.PAIRING_CODE
        localLlmEnabled.value = false
        // Pairing runs on its own thread so the test thread stays free to drive HostPart.runUntil
        // until that thread ends.
        val pairing = thread {
            runBlocking {
                pairWithDesktopBridge(context, pairingCode, bridgeUrl, busy, connected, statusText, selectedModel, modelStatus, localLlmEnabled)
            }
        }
        HostPart.runUntil { !pairing.isAlive }
        assertTrue(statusText.value, connected.value)
        assertFalse(BridgePrefsStore.load(context).localLlmEnabled)
        // The disabled local LLM switch is saved, reported to the desktop, and leaves health
        // reporting runtimeReady false.
        assertFalse(desktopDevices().getJSONObject(0).getBoolean("localLlmEnabled"))
        assertFalse(JSONObject(call("${deviceBridgeUrl(context)}/v1/health").second).getBoolean("runtimeReady"))
    }

    @Test
    fun chatRepliesWithAndWithoutWebSearchAndSpeaksThem() {
        val chatBusy = mutableStateOf(true)
        val webSearch = mutableStateOf(false)
        val voiceEnabled = mutableStateOf(true)
        val messages = mutableStateListOf<MobileChatMessage>()
        val voice = MobileVoiceOutput(context)
        val engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // Firing the init listener with SUCCESS puts the text-to-speech engine into its ready
        // state before any reply is spoken.
        engine.onInitListener.onInit(TextToSpeech.SUCCESS)
        fun send(prompt: String) = runBlocking {
            sendChatReply(context, prompt, selectedModel, webSearch, chatBusy, messages, voice, voiceEnabled)
            messages.last().content
        }

        assertTrue(send("Hello").startsWith("Mobile chat failed: Qwen2.5 0.5B is not safe to run"))
        // The state still selects qwen2.5-0.5b; only qwen2.5-1.5b is installed before the next two
        // sends, and both of those succeed.
        runBlocking { MobileLlmRuntime.installModel(context, "qwen2.5-1.5b").getOrThrow() }
        val plain = send("Tell me about Kotlin coroutines")
        assertTrue(plain, plain.startsWith("You asked: \"Tell me about Kotlin coroutines\"") && "context" !in plain)
        webSearch.value = true
        val searched = send("Tell me about Kotlin coroutines")
        assertTrue(searched, "context line(s): Kotlin coroutines" in searched)
        // Voice is enabled, so the latest reply is exactly what the engine spoke.
        assertEquals(searched, engine.lastSpokenText)
        assertFalse(chatBusy.value)
        // Three sends give three messages, so each sendChatReply call appends just its reply and
        // never the prompt.
        assertEquals(3, messages.size)
    }
}
