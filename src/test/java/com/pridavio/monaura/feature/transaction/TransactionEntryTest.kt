package com.pridavio.monaura.feature.transaction

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.pridavio.monaura.AppRun
import java.io.File
import java.math.BigDecimal
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class TransactionEntryTest {
    @get:Rule
    val run = AppRun()

    private fun waitText(text: String, present: Boolean = true) = run.compose.waitUntil(10_000) {
        run.compose.onAllNodesWithText(text, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() == present
    }

    private fun openEditor() {
        run.compose.onNodeWithContentDescription("Add transaction").performClick()
        waitText("New transaction")
    }

    private fun keys(vararg keys: String) = keys.forEach { run.compose.onNodeWithTag("transaction_key_$it").performClick() }

    private fun save(title: String = "New transaction") {
        run.compose.onNodeWithTag("save_transaction").performClick()
        waitText(title, present = false)
    }

    private fun balance(name: String): BigDecimal = runBlocking {
        run.app.accountRepository.loadManagement().accounts.first { it.name == name }.balance
    }

    @Test
    fun expenseOfAnExpressionInACategoryIsSavedToHome() {
        run.start()
        openEditor()
        keys("1", "2", "＋", "3", ".", "5", "＝")
        run.compose.onNodeWithText("Transportation").performClick()
        save()
        waitText("Transportation")
        assertEquals(BigDecimal("-15.5"), balance("Cash").stripTrailingZeros())
    }

    @Test
    fun emptyAmountIsRefused() {
        run.start()
        openEditor()
        run.compose.onNodeWithTag("save_transaction").performClick()
        waitText("Enter a valid amount")
        assertEquals(0, balance("Cash").signum())
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun pickedImageIsAttached() {
        val file = File(run.app.cacheDir, "receipt.png")
        file.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        run.start()
        openEditor()
        run.compose.onNodeWithText("Images · 0/1").performClick()
        run.compose.onNodeWithText("Add images").performClick()
        run.compose.onNodeWithText("Choose from library").performClick()
        run.compose.waitForIdle()
        run.scenario.onActivity { activity ->
            val shadow = shadowOf(activity)
            val started = shadow.nextStartedActivityForResult
            shadow.receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
        run.compose.waitUntil(10_000) { File(run.app.filesDir, "transaction_media").listFiles().orEmpty().size == 1 }
    }

    @Test
    fun draftSurvivesRecreation() {
        run.start()
        openEditor()
        keys("4", "2")
        run.scenario.recreate()
        run.compose.waitForIdle()
        save()
        run.compose.waitUntil(10_000) { balance("Cash").compareTo(BigDecimal("-42")) == 0 }
    }
}
