package com.pridavio.monaura.feature.settings

import android.app.Activity
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.platform.app.InstrumentationRegistry
import com.pridavio.monaura.AppRun
import com.pridavio.monaura.MainActivity
import com.pridavio.monaura.core.domain.ReminderPlan
import com.pridavio.monaura.core.domain.ReminderSettings
import java.io.File
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1000dp")
class ReminderJobsTest {
    @get:Rule
    val run = AppRun()

    private val alarms get() = shadowOf(run.app.getSystemService(AlarmManager::class.java))
    private val notifications get() = run.app.getSystemService(NotificationManager::class.java)!!

    private fun shown(text: String) =
        run.compose.onAllNodesWithText(text, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    /** Shown, with no spinner: while a save or reload is busy the screen's controls are disabled. */
    private fun settled(text: String) =
        shown(text) && run.compose.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).fetchSemanticsNodes().isEmpty()

    private fun tap(text: String) {
        run.compose.waitUntil(5_000) { settled(text) }
        // Sheets and menus slide in: click once they stand still.
        run.compose.waitForIdle()
        run.compose.onAllNodesWithText(text, useUnmergedTree = true).onFirst().performClick()
    }

    // Read from the stored preferences: the repository's own calls would wait on the main thread.
    private val stored get() = run.app.getSharedPreferences("daily_reminders", Context.MODE_PRIVATE)
    private fun settings() = stored.getString("settings", null)?.let(ReminderPlan::decode) ?: ReminderSettings()
    private fun sounds() = stored.getString("sounds", null)?.let(ReminderPlan::decodeSounds).orEmpty()

    private fun openReminders() {
        run.start()
        run.openSettings()
        run.compose.waitUntil(5_000) { shown("Money images") }
        run.compose.onNodeWithText("Reminders", useUnmergedTree = true).performScrollTo().performClick()
        run.compose.waitUntil(5_000) { shown("Every day") }
    }

    /** Waits for [done] while the main looper runs (broadcasts and their results go through it). */
    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "Timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /** The next time [hour]:[minute] comes round on the device clock. */
    private fun nextAt(hour: Int, minute: Int): Long {
        val zone = ZoneId.systemDefault()
        val today = LocalDate.now(zone)
        val day = if (LocalTime.now(zone).isBefore(LocalTime.of(hour, minute))) today else today.plusDays(1)
        return day.atTime(hour, minute).atZone(zone).toInstant().toEpochMilli()
    }

    @Test
    fun twoTimesScheduleFireSnoozeAndOpen() {
        openReminders()
        tap("Get a notification at the times you choose")
        waitFor { alarms.scheduledAlarms.isNotEmpty() }
        assertEquals(nextAt(20, 0), alarms.scheduledAlarms.single().triggerAtTime)
        run.compose.waitUntil(5_000) { run.compose.onAllNodes(hasContentDescription("Add reminder") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }

        // A second time, 7:30 in the evening, labelled, with the coin clink.
        run.compose.onNodeWithContentDescription("Add reminder").performClick()
        run.compose.waitUntil(5_000) { shown("Hour") }
        run.compose.onNodeWithText("Hour").performTextReplacement("07")
        run.compose.onNodeWithText("Minute").performTextReplacement("30")
        run.compose.onNodeWithContentDescription("Label").performTextReplacement("Evening check")
        tap("Sound")
        // Its radio button picks a sound (AM and PM are radio buttons with text): coin clink is the third built-in one.
        run.compose.waitUntil(5_000) { shown("Coin clink") }
        run.compose.waitForIdle()
        val sounds = SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.RadioButton) and SemanticsMatcher.keyNotDefined(SemanticsProperties.Text)
        run.compose.onAllNodes(sounds)[2].performClick()
        run.compose.onNodeWithContentDescription("Close").performClick()
        run.compose.waitUntil(5_000) { !shown("Import sound") }
        tap("Save")
        waitFor { alarms.scheduledAlarms.singleOrNull()?.triggerAtTime == minOf(nextAt(19, 30), nextAt(20, 0)) }
        val slot = settings().slots.last()
        assertEquals(listOf(19, 30, "Evening check", "coin_clink"), listOf(slot.hour, slot.minute, slot.label, slot.soundId))

        // The alarm fires: the notification carries the slot's label, the text and the sound.
        val evening = nextAt(19, 30) < nextAt(20, 0)
        alarms.fireAlarm(alarms.scheduledAlarms.single())
        waitFor { shadowOf(notifications).allNotifications.isNotEmpty() }
        val posted = shadowOf(notifications).allNotifications.single()
        assertEquals(if (evening) "Evening check" else "Time to record", posted.extras.getString("android.title"))
        assertEquals("Take a moment to record today's spending.", posted.extras.getString("android.text"))
        assertEquals(
            "android.resource://${run.app.packageName}/raw/${if (evening) "coin_clink" else "coin_drop"}",
            notifications.getNotificationChannel(posted.channelId).sound.toString(),
        )

        // Later: the notification goes and an alarm is set ten minutes on.
        val before = System.currentTimeMillis()
        posted.actions[1].actionIntent.send()
        waitFor { shadowOf(notifications).allNotifications.isEmpty() }
        waitFor { alarms.scheduledAlarms.any { it.triggerAtTime in before + 595_000..before + 605_000 } }

        // A tap opens the app on a new entry.
        posted.contentIntent.send()
        val opened = shadowOf(run.app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, opened.component!!.className)
        run.scenario.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, opened) }
        run.compose.waitUntil(5_000) { shown("New transaction") }
    }

    @Test
    fun customSoundImportedRenamedAndDeleted() {
        val file = File(run.app.cacheDir, "chime.wav").apply { writeBytes(ByteArray(64) { it.toByte() }) }
        // A file URI: Robolectric cannot close a content provider's file descriptor on this JVM.
        val uri = Uri.fromFile(file)
        openReminders()
        tap("Coin drop")
        tap("Sound")
        tap("Import sound")
        run.compose.waitForIdle()
        run.scenario.onActivity { activity ->
            val shadow = shadowOf(activity)
            shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
        run.compose.waitUntil(10_000) { sounds().isNotEmpty() }
        val sound = sounds().single()
        // A file URI has no display name to read.
        assertEquals("Sound", sound.name)
        val stored = File(run.app.filesDir, "reminder_sounds/${sound.fileName}")
        assertTrue(file.readBytes().contentEquals(stored.readBytes()))

        // The sound is chosen for the reminder and listed under my sounds.
        run.compose.waitUntil(5_000) { shown("Sound") && !shown("Import sound") }
        tap("Sound")
        run.compose.waitUntil(10_000) { shown("MY SOUNDS") }
        run.compose.waitForIdle()
        run.compose.onNodeWithContentDescription("More options for Sound").performClick()
        // While the rename dialog (a text field) is open, frames are stepped by hand: left to the clock, Robolectric never sees it idle.
        fun frames(done: () -> Boolean) {
            val until = System.currentTimeMillis() + 5_000
            do {
                check(System.currentTimeMillis() < until)
                repeat(20) { run.compose.mainClock.advanceTimeByFrame(); ShadowLooper.idleMainLooper() }
                Thread.sleep(10)
            } while (!done())
        }
        run.compose.waitUntil(5_000) { shown("Rename") }
        run.compose.waitForIdle()
        run.compose.mainClock.autoAdvance = false
        run.compose.onNodeWithText("Rename").performClick()
        frames { shown("Sound name") }
        run.compose.onNode(hasSetTextAction() and hasText("Sound name")).performTextReplacement("Bell")
        run.compose.onAllNodes(hasText("Rename") and hasClickAction()).onLast().performClick()
        frames { sounds().single().name == "Bell" && !shown("Sound name") }
        run.compose.mainClock.autoAdvance = true
        run.compose.waitUntil(5_000) { settled("Bell") }
        run.compose.waitForIdle()
        run.compose.onNodeWithContentDescription("More options for Bell").performClick()
        // The menu's item, not the reminder's delete button below the sheet.
        run.compose.waitForIdle()
        run.compose.onAllNodesWithText("Delete").onLast().performClick()
        run.compose.waitUntil(5_000) { shown("Delete sound?") }
        run.compose.waitForIdle()
        run.compose.onAllNodes(hasText("Delete") and hasClickAction()).onLast().performClick()
        run.compose.waitUntil(5_000) { sounds().isEmpty() }
        assertTrue(!stored.exists())
    }

    @Test
    fun bootRearmsTheReminder() {
        runBlocking { run.app.reminderRepository.save(ReminderSettings(enabled = true)) }
        // A restart drops every alarm.
        alarms.scheduledAlarms.forEach { run.app.getSystemService(AlarmManager::class.java)!!.cancel(it.operation!!) }
        run.app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        waitFor { alarms.scheduledAlarms.isNotEmpty() }
        assertEquals(nextAt(20, 0), alarms.scheduledAlarms.single().triggerAtTime)
    }
}
