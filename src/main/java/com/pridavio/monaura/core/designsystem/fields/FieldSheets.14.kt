package com.pridavio.monaura.core.designsystem.fields

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetState
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.pridavio.monaura.core.designsystem.FinanceAmbientStyle
import com.pridavio.monaura.core.designsystem.financeAmbientCanvas
import com.pridavio.monaura.core.domain.TransactionAccountOption
import com.pridavio.monaura.core.domain.TransactionTagOption
import com.pridavio.monaura.core.model.currencyFractionDigits
import java.text.NumberFormat
import java.util.Currency

/**
 * A blank query returns every tag; otherwise the trimmed query is matched as a case-insensitive
 * substring.
 */
fun filterTransactionTags(
    tags: List<TransactionTagOption>,
    query: String,
): List<TransactionTagOption> =
    tags.filter { option ->
        query.isBlank() || option.name.contains(query.trim(), ignoreCase = true)
    }

fun exactTransactionTag(
    tags: List<TransactionTagOption>,
    query: String,
): TransactionTagOption? {
    // Unlike the filter above, this match is exact and case-sensitive after trimming, and a blank
    // query returns null rather than matching a tag with an empty name.
    val normalized = query.trim().ifEmpty { return null }
    return tags.firstOrNull { option -> option.name == normalized }
}

@Composable
fun FieldSheet(
    onDismissRequest: () -> Unit,
    sheetState: SheetState = rememberModalBottomSheetState(),
    content: @Composable ColumnScope.() -> Unit,
) {
    ModalBottomSheet(
        onDismissRequest = onDismissRequest,
        sheetState = sheetState,
        containerColor = Color.Transparent,
        dragHandle = null,
    ) {
        // The drag handle is drawn inside the ambient canvas instead of by the sheet itself.
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .financeAmbientCanvas(style = FinanceAmbientStyle.ENTRY_SHEET),
        ) {
            BottomSheetDefaults.DragHandle(modifier = Modifier.align(Alignment.CenterHorizontally))
            content()
        }
    }
}

// Falls back to a neutral grey when the value is not a parseable colour string.
private fun categoryColor(value: String): Color =
    runCatching {
        Color(android.graphics.Color.parseColor(value))
    }.getOrDefault(Color(0xFFA8A8B0))

fun formatFieldAccountBalance(account: TransactionAccountOption): String =
    runCatching {
        val fractionDigits = currencyFractionDigits(account.currency.name)
        val formatter =
            NumberFormat.getCurrencyInstance().apply {
                currency = Currency.getInstance(account.currency.name)
                // Minimum and maximum are equal, so a two-digit currency always shows two
                // decimals, even for whole amounts.
                minimumFractionDigits = fractionDigits
                maximumFractionDigits = fractionDigits
            }
        formatter.format(account.balance.toBigDecimal())
    }.getOrDefault("${account.currency.name} ${account.balance.canonical}")

fun canFinishTagDraft(isCreating: Boolean): Boolean = !isCreating
