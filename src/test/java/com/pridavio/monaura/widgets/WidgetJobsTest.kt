package com.pridavio.monaura.widgets

import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import com.pridavio.monaura.AppRun
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WidgetJobsTest {
    @get:Rule
    val run = AppRun()

    @Test
    fun galleryOpens() {
        ActivityScenario.launch(WidgetGalleryActivity::class.java).use {
            run.compose.waitUntil(5_000) { run.compose.onAllNodesWithText("Widgets").fetchSemanticsNodes().isNotEmpty() }
        }
    }
}
