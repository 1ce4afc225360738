package com.welritia.connect

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.welritia.connect.standin.StandInHosts
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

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

    @Test
    fun opensWithSavedSettings() {
        BridgePrefsStore.save(context, BridgePrefs(desktopBridgeUrl = "http://127.0.0.1:11439", pairingCode = "SAVED1", selectedModel = "qwen2.5-0.5b"))
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("SAVED1").assertExists()
            compose.onNodeWithText("http://127.0.0.1:11439").assertExists()
            compose.onNodeWithContentDescription("Welritia Connect logo").assertExists()
            compose.onNodeWithText("Phi-4 Mini (recommended)").assertExists()
            compose.onNodeWithText("Needs about 18.0 GB total RAM. Not installed.").assertExists()
            compose.onNodeWithText("Requests: ", substring = true).assertExists()
            compose.onNodeWithText("Voice output", substring = true).assertExists()
            compose.onNodeWithText("Send").assertIsNotEnabled()
        }
    }
}
