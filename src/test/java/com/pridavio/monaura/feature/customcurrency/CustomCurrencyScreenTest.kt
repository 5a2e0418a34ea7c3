/*
 * Walks the custom money image screen from the Me tab and settings to the point where saving is
 * refused. A picked picture is fed back as an activity result, and it must survive an activity
 * recreate. The background is removed through a real, bound segmentation service. Then "Use image"
 * without Pro must open the paywall. The same white picture with a red rectangle is used here as
 * in the repository test, written to a cache file so the screen can load it from a file URI.
 */
package com.pridavio.monaura.feature.customcurrency

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.pridavio.monaura.AppRun
import com.pridavio.monaura.SubjectSegmentationService
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1600dp")
class CustomCurrencyScreenTest {
    @get:Rule
    val run = AppRun()

    /**
     * Allows ten seconds per wait, since the cut-out runs through a bound service.
     */
    private fun waitUntil(what: String, condition: () -> Boolean) = run.waitUntil(what, 10_000, condition = condition)

    private fun waitText(text: String) = waitUntil(text) {
        run.compose.onAllNodesWithText(text, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun pickedPictureIsCutOutAndSavingWithoutProOpensPaywall() {
        val intent = Intent(run.app, SubjectSegmentationService::class.java)
        val service = Robolectric.buildService(SubjectSegmentationService::class.java, intent).create().get()
        // Routes the screen's bind request to the service created above.
        shadowOf(run.app).setComponentNameAndServiceForBindServiceForIntent(
            intent, ComponentName(run.app, SubjectSegmentationService::class.java), service.onBind(intent),
        )
        val picture = File(run.app.cacheDir, "shape.png").apply {
            val bitmap = Bitmap.createBitmap(200, 120, Bitmap.Config.ARGB_8888)
            Canvas(bitmap).apply {
                drawColor(Color.WHITE)
                drawRect(70f, 40f, 130f, 80f, Paint().apply { color = Color.RED })
            }
            writeBytes(encodeCurrencyPng(bitmap))
        }
        run.start()
        run.compose.onNodeWithText("Me", useUnmergedTree = true).performClick()
        waitText("My Monaura")
        run.compose.onNodeWithContentDescription("Settings").performClick()
        waitText("Money images")
        run.compose.onNodeWithText("Money images").performClick()
        waitText("Custom money images")
        // The first "Replace" launches a picker for a result. The test then answers that request
        // itself.
        run.compose.onAllNodesWithText("Replace")[0].performClick()
        run.compose.waitForIdle()
        run.scenario.onActivity { activity ->
            val started = shadowOf(activity).nextStartedActivityForResult
            // Hands the launched request an OK result whose data is the picture file's URI, as if
            // a gallery had returned it.
            shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        }
        waitText("Preview")
        // Recreating the activity checks that the picked picture and the preview survive a
        // configuration change.
        run.scenario.recreate()
        waitText("Preview")
        waitText("Remove the background around the banknote or coin.")
        // The last toggleable node on the screen is the one that switches background removal on.
        run.compose.onAllNodes(isToggleable()).let { it[it.fetchSemanticsNodes().lastIndex] }.performClick()
        run.compose.waitForIdle()
        // "Use image" becomes enabled only once the cut-out has finished.
        waitUntil("cut-out") { run.compose.onAllNodes(hasText("Use image") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        // The subject must have been found, not merely the button enabled.
        run.compose.onNodeWithText("Couldn't find the subject in this image.").assertDoesNotExist()
        run.compose.onNodeWithText("Use image").performClick()
        waitUntil("paywall") { run.compose.onAllNodesWithTag("paywall.page").fetchSemanticsNodes().isNotEmpty() }
    }
}
