package com.welritia.connect

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.welritia.connect.standin.StandInHosts
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start: MainActivity launched under Robolectric (the Android host here) with the stand-ins
 * from stubs/ running and the host's part played by HostPart. Optional system properties:
 * welritia.link (a welritia://connect deep link) and welritia.pairingCode (typed in, then Pair).
 * Prints the screen's texts and writes target/welritia-connect.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h1600dp-mdpi")
class StartApp {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        // StandInHosts.start is synchronized and returns early once started, so calling it again
        // in the same process leaves the running servers in place.
        StandInHosts.start()
        // Reports 8 GiB total and 4 GiB free, not low on memory, to any code that reads
        // ActivityManager memory info.
        HostPart.setMemory(8 * HostPart.GIB, 4 * HostPart.GIB)
        val context: Context = ApplicationProvider.getApplicationContext()
        val intent = Intent(context, MainActivity::class.java)
        // With a link, the intent becomes ACTION_VIEW with that URI, as a tapped deep link would
        // arrive; without one it is a plain launch.
        System.getProperty("welritia.link")?.let { intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(it)) }
        ActivityScenario.launch<MainActivity>(intent).use { scenario ->
            System.getProperty("welritia.pairingCode")?.let { code ->
                compose.onNodeWithText("Pairing code").performTextReplacement(code)
                compose.onNodeWithText("Pair").performClick()
                // Waits up to 120 s until a node with the text Pair is enabled; runUntil throws
                // IllegalStateException from check once that deadline passes.
                HostPart.runUntil(120_000L) { compose.onAllNodes(hasText("Pair") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
            }
            // The screen reads the bridge stats once a second on Compose's clock, which runs here by hand.
            compose.mainClock.advanceTimeBy(1_000L)
            compose.waitForIdle()
            compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text))
                .fetchSemanticsNodes()
                .forEach { node ->
                    val field = node.config.getOrNull(SemanticsProperties.EditableText)?.let { ": $it" }.orEmpty()
                    // Each printed line is the node's texts joined by " / ", then ": " and the
                    // value for editable nodes, then " (selected)" where set, e.g. "Pairing code:
                    // WLR7Q2".
                    val selected = if (node.config.getOrNull(SemanticsProperties.Selected) == true) " (selected)" else ""
                    println(node.config[SemanticsProperties.Text].joinToString(" / ") + field + selected)
                }
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                // The bitmap takes the decor view's laid-out size, about 411 by 1600 px under the
                // mdpi qualifiers in @Config; NATIVE graphics mode is what makes draw produce real
                // pixels.
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                val out = File("target/welritia-connect.png")
                out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("Screenshot: ${out.absolutePath}")
            }
        }
        HostPart.stopServices()
    }
}
