/*
 * Robolectric tests that run WelritiaBridgeService for real and call the phone-side HTTP bridge.
 * Before each test, the setup starts StandInHosts, sets memory through HostPart, and saves prefs
 * that point at the desktop with a valid code and qwen2.5-0.5b. It then starts the service and
 * lets HostPart answer service requests. Requests go through call and the post helper, and the
 * assertions check both the HTTP replies and the counters in BridgeServiceState. After each test,
 * HostPart stops the services.
 */
package com.welritia.connect

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import androidx.test.core.app.ApplicationProvider
import com.welritia.connect.standin.StandInHosts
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
import org.robolectric.shadows.ShadowCameraCharacteristics

@RunWith(RobolectricTestRunner::class)
class BridgeServiceTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * A getter, so deviceBridgeUrl is read again on every use rather than once at construction.
     */
    private val bridge get() = deviceBridgeUrl(app)

    @Before
    fun startBridge() {
        StandInHosts.start()
        // The health route later reports the second value as deviceRamFreeBytes, and at this size
        // it recommends phi-4-mini.
        HostPart.setMemory(8 * HostPart.GIB, 4 * HostPart.GIB)
        // Prefs must be saved before the service starts, because the heartbeat later reports
        // qwen2.5-0.5b as the selected model.
        BridgePrefsStore.save(app, BridgePrefs(desktopBridgeUrl = StandInHosts.desktopUrl, pairingCode = StandInHosts.PAIRING_CODE, selectedModel = "qwen2.5-0.5b"))
        WelritiaBridgeService.start(app)
        // Called only after start so the service's start request exists to be answered.
        HostPart.answerServiceRequests()
    }

    @After
    fun host() = HostPart.stopServices()

    /**
     * Pairs the status code with the body parsed as a JSONObject; a non-JSON body would throw
     * here.
     */
    private fun post(route: String, body: String) = call("$bridge$route", body).let { (code, text) -> code to JSONObject(text) }

    @Test
    fun serviceRunsTheBridgeAndSendsHeartbeats() {
        // Captured before waiting so runUntil can only pass on a confirmation that arrives after
        // this point.
        val confirmedBefore = BridgeServiceState.lastBridgeConfirmedAt
        assertTrue(BridgeServiceState.running)
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(19391)
        assertEquals("Welritia Connect active", notification.extras.getString(Notification.EXTRA_TITLE))
        // The prefix check accepts any port, while waitForLocalBridgeReady must return this exact
        // URL.
        assertTrue(bridge.startsWith("http://10.213.0.2:"))
        assertEquals("http://10.213.0.2:13940", runBlocking { waitForLocalBridgeReady(app) }.getOrThrow())
        HostPart.runUntil { BridgeServiceState.lastBridgeConfirmedAt > confirmedBefore }
        val device = desktopDevices().getJSONObject(0)
        assertTrue(device.getLong("lastHeartbeatAt") > 0L)
        assertEquals("qwen2.5-0.5b", device.getString("selectedMobileModel"))
        // After stopping, running must be false and the health call must fail, so the HTTP server
        // is really closed.
        HostPart.stopServices()
        assertFalse(BridgeServiceState.running)
        assertTrue(runCatching { call("$bridge/v1/health") }.isFailure)
    }

    @Test
    fun healthToolsAndUnknownRoutes() {
        val health = JSONObject(call("$bridge/v1/health").second)
        assertTrue(health.getBoolean("ok"))
        assertFalse(health.getBoolean("runtimeReady"))
        // The model is not installed yet, so health is ok but the runtime is not ready and the
        // issue names the missing model.
        assertEquals("Qwen2.5 0.5B is not installed on this phone yet.", health.getString("issue"))
        assertEquals("phi-4-mini", health.getString("recommendedMobileModel"))
        assertEquals(4L * HostPart.GIB, health.getLong("deviceRamFreeBytes"))
        val tools = JSONObject(call("$bridge/v1/mcp/tools").second).getJSONArray("tools")
        // Checks position as well as name, so the order of the tool list is part of the contract.
        assertEquals("mobile_open_app", tools.getJSONObject(5).getString("name"))
        assertEquals(404, call("$bridge/v1/nothing").first)
    }

    @Test
    fun searchAnswersFromTheWeb() {
        val (code, answer) = post("/v1/mcp/search", """{"query":"flashlight"}""")
        assertEquals(200, code)
        assertTrue(answer.getString("result"), answer.getString("result").startsWith("Flashlight"))
    }

    @Test
    fun flashlightNeedsACameraWithAFlash() {
        val (refused, error) = post("/v1/mcp/flashlight", """{"enabled":true}""")
        // With no camera reporting a flash, the route answers 500 with this message. Registering
        // camera "0" with FLASH_INFO_AVAILABLE then lets the same request switch its torch on.
        assertEquals(500 to "This phone does not report an available flashlight.", refused to error.getJSONObject("error").getString("message"))
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(characteristics).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true)
        val cameras = shadowOf(app.getSystemService(CameraManager::class.java))
        cameras.addCamera("0", characteristics)
        assertEquals(200, post("/v1/mcp/flashlight", """{"enabled":true}""").first)
        assertTrue(cameras.getTorchMode("0"))
    }

    @Test
    fun openUrlAndOpenAppStartTheirActivities() {
        assertEquals("https://example.org", post("/v1/mcp/open-url", """{"url":" example.org "}""").second.getString("url"))
        assertEquals("https://example.org", shadowOf(app).nextStartedActivity.dataString)
        assertEquals(500, post("/v1/mcp/open-url", """{"url":""}""").first)

        val maps = ComponentName("com.example.maps", "com.example.maps.Main")
        // open-app can only start a package that has a MAIN/LAUNCHER activity, so one is
        // registered before the request.
        shadowOf(app.packageManager).addActivityIfNotPresent(maps)
        shadowOf(app.packageManager).addIntentFilterForActivity(
            maps,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) },
        )
        assertEquals(200, post("/v1/mcp/open-app", """{"package":"com.example.maps"}""").first)
        assertEquals(maps, shadowOf(app).nextStartedActivity.component)
        // The request at 384 names the app under "package", while a blank "packageName" is refused
        // with this message.
        val (missing, error) = post("/v1/mcp/open-app", """{"packageName":" "}""")
        assertEquals(500 to "Open app requires a packageName value.", missing to error.getJSONObject("error").getString("message"))
    }

    @Test
    fun chatCompletionsAnswerFromAnInstalledModel() {
        val body = """{"model":"welritia-connect/qwen2.5-0.5b","messages":[{"role":"user","content":"Name a red fruit"}]}"""
        val (failed, error) = post("/v1/chat/completions", body)
        assertEquals(500, failed)
        // A failed completion stores its error message as lastError.
        assertEquals(error.getJSONObject("error").getString("message"), BridgeServiceState.lastError)

        runBlocking { MobileLlmRuntime.installModel(app, "qwen2.5-0.5b").getOrThrow() }
        val before = BridgeServiceState.snapshot()
        val (code, reply) = post("/v1/chat/completions", body)
        assertEquals(200, code)
        assertEquals("welritia-connect/qwen2.5-0.5b", reply.getString("model"))
        val content = reply.getJSONArray("choices").getJSONObject(0).getJSONObject("message").getString("content")
        assertTrue(content, content.startsWith("You asked: \"Name a red fruit\""))
        val after = BridgeServiceState.snapshot()
        assertEquals(before.requestCount + 1, after.requestCount)
        // The chat messages are flattened into a "User: …\n\nAssistant:" prompt, and its length is
        // what gets recorded.
        assertEquals("User: Name a red fruit\n\nAssistant:".length, after.lastPromptChars)
        // The download total grows by the reply's character count. The lastError check then shows
        // that a success clears the earlier failure.
        assertEquals(before.totalDownloadBytes + content.length, after.totalDownloadBytes)
        assertEquals("", after.lastError)
    }
}
