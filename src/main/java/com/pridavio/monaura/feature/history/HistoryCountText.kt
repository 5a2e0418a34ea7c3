/*
 * Chooses a localized count phrase, using the singular string only when the count is one,
 * otherwise the day or transaction plural.
 */
package com.pridavio.monaura.feature.history

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

@Composable
fun historyTransactionCount(count: Number, day: Boolean = false): String =
    when {
        // toLong truncates, so 1.7 also selects the singular form.
        count.toLong() == 1L -> stringResource(R.string.history_transaction_count_one, count)
        day -> stringResource(R.string.history_day_count, count)
        else -> stringResource(R.string.history_transaction_count, count)
    }
