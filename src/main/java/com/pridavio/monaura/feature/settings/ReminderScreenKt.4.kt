package com.pridavio.monaura.feature.settings

import android.text.format.DateFormat
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import com.pridavio.monaura.core.designsystem.MonauraManagementAction
import com.pridavio.monaura.core.designsystem.MonauraManagementTopAppBar
import com.pridavio.monaura.core.domain.ReminderSnapshot
import java.util.Calendar

@Composable
private fun ReminderTime(
    text: String,
    modifier: Modifier = Modifier,
    editing: Boolean = false,
    compact: Boolean = false
) {
    // Compact wins over editing, so an editor in compact layout still uses the accessible size.
    val fontSize = if (compact) {
        ReminderLayout.accessibleTime
    } else if (editing) {
        ReminderLayout.editorTime
    } else {
        ReminderLayout.summaryTime
    }
    // Line height is 1.2 times the chosen size, so a 30.sp time gets a 36.sp line, whichever of
    // the three sizes applies.
    val lineHeight = fontSize * 1.2f
    // Tabular figures keep every digit the same width, so the time does not shift as digits
    // change; wrapping is off so it stays on one line.
    Text(
        text = text,
        modifier = modifier,
        textAlign = if (editing) TextAlign.Center else TextAlign.Start,
        softWrap = false,
        maxLines = 1,
        style = TextStyle(
            fontSize = fontSize,
            fontWeight = FontWeight.SemiBold,
            fontFeatureSettings = "tnum",
            lineHeight = lineHeight
        )
    )
}

@Composable
private fun ReminderHeader(
    title: String,
    backLabel: String,
    actionLabel: String,
    editing: Boolean,
    showAction: Boolean,
    enabled: Boolean,
    onBack: () -> Unit,
    onAction: () -> Unit
) {
    // While editing, the caller's label is used; otherwise the fixed settings back label.
    val _tmp = if (editing) backLabel else stringResource(R.string.settings_back)
    // A null action slot gives the bar no trailing action at all.
    val _tmp_0 = if (showAction) {
        val actions: @Composable RowScope.() -> Unit = {
            val _tmp_5 = if (editing) Icons.Rounded.Check else Icons.Rounded.Add
            MonauraManagementAction(_tmp_5, actionLabel, onAction, null, true, false, enabled)
        }
        actions
    } else {
        null
    }
    MonauraManagementTopAppBar(title, onBack, _tmp, null, editing, false, _tmp_0)
}

@Composable
private fun reminderSoundName(id: String, snapshot: ReminderSnapshot): String {
    // Built-in ids are matched first, so a custom sound sharing one of these ids shows the
    // built-in name.
    return when (id) {
        "system_default" ->
            stringResource(R.string.reminder_system_sound)

        "coin_clink" ->
            stringResource(R.string.reminder_coin_clink)

        "silent" ->
            stringResource(R.string.reminder_silent)

        "coin_drop" ->
            stringResource(R.string.reminder_coin_drop)

        "register" ->
            stringResource(R.string.reminder_register)

        // Custom sounds are looked up by id; unknown ids fall back to the system sound.
        else ->
            snapshot.sounds.firstOrNull { sound ->
                sound.id == id
            }?.name ?: stringResource(R.string.reminder_system_sound)
    }
}

@Composable
private fun timeText(hour: Int, minute: Int): String {
    val context = LocalContext.current
    // The format follows the device's 12/24-hour setting. Hour is 0–23, and the lenient Calendar
    // rolls out-of-range values over, e.g. minute 75 shows as the next hour plus 15.
    return DateFormat.getTimeFormat(context).format(
        Calendar.getInstance().also { calendar ->
            calendar.set(Calendar.HOUR_OF_DAY, hour)
            calendar.set(Calendar.MINUTE, minute)
        }.time
    )
}

private fun routeUiState(state: State<ReminderUiState>): ReminderUiState {
    return state.value
}

private fun setRouteText10(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setRouteInt16(state: MutableIntState, i: Int) {
    state.intValue = i
}

private fun setRouteInt19(state: MutableIntState, i: Int) {
    state.intValue = i
}

private fun setRouteText22(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setRouteText25(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setRouteText37(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setRouteText40(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setRouteText43(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setRouteText46(state: MutableState<String>, s: String) {
    state.value = s
}
