package com.pridavio.monaura.core.designsystem.fields

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DatePickerState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pridavio.monaura.core.designsystem.MonauraRadii
import com.pridavio.monaura.core.designsystem.R
import java.time.ZoneId
import java.time.ZonedDateTime

// Body of the date-time picker sheet: its title, the scrolling container, and the
// quick-date choices laid out in a column or a row depending on font scale.
@Composable
private fun ColumnScope.dateTimePickerSheetBody(
    onDismiss: () -> Unit,
    dateState: DatePickerState,
    hour: Long,
    minute: MutableState<Any?>,
    initial: ZonedDateTime,
    timeState: MutableState<Any?>,
    onConfirm: (Any?) -> Unit,
    zone: ZoneId,
    today: MutableIntState,
) {
    val title = androidx.compose.ui.res.stringResource(R.string.field_date_time)
    // Keyed on every input the confirm action reads, so the title gets the same lambda across
    // recompositions until one of them changes. today is not a key because confirm does not use
    // it.
    val confirm =
        remember(dateState, hour, minute, initial, timeState, onConfirm, zone, onDismiss) {
            { dateTimePickerSheetConfirm(dateState, hour, initial, onConfirm, zone, onDismiss, minute, timeState) }
        }
    FieldSheetTitle(title, onDismiss, confirm)
    // Height is capped at 70% of what is available, and anything taller scrolls inside it.
    Column(
        modifier = Modifier.fillMaxWidth().fillMaxHeight(0.7f).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Surface(
            modifier =
                Modifier.fillMaxWidth()
                    .padding(horizontal = 12.dp)
                    .padding(top = 10.dp),
            shape = RoundedCornerShape(MonauraRadii.finance),
            color = MaterialTheme.colorScheme.surface,
            border = androidx.compose.foundation.BorderStroke(0.8.dp, MaterialTheme.colorScheme.onSurface.copy(alpha = 0.08f)),
        ) { dateTimePickerSheetContent(dateState, minute, timeState, today) }
        // The position in this list is the index i passed to each quick-date choice. Reordering it
        // changes which index each label gets.
        val steps = listOf(R.string.field_date_today, R.string.field_date_yesterday, R.string.field_date_monday)
        val fontScale = androidx.compose.ui.platform.LocalDensity.current.fontScale
        // At 1.5× font scale or larger the quick-date choices stack full-width in a column. Below
        // that they share one row.
        if (fontScale >= 1.5f) {
            Column(
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 14.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                for (i in steps.indices) dateTimePickerSheetQuickDate(zone, dateState, initial, today, minute, timeState, steps, i, Modifier.fillMaxWidth())
            }
        } else {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 14.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Each of the three choices gets weight 1f, so each takes a third of the row width
                // after the two 10dp gaps.
                for (i in steps.indices) dateTimePickerSheetQuickDate(zone, dateState, initial, today, minute, timeState, steps, i, Modifier.weight(1f))
            }
        }
    }
}
