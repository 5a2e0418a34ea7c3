/*
 * Wraps a date-time confirm step as a plain () -> Unit. The picker state, the initial date, the
 * local date-time, the zone, the hour and minute states and both callbacks are captured at
 * construction. Each invoke forwards them by name to dateTimePickerSheetConfirm. Because the
 * states are held rather than copied, the call reads their values at invoke time.
 */
package com.pridavio.monaura.core.designsystem.fields

import androidx.compose.material3.DatePickerState
import androidx.compose.runtime.MutableState

import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime

private class DateTimePickerConfirmAction(
    private val pickerState: DatePickerState,
    private val initialDate: Long,
    private val local: ZonedDateTime,
    private val onSelected: (Instant) -> Unit,
    private val zone: ZoneId,
    private val onDismiss: () -> Unit,
    private val hourState: MutableState<Int>,
    private val minuteState: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        dateTimePickerSheetConfirm(
            pickerState = pickerState,
            initialDate = initialDate,
            local = local,
            onSelected = onSelected,
            zone = zone,
            onDismiss = onDismiss,
            hourState = hourState,
            minuteState = minuteState,
        )
    }
}
