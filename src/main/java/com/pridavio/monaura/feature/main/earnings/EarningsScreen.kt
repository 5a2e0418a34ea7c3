/*
 * Runs a full-screen earnings timer on a limestone ground. Settings come from an EarningsStore;
 * the setup form shows while none are saved or while they are being edited, and the timer shows
 * otherwise. The top composable holds shared states for the clock, power-save mode and thermal
 * status. These are fed by a power-save broadcast receiver, a lifecycle observer that fires on
 * resume and, from Android 10, a thermal listener, all registered in one DisposableEffect that
 * also switches the bar appearance and hands everything to EarningsDisposeEffect. The timer ticks
 * the clock each second, derives a snapshot and an effect level through EarningsPlan, keeps the
 * screen on and feeds money pieces to EarningsSceneHost.
 */
package com.pridavio.monaura.feature.main.earnings

import android.app.Activity
import android.content.IntentFilter
import android.os.Build
import android.os.PowerManager
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.pridavio.monaura.core.designsystem.rememberMonauraReducedMotion
import com.pridavio.monaura.core.domain.CustomCurrencyRepository
import com.pridavio.monaura.core.model.CurrencyCode
import com.pridavio.monaura.feature.main.R
import com.pridavio.monaura.feature.main.formatMoney
import java.math.BigDecimal
import java.time.DayOfWeek
import java.time.ZonedDateTime
import java.time.format.TextStyle
import java.util.Currency
import java.util.Locale
import kotlinx.coroutines.delay

/** Text colour on the limestone ground of the earnings scene. */
internal val Ink = Color(0xFF1F1B16)

/**
 * Fills the whole screen, behind the system bars too, because the background is applied before the
 * safe-drawing padding.
 */
private val Limestone = Color(0xFFE9E4DA)

/**
 * The earnings timer (EARNINGS layer): set a monthly income and working hours once, then watch
 * today's earnings grow as money drops into the scene.
 */
@Composable
fun EarningsScreen(
    customCurrencyRepository: CustomCurrencyRepository?,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // One store per context. It is read only once, below, and after that each save is copied into
    // settings by hand.
    val store = remember(context) { EarningsStore(context) }
    // Null when nothing is stored yet, which makes editing start as true so the setup opens at
    // once.
    var settings by remember { mutableStateOf(store.load()) }
    var editing by remember { mutableStateOf(settings == null) }
    val view = LocalView.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // The !! throws if the system returns no PowerManager.
    val power = remember(context) { context.getSystemService(PowerManager::class.java)!! }
    val powerSave = remember { mutableStateOf(power.isPowerSaveMode) }
    // Shared clock state. It is handed to the receiver together with a clock supplier and is
    // rewritten every second by the timer.
    val now = remember { mutableStateOf(ZonedDateTime.now()) }
    // Below Android 10 the status stays 0 for good, as neither the read nor the listener exists
    // there.
    val thermal = remember { mutableIntStateOf(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) power.currentThermalStatus else 0) }
    // Keyed on context and lifecycle owner: if either changes, the effect runs its dispose result
    // and then registers everything again.
    DisposableEffect(context, lifecycleOwner) {
        val receiver = EarningsPowerReceiver(power, { ZonedDateTime.now() }, powerSave, now)
        // Back in front, power-save mode and the clock are read again.
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_RESUME) receiver.onReceive(context, null) }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Power-save changes arrive as this broadcast. The same receiver object is the one the
        // resume observer calls with a null intent.
        context.registerReceiver(receiver, IntentFilter(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED))
        val listener = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Kept in listener so the teardown can reach it; it is null before Android 10.
            PowerManager.OnThermalStatusChangedListener { thermal.intValue = it }.also { power.addThermalStatusListener(it) }
        } else null
        // The limestone ground takes dark bar icons while the screen shows.
        val bars = if (isActivity(context)) WindowCompat.getInsetsController((context as Activity).window, view) else null
        // The previous appearances are read before being overwritten, so the teardown receives
        // them. All of them stay null when the context is not an Activity.
        val statusLight = bars?.isAppearanceLightStatusBars
        val navLight = bars?.isAppearanceLightNavigationBars
        bars?.isAppearanceLightStatusBars = true
        bars?.isAppearanceLightNavigationBars = true
        // As the block's last expression this supplies the DisposableEffectResult, so whatever it
        // returns is what runs on disposal.
        EarningsDisposeEffect(lifecycleOwner, observer, context, receiver, listener, power, statusLight, bars, navLight)
    }
    Column(
        modifier
            .fillMaxSize()
            .background(Limestone)
            .safeDrawingPadding()
            .padding(horizontal = 20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onClose, content = ComposableSingletonsEarningsScreen.closeIcon)
            Text(stringResource(R.string.earnings_title), Modifier.weight(1f), color = Ink, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            // The settings button is hidden while the setup is already showing.
            if (!editing) {
                IconButton(onClick = { editing = true }) { Icon(Icons.Rounded.Settings, stringResource(R.string.earnings_settings), tint = Ink) }
            }
        }
        // Copied to a local so the null check smart-casts. When editing, these saved settings
        // prefill the form.
        val current = settings
        if (editing || current == null) {
            // A failed save throws here and the setup shows the save error.
            EarningsSetup(current) { saved ->
                store.save(saved)
                // Set only after store.save returns, so a throwing save leaves the old settings in
                // place and the form open.
                settings = saved
                editing = false
            }
        } else {
            // Gets the clock state itself rather than its value, because the timer both reads and
            // rewrites it.
            EarningsTimer(current, customCurrencyRepository, now, powerSave.value, thermal.intValue)
        }
    }
}

/**
 * The ColumnScope receiver lets the scene box take the leftover height through weight(1f).
 */
@Composable
private fun ColumnScope.EarningsTimer(
    settings: EarningsSettings,
    artwork: CustomCurrencyRepository?,
    now: MutableState<ZonedDateTime>,
    power: Boolean,
    thermal: Int,
) {
    val reduce = rememberMonauraReducedMotion()
    // Rebuilt on every tick because now.value is a key; a settings change rebuilds it too.
    val snapshot = remember(settings, now.value) { EarningsPlan.snapshot(settings, now.value) }
    var failed by remember { mutableStateOf(false) }
    var loading by remember { mutableStateOf(false) }
    // Effect level: 0 shows no notice, while 1 and 2 select the notices chosen below.
    var mode by remember { mutableIntStateOf(0) }
    // Recomputed every second; the scene is fed whole pieces only, so it changes far less often.
    LaunchedEffect(settings) {
        // Keyed on settings, so saving new settings restarts the loop. It stops whenever the timer
        // leaves composition, for example when the setup opens.
        while (true) {
            now.value = ZonedDateTime.now()
            delay(1_000)
        }
    }
    // The previous mode is passed on, so thermal level 2 does not flip the effects back and forth.
    LaunchedEffect(thermal, power, reduce) { mode = EarningsPlan.mode(thermal, power, reduce, mode) }
    val view = LocalView.current
    DisposableEffect(view) {
        // The old flag is saved so the teardown can put it back.
        val previous = view.keepScreenOn
        view.keepScreenOn = true
        // As the last expression, its result is the effect's dispose step.
        KeepScreenOnDisposeEffect(view, previous)
    }
    // minor is scaled down by the currency's digit count: 12345 with 2 digits becomes 123.45, and
    // with 0 digits stays 12345.
    val amount = BigDecimal.valueOf(snapshot.minor, EarningsPlan.digits(settings.currency))
    Text(stringResource(R.string.earnings_amount), color = Ink.copy(alpha = 0.6f), fontSize = 12.sp)
    // Hidden settings mask the number with dots, and they also empty the pieces list below.
    Text(
        if (settings.hidden) "••••" else formatMoney(amount, settings.currency.name),
        color = Ink,
        fontSize = 36.sp,
        fontWeight = FontWeight.Bold,
    )
    Text(
        stringResource(
            when (snapshot.phase) {
                EarningsPhase.WAITING -> R.string.earnings_waiting
                EarningsPhase.WORKING -> R.string.earnings_working
                EarningsPhase.FINISHED -> R.string.earnings_finished
                EarningsPhase.REST -> R.string.earnings_rest
            },
        ),
        color = Ink,
    )
    // Checked in order, so the first matching case wins. In mode 1 with thermal at SEVERE and
    // power-save on, the heat notice shows rather than the power one. In mode 2 at CRITICAL, the
    // critical notice shows.
    val notice = when {
        mode == 2 && thermal >= PowerManager.THERMAL_STATUS_CRITICAL -> R.string.earnings_critical
        mode == 2 -> R.string.earnings_reduce
        mode == 1 && thermal >= PowerManager.THERMAL_STATUS_SEVERE -> R.string.earnings_heat
        mode == 1 && power -> R.string.earnings_power
        mode == 1 -> R.string.earnings_cooling
        else -> null
    }
    notice?.let { Text(stringResource(it), color = Ink.copy(alpha = 0.6f), fontSize = 12.sp) }
    // Recomputed only when the whole minor amount or the settings change, not on every tick that
    // leaves the amount the same.
    val pieces = remember(snapshot.minor, settings) {
        if (settings.hidden) emptyList() else EarningsPlan.money(snapshot.minor, settings.currency, settings.coins).pieces
    }
    Box(Modifier.fillMaxWidth().weight(1f)) {
        // Once a failure is reported, the error text replaces the scene for as long as this timer
        // stays composed; nothing here resets failed.
        if (failed) {
            Text(stringResource(R.string.earnings_render_error), Modifier.align(Alignment.Center), color = Ink)
        } else {
            EarningsSceneHost(
                artwork = artwork,
                pieces = pieces,
                mode = mode,
                sound = settings.sound,
                beforePrepare = {},
                onLoading = { loading = true },
                onReady = { loading = false },
                onFailure = { failed = true },
            )
            // Overlays the scene from onLoading until onReady.
            if (loading) Text(stringResource(R.string.earnings_loading), Modifier.align(Alignment.Center), color = Ink)
        }
    }
    Text(stringResource(R.string.earnings_footer), color = Ink.copy(alpha = 0.6f), fontSize = 11.sp)
}

/**
 * The form's states are seeded from current only on first composition, because remember has no
 * keys and ignores later changes to current.
 */
@Composable
private fun EarningsSetup(current: EarningsSettings?, onSave: (EarningsSettings) -> Unit) {
    // Currency cannot be edited in this form. It comes from the saved settings, else from the
    // default locale, else USD when Currency.getInstance or CurrencyCode.valueOf throws.
    val currency = current?.currency ?: runCatching {
        CurrencyCode.valueOf(Currency.getInstance(Locale.getDefault()).currencyCode)
    }.getOrDefault(CurrencyCode.USD)
    var monthly by remember { mutableStateOf(current?.monthly?.toPlainString().orEmpty()) }
    // New forms default to days 1 to 5, Monday to Friday in DayOfWeek numbering, from 9:00 to
    // 18:00, which is 540 and 1080 minutes.
    var weekdays by remember { mutableStateOf(current?.weekdays ?: setOf(1, 2, 3, 4, 5)) }
    var start by remember { mutableStateOf(clock(current?.start ?: (9 * 60))) }
    var end by remember { mutableStateOf(clock(current?.end ?: (18 * 60))) }
    var sound by remember { mutableStateOf(current?.sound ?: true) }
    var hidden by remember { mutableStateOf(current?.hidden ?: false) }
    var coins by remember { mutableStateOf(current?.coins ?: true) }
    var error by remember { mutableStateOf<Int?>(null) }
    Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(stringResource(R.string.earnings_setup_body), color = Ink)
        OutlinedTextField(
            value = monthly,
            onValueChange = { monthly = it },
            label = { Text(stringResource(R.string.earnings_monthly)) },
            placeholder = { Text(stringResource(R.string.earnings_monthly_hint)) },
            singleLine = true,
        )
        Text(stringResource(R.string.earnings_weekdays), color = Ink)
        // Tapping a chip adds or removes that day, numbered from 1 for Monday to 7 for Sunday.
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            (1..7).forEach { day ->
                FilterChip(
                    selected = day in weekdays,
                    onClick = { weekdays = if (day in weekdays) weekdays - day else weekdays + day },
                    label = { Text(DayOfWeek.of(day).getDisplayName(TextStyle.NARROW, Locale.getDefault())) },
                )
            }
        }
        OutlinedTextField(start, { start = it }, label = { Text(stringResource(R.string.earnings_start_time)) }, singleLine = true)
        OutlinedTextField(end, { end = it }, label = { Text(stringResource(R.string.earnings_end_time)) }, singleLine = true)
        Text(stringResource(R.string.earnings_time_hint), color = Ink.copy(alpha = 0.6f), fontSize = 12.sp)
        EarningsSwitch(if (sound) R.string.earnings_sound_on else R.string.earnings_sound_off, sound) { sound = it }
        EarningsSwitch(R.string.earnings_hide, hidden) { hidden = it }
        EarningsSwitch(if (coins) R.string.earnings_coins_on else R.string.earnings_coins_off, coins) { coins = it }
        Button(
            onClick = {
                val amount = EarningsPlan.parse(monthly, currency)
                val startMinute = minutes(start)
                val endMinute = minutes(end)
                error = when {
                    // The amount is checked first. Equal or reversed times, such as 18:00 to 9:00,
                    // or no selected weekday give the time error.
                    amount == null -> R.string.earnings_invalid_amount
                    startMinute == null || endMinute == null || endMinute <= startMinute || weekdays.isEmpty() -> R.string.earnings_invalid_time
                    else -> null
                }
                if (error == null) {
                    // The !! hold because error is null only when the amount and both times
                    // parsed. An exception thrown by onSave becomes the save error dialog.
                    runCatching {
                        onSave(EarningsSettings(amount!!, currency, weekdays, startMinute!!, endMinute!!, sound, hidden, coins))
                    }.onFailure { error = R.string.earnings_save_error }
                }
            },
            modifier = Modifier.fillMaxWidth(),
        ) { Text(stringResource(R.string.earnings_start)) }
    }
    // Dismissing the dialog or tapping OK only clears the error; the fields keep what was typed.
    error?.let { message ->
        AlertDialog(
            onDismissRequest = { error = null },
            text = { Text(stringResource(message)) },
            confirmButton = { TextButton(onClick = { error = null }, content = ComposableSingletonsEarningsScreen.errorOkLabel) },
        )
    }
}

@Composable
private fun EarningsSwitch(label: Int, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(stringResource(label), Modifier.weight(1f), color = Ink)
        Switch(checked, onChange)
    }
}

/**
 * Formats minutes after midnight as H:mm without a leading zero, so 540 becomes "9:00" and 1085
 * becomes "18:05".
 */
private fun clock(minute: Int) = "%d:%02d".format(minute / 60, minute % 60)

// Reads "H:mm" as minutes after midnight, or null when it is no valid time of day.
private fun minutes(text: String): Int? {
    // Splits on every colon, so "9:00:00" yields three parts and is rejected below, and "9:" fails
    // because its empty second part does not parse.
    val parts = text.trim().split(':')
    val hour = parts.getOrNull(0)?.toIntOrNull() ?: return null
    val minute = parts.getOrNull(1)?.toIntOrNull() ?: return null
    // Each part must parse as a number but need not have two digits. "09:30" and "9:30" give 570
    // and "9:5" gives 545, while "24:00" and "9:60" give null.
    return if (hour in 0..23 && minute in 0..59 && parts.size == 2) hour * 60 + minute else null
}
