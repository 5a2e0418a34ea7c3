/*
 * Shows a daily receipt overlay: a view model supplies a snapshot of the day's totals, an optional
 * cash bitmap is captured first, and then the receipt bitmap is rendered off the main thread and
 * handed to the printer overlay with a spoken summary. When there is an amount to draw, rendering
 * waits for the cash capture. The retry token resets the capture and the render together. Money
 * text uses the locale's currency formatter and falls back to plain code-and-amount text.
 */
package com.pridavio.monaura.feature.main

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pridavio.monaura.core.designsystem.ReceiptPrinterOverlay
import com.pridavio.monaura.core.domain.CurrencyRepository
import com.pridavio.monaura.core.domain.CustomCurrencyRepository
import com.pridavio.monaura.core.domain.EntryCashEffect
import com.pridavio.monaura.core.domain.TransactionHistoryRepository
import com.pridavio.monaura.core.model.CurrencyCode
import com.pridavio.monaura.core.model.currencyFractionDigits
import com.pridavio.monaura.feature.transaction.EntryCashSnapshot
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.NumberFormat
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Currency
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun DailyReceiptRoute(
    historyRepository: TransactionHistoryRepository,
    currencyRepository: CurrencyRepository,
    customCurrencyRepository: CustomCurrencyRepository,
    cashEffect: EntryCashEffect,
    onClose: () -> Unit,
    modifier: Modifier = Modifier
) {
    val viewModel: DailyReceiptViewModel = viewModel(
        factory = DailyReceiptViewModel.factory(historyRepository, currencyRepository)
    )
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val configuration = LocalConfiguration.current
    var retryToken by remember { mutableStateOf(0) }
    val snapshot = state.snapshot
    // Expense is used only when it is positive. For example, expense 0 and income 50 gives 50,
    // while expense 0 and income 0 gives 0, so hasMoneyRain stays false and no cash capture runs.
    val moneyDraw = snapshot?.totalExpense?.takeIf { it.signum() > 0 } ?: snapshot?.totalIncome
    val hasMoneyRain = moneyDraw != null && moneyDraw.signum() > 0
    // Keyed on the render inputs plus retryToken, so any change or retry drops the old cash bitmap
    // to null and starts a fresh capture below.
    var cashResult by remember(snapshot, cashEffect, customCurrencyRepository, configuration.locales, retryToken) {
        mutableStateOf<Result<Bitmap>?>(null)
    }
    val renderResult by produceState<Result<Bitmap>?>(
        initialValue = null,
        snapshot,
        configuration.locales,
        retryToken,
        cashResult
    ) {
        // Cleared first so a stale bitmap is not kept while new inputs are processed; the overlay
        // reads null as loading.
        value = null
        // Stays null until the cash capture reports, so the receipt is never rendered without its
        // cash image when one is expected.
        if (snapshot == null || (hasMoneyRain && cashResult == null)) return@produceState
        // A failed capture becomes the render failure, so the overlay shows its error state
        // instead of a receipt.
        value = if (hasMoneyRain && cashResult?.isFailure == true) {
            Result.failure(requireNotNull(cashResult?.exceptionOrNull()))
        } else {
            withContext(Dispatchers.Default) {
                // Exceptions from rendering become a failed Result rather than escaping the
                // producer coroutine.
                runCatching { DailyReceiptRenderer.render(context, snapshot, cashResult?.getOrNull()) }
            }
        }
    }
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        // Composed only while waiting; once onResult sets cashResult, this branch leaves
        // composition.
        if (hasMoneyRain && cashResult == null) {
            EntryCashSnapshot(
                amount = requireNotNull(moneyDraw),
                currency = CurrencyCode.valueOf(requireNotNull(snapshot).baseCurrencyCode),
                effect = cashEffect,
                repository = customCurrencyRepository,
                onResult = { cashResult = it }
            )
        }
        val bitmap = renderResult?.getOrNull()
        // Loading also covers the gap between the snapshot arriving and its bitmap being ready.
        ReceiptPrinterOverlay(
            bitmap = bitmap,
            isLoading = state.isLoading || (state.snapshot != null && renderResult == null),
            isError = state.errorMessage != null || renderResult?.isFailure == true,
            receiptDescription = state.snapshot?.let { receiptDescription(context, it) } ?: "",
            shareFileName = "monaura_receipt_${state.snapshot?.issuedAt?.epochSecond ?: System.currentTimeMillis()}.png",
            onRetry = {
                retryToken += 1
                viewModel.refresh()
            },
            onClose = onClose
        )
    }
}

private fun receiptDescription(context: Context, snapshot: DailyReceiptSnapshot): String {
    // The first configured locale drives both the date and the money formats.
    val locale = context.resources.configuration.locales[0]
    return context.getString(
        R.string.receipt_accessibility_summary,
        DateTimeFormatter.ofLocalizedDate(FormatStyle.LONG).withLocale(locale).format(snapshot.date),
        snapshot.totalTransactionCount,
        receiptMoney(locale, snapshot.baseCurrencyCode, snapshot.totalIncome),
        receiptMoney(locale, snapshot.baseCurrencyCode, snapshot.totalExpense),
        receiptMoney(locale, snapshot.baseCurrencyCode, snapshot.netTotal)
    )
}

/**
 * Uses fraction digits from currencyFractionDigits. If the formatter setup throws, for example
 * because Currency.getInstance rejects the code, it returns the code and the amount rounded half
 * up to two places, so "XYZ" with 12.345 gives "XYZ 12.35".
 */
private fun receiptMoney(locale: Locale, currencyCode: String, amount: BigDecimal): String =
    runCatching {
        NumberFormat.getCurrencyInstance(locale).apply {
            val digits = currencyFractionDigits(currencyCode)
            currency = Currency.getInstance(currencyCode)
            minimumFractionDigits = digits
            maximumFractionDigits = digits
        }.format(amount)
    }.getOrElse { "$currencyCode ${amount.setScale(2, RoundingMode.HALF_UP)}" }
