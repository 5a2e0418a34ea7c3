/*
 * Keeps daily reminder settings and imported sounds in private preferences, copies imported audio
 * into app storage, keeps the next reminder alarm armed and posts the notification when that alarm
 * fires. Every suspend member runs under one mutex, so reading the preferences, rewriting them and
 * rescheduling happen as one step. save and deleteSound end with schedule, so the pending alarm
 * follows the stored settings. receive is the alarm's way back in: it either notifies or snoozes,
 * then schedules the following slot. Notification channels are created lazily, one per sound, and
 * preview plays a sound outside the lock through a single MediaPlayer.
 */
package com.pridavio.monaura

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.provider.OpenableColumns
import android.provider.Settings
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.FileProvider
import com.pridavio.monaura.core.database.MonauraDatabase
import com.pridavio.monaura.core.domain.ReminderPlan
import com.pridavio.monaura.core.domain.ReminderRepository
import com.pridavio.monaura.core.domain.ReminderSettings
import com.pridavio.monaura.core.domain.ReminderSnapshot
import com.pridavio.monaura.core.domain.ReminderSound
import java.io.File
import java.io.IOException
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Daily reminders on the device: settings and imported sounds in the "daily_reminders"
 * preferences, sound files in reminder_sounds/, one alarm for the next slot (plus one for a
 * snooze) and one notification channel per sound, since a channel's sound cannot change.
 */
class AndroidReminderRepository(context: Context, private val database: MonauraDatabase) : ReminderRepository {
    private val context = context.applicationContext
    private val preferences = this.context.getSharedPreferences("daily_reminders", Context.MODE_PRIVATE)
    private val folder = File(this.context.filesDir, "reminder_sounds")
    private val notifications = this.context.getSystemService(NotificationManager::class.java)!!
    private val alarms = this.context.getSystemService(AlarmManager::class.java)!!
    /**
     * Serializes every suspend member, so two read-modify-write passes over the preferences cannot
     * interleave. preview and stopPreview do not take it.
     */
    private val mutex = Mutex()
    /**
     * The only preview player. stopPreview releases it before each new preview and when playback
     * completes.
     */
    private var player: MediaPlayer? = null

    /**
     * A missing or undecodable "settings" value yields a default ReminderSettings instead of an
     * error.
     */
    private fun settings(): ReminderSettings =
        preferences.getString("settings", null)?.let { runCatching { ReminderPlan.decode(it) }.getOrNull() } ?: ReminderSettings()

    /**
     * A missing or undecodable "sounds" value yields an empty list, so callers never handle null.
     */
    private fun sounds(): List<ReminderSound> =
        preferences.getString("sounds", null)?.let { runCatching { ReminderPlan.decodeSounds(it) }.getOrNull() }.orEmpty()

    private fun writeSounds(sounds: List<ReminderSound>) {
        // commit writes synchronously and returns false on failure, which is turned into an
        // IOException for the caller.
        if (!preferences.edit().putString("sounds", ReminderPlan.encodeSounds(sounds)).commit()) throw IOException("Reminder sounds not saved")
    }

    override suspend fun load(): ReminderSnapshot = mutex.withLock { snapshot() }

    /**
     * The order matters. Settings are stored first, schedule then reads them back to arm the
     * alarm, and the snapshot reflects both steps.
     */
    override suspend fun save(settings: ReminderSettings): ReminderSnapshot = mutex.withLock {
        if (!preferences.edit().putString("settings", ReminderPlan.encode(settings)).commit()) throw IOException("Reminder settings not saved")
        schedule()
        snapshot()
    }

    /**
     * Stops any earlier preview first, so at most one player exists. "silent" has no URI and plays
     * nothing. prepare runs synchronously; if any step fails, the half-built player is released
     * and the error rethrown, which leaves player null.
     */
    override fun preview(soundId: String) {
        stopPreview()
        val uri = soundUri(soundId) ?: return
        player = MediaPlayer().apply {
            try {
                setAudioAttributes(attributes)
                setDataSource(context, uri)
                setOnCompletionListener { stopPreview() }
                prepare()
                start()
            } catch (error: Exception) {
                release()
                throw error
            }
        }
    }

    override fun stopPreview() {
        player?.release()
        player = null
    }

    override suspend fun importSound(uri: String): ReminderSound = mutex.withLock {
        val source = Uri.parse(uri)
        // The display name loses its extension: "chime.mp3" gives "chime". A name of ".mp3" leaves
        // a blank string and becomes "Sound", as does a provider that returns no row.
        val name = context.contentResolver.query(source, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
            if (it.moveToFirst()) it.getString(0) else null
        }?.substringBeforeLast('.')?.takeIf { it.isNotBlank() } ?: "Sound"
        // A random id names both the sound entry and its file, so two imports with the same
        // display name never collide.
        val id = UUID.randomUUID().toString()
        val file = File(folder.apply { mkdirs() }, id)
        val input = context.contentResolver.openInputStream(source) ?: throw IOException("Sound not readable")
        try {
            input.use { stream -> file.outputStream().use { stream.copyTo(it) } }
            val sound = ReminderSound(id, name, file.name)
            writeSounds(sounds() + sound)
            sound
        } catch (error: Exception) {
            // Removes the partly copied file when the copy or the sounds write fails, so no file
            // is left without an entry.
            file.delete()
            throw error
        }
    }

    override suspend fun renameSound(id: String, name: String) = mutex.withLock {
        // A blank or whitespace-only name keeps the old one. An unknown id leaves every entry
        // unchanged, but the list is still rewritten.
        writeSounds(sounds().map { if (it.id == id) it.copy(name = name.trim().ifEmpty { it.name }) else it })
    }

    override suspend fun deleteSound(id: String) = mutex.withLock {
        // An unknown id returns without touching settings, files or alarms.
        val sound = sounds().firstOrNull { it.id == id } ?: return@withLock
        // Slots that used the sound fall back to the built-in default.
        val settings = settings()
        val kept = settings.copy(slots = settings.slots.map { if (it.soundId == id) it.copy(soundId = "system_default") else it })
        // Settings are rewritten before the sound leaves the list, so no slot keeps pointing at a
        // removed sound.
        preferences.edit().putString("settings", ReminderPlan.encode(kept)).commit()
        writeSounds(sounds().filterNot { it.id == id })
        // The channel id is derived from the sound id, so that channel goes with the sound.
        notifications.deleteNotificationChannel(channelId(id))
        File(folder, sound.fileName).delete()
        schedule()
    }

    /** Handles a fired or snoozed reminder alarm. */
    suspend fun receive(intent: Intent) = mutex.withLock {
        // Looks up the slot by the id the alarm carried. A slot deleted since the alarm was set
        // yields null.
        val slot = settings().slots.firstOrNull { it.id == intent.getStringExtra(EXTRA_SLOT) }
        when (intent.action) {
            // Posts only while the slot still exists and both the global switch and the slot are
            // on. Otherwise the alarm is consumed silently.
            ACTION_FIRE -> if (slot != null && settings().enabled && slot.enabled) notify(slot.id, slot.label, slot.soundId)
            ACTION_SNOOZE -> {
                notifications.cancel(NOTIFICATION_ID)
                // SNOOZE_REQUEST keeps this alarm apart from the fire alarm under FIRE_REQUEST.
                // Because alarmIntent builds it, it arrives as ACTION_FIRE ten minutes later (10 ×
                // 60,000 = 600,000 ms).
                if (slot != null) setAlarm(Instant.now().plusMillis(SNOOZE_MILLIS), slot.id, SNOOZE_REQUEST)
            }
        }
        // Runs for every action, unknown ones included, so the next slot is armed again after any
        // alarm.
        schedule()
    }

    suspend fun reschedule() = mutex.withLock { schedule() }

    private suspend fun snapshot(): ReminderSnapshot {
        val settings = settings()
        val sounds = sounds()
        // True when reminders are on and some enabled slot's channel exists with IMPORTANCE_NONE,
        // which means that channel has been switched off. A channel not created yet reads as null
        // and does not count.
        val blocked = settings.enabled && settings.slots.filter { it.enabled }.any { slot ->
            notifications.getNotificationChannel(channelId(slot.soundId))?.importance == NotificationManager.IMPORTANCE_NONE
        }
        return ReminderSnapshot(
            settings = settings,
            sounds = sounds,
            notificationsAllowed = NotificationManagerCompat.from(context).areNotificationsEnabled(),
            exactAlarmsAllowed = Build.VERSION.SDK_INT < 31 || alarms.canScheduleExactAlarms(),
            recordedToday = recordedToday(),
            blockedSoundChannels = blocked,
        )
    }

    private suspend fun recordedToday(): Boolean {
        val zone = ZoneId.systemDefault()
        // Midnight of today in the device zone, in epoch milliseconds.
        val start = LocalDate.now(zone).atStartOfDay(zone).toInstant().toEpochMilli()
        // Reads only the newest transaction. Today counts as recorded when that timestamp is at or
        // after midnight; an empty ledger gives false.
        return database.ledgerDao().recentTransactions(limit = 1).firstOrNull()?.let { it.timestampEpochMillis >= start } == true
    }

    private suspend fun schedule() {
        // Takes the earliest upcoming pair of slot and instant. ReminderPlan receives
        // recordedToday and decides how it shapes the list.
        val next = ReminderPlan.upcoming(settings(), Instant.now(), ZoneId.systemDefault(), recordedToday()).firstOrNull()
        if (next == null) {
            // PendingIntent matching ignores extras, so a null slot id still finds and cancels the
            // fire alarm set earlier under FIRE_REQUEST.
            alarms.cancel(alarmIntent(null, FIRE_REQUEST))
            return
        }
        setAlarm(next.second, next.first.id, FIRE_REQUEST)
    }

    private fun setAlarm(at: Instant, slotId: String, request: Int) {
        val operation = alarmIntent(slotId, request)
        // Exact where the app may, otherwise an inexact alarm near the time.
        if (Build.VERSION.SDK_INT < 31 || alarms.canScheduleExactAlarms()) {
            alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at.toEpochMilli(), operation)
        } else {
            alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at.toEpochMilli(), operation)
        }
    }

    /**
     * Every alarm carries ACTION_FIRE, and only the request code tells the fire alarm from the
     * snooze alarm. FLAG_UPDATE_CURRENT swaps in the new slot id when a matching PendingIntent
     * already exists.
     */
    private fun alarmIntent(slotId: String?, request: Int): PendingIntent = PendingIntent.getBroadcast(
        context,
        request,
        Intent(context, ReminderReceiver::class.java).setAction(ACTION_FIRE).putExtra(EXTRA_SLOT, slotId),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )

    private fun notify(slotId: String, label: String, soundId: String) {
        val channel = channelId(soundId)
        // A channel is created once per id. An existing channel is reused as it stands, whatever
        // name and sound it already holds.
        if (notifications.getNotificationChannel(channel) == null) {
            notifications.createNotificationChannel(
                NotificationChannel(channel, context.getString(R.string.reminder_channel_name), NotificationManager.IMPORTANCE_HIGH).apply {
                    description = context.getString(R.string.reminder_channel_detail)
                    setSound(soundUri(soundId), attributes)
                },
            )
        }
        // A tap on the notification and its first action both open the activity with ACTION_OPEN.
        val open = PendingIntent.getActivity(
            context,
            0,
            Intent(context, MainActivity::class.java).setAction(ACTION_OPEN).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val snooze = PendingIntent.getBroadcast(
            context,
            SNOOZE_REQUEST,
            Intent(context, ReminderReceiver::class.java).setAction(ACTION_SNOOZE).putExtra(EXTRA_SLOT, slotId),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // With a fixed NOTIFICATION_ID, a new reminder replaces the previous one, and snooze
        // cancels it by that same id.
        val notification = NotificationCompat.Builder(context, channel)
            .setSmallIcon(R.drawable.ic_reminder_notification)
            .setContentTitle(label.ifBlank { context.getString(R.string.reminder_notification_title) })
            .setContentText(context.getString(R.string.reminder_notification_body))
            .setContentIntent(open)
            .setAutoCancel(true)
            .addAction(0, context.getString(R.string.reminder_notification_add), open)
            .addAction(0, context.getString(R.string.reminder_notification_later), snooze)
            .build()
        // A failure to post is dropped, so receive still goes on to schedule the next alarm.
        runCatching { NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, notification) }
    }

    /**
     * "silent" gives no sound, and three names map to bundled raw resources. Any other id is
     * looked up among the imported sounds; an id that is not found, "system_default" included,
     * falls back to the system notification sound.
     */
    private fun soundUri(soundId: String): Uri? = when (soundId) {
        "silent" -> null
        "coin_drop", "coin_clink", "register" ->
            Uri.parse("${ContentResolver.SCHEME_ANDROID_RESOURCE}://${context.packageName}/raw/$soundId")
        else -> sounds().firstOrNull { it.id == soundId }?.let { sound ->
            FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", File(folder, sound.fileName)).also {
                // The system plays channel sounds, so it needs read access to the file.
                context.grantUriPermission("com.android.systemui", it, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
        } ?: Settings.System.DEFAULT_NOTIFICATION_URI
    }

    /**
     * "coin_drop" becomes "reminder_coin_drop", so each sound id gets its own channel.
     */
    private fun channelId(soundId: String) = "reminder_$soundId"

    private companion object {
        const val ACTION_FIRE = "com.pridavio.monaura.REMINDER_FIRE"
        const val ACTION_SNOOZE = "com.pridavio.monaura.REMINDER_SNOOZE"
        const val ACTION_OPEN = "com.pridavio.monaura.REMINDER_OPEN"
        const val EXTRA_SLOT = "slot"
        const val FIRE_REQUEST = 0
        const val SNOOZE_REQUEST = 1
        const val NOTIFICATION_ID = 3101
        const val SNOOZE_MILLIS = 10 * 60_000L
        val attributes: AudioAttributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
    }
}
