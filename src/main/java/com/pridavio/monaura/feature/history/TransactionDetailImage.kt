/*
 * Stateless helpers for transaction detail screens and snapshot images. They format amounts and
 * movements in the locale's currency style, with a plain text fallback, and format times in the
 * device zone using its 12/24-hour setting. They also map kind and status to labels, colours and
 * icons, translate category names and decode attachments downsampled for the snapshot. Kind
 * mappings pair income with balance increase and expense with balance decrease.
 */
package com.pridavio.monaura.feature.history

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.text.format.DateFormat
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.SwapHoriz
import androidx.compose.material.icons.rounded.TrendingDown
import androidx.compose.material.icons.rounded.TrendingUp
import androidx.compose.ui.graphics.vector.ImageVector
import com.pridavio.monaura.core.designsystem.accountSymbolVector

import com.pridavio.monaura.core.designsystem.financeDateTimeFormatter
import com.pridavio.monaura.core.domain.SystemDefaultTranslations
import com.pridavio.monaura.core.domain.TransactionAccountMovement
import com.pridavio.monaura.core.domain.TransactionHistoryItem
import com.pridavio.monaura.core.model.currencyFractionDigits
import com.pridavio.monaura.core.model.TransactionKind
import com.pridavio.monaura.core.model.TransactionStatus

import java.io.File
import java.text.NumberFormat
import java.time.ZoneId
import java.util.Currency

private val DELETE_ONLY_KINDS = setOf(TransactionKind.TRANSFER, TransactionKind.BALANCE_INCREASE, TransactionKind.BALANCE_DECREASE)

/**
 * Formats the absolute amount, then adds a sign by kind, e.g. an expense of -12.5 USD in a US
 * locale gives "−$12.50".
 */
internal fun formatAmount(item: TransactionHistoryItem): String {
    val amountText = runCatching {
        NumberFormat.getCurrencyInstance().apply {
            val fractionDigits = currencyFractionDigits(item.currencyCode)
            // The currency is set before the digit limits because setting a currency on a currency
            // format resets its fraction digits. Setting min and max equal then forces exactly
            // that many digits.
            currency = Currency.getInstance(item.currencyCode)
            minimumFractionDigits = fractionDigits
            maximumFractionDigits = fractionDigits
        }.format(item.amount.abs())
    }.getOrElse {
        "${item.currencyCode} ${item.amount.abs().toPlainString()}"
    }
    return when (item.kind) {
        TransactionKind.INCOME, TransactionKind.BALANCE_INCREASE -> "+$amountText"
        // Uses the Unicode minus sign rather than a hyphen.
        TransactionKind.EXPENSE, TransactionKind.BALANCE_DECREASE -> "\u2212$amountText"
        // Transfers take their direction from isTransferIn, and unlike other kinds a space follows
        // the sign.
        TransactionKind.TRANSFER -> (if (item.isTransferIn) "+ " else "\u2212 ") + amountText
    }
}

/**
 * Same currency formatting and fallback as formatAmount, but always unsigned.
 */
internal fun formatMovement(movement: TransactionAccountMovement): String {
    return runCatching {
        NumberFormat.getCurrencyInstance().apply {
            val fractionDigits = currencyFractionDigits(movement.currencyCode)
            currency = Currency.getInstance(movement.currencyCode)
            minimumFractionDigits = fractionDigits
            maximumFractionDigits = fractionDigits
        }.format(movement.amount.abs())
    }.getOrElse {
        "${movement.currencyCode} ${movement.amount.abs().toPlainString()}"
    }
}

internal fun formatDate(item: TransactionHistoryItem, context: Context): String {
    // Reads the zone and the 24-hour setting on every call, so system changes apply at the next
    // format.
    return item.timestamp.atZone(ZoneId.systemDefault()).format(financeDateTimeFormatter(is24Hour = DateFormat.is24HourFormat(context)))
}

internal fun kindLabelResource(kind: TransactionKind): Int = when (kind) {
    TransactionKind.INCOME -> R.string.history_income
    TransactionKind.BALANCE_INCREASE -> R.string.history_balance_increase
    TransactionKind.EXPENSE -> R.string.history_expense
    TransactionKind.BALANCE_DECREASE -> R.string.history_balance_decrease
    TransactionKind.TRANSFER -> R.string.history_transfer
}

internal fun statusLabelResource(status: TransactionStatus): Int = when (status) {
    TransactionStatus.NORMAL -> R.string.history_completed
    TransactionStatus.REIMBURSED -> R.string.history_reimbursed
    TransactionStatus.REFUNDED -> R.string.history_refunded
}

internal fun kindColor(kind: TransactionKind, palette: TransactionSnapshotPalette): Int = when (kind) {
    TransactionKind.INCOME, TransactionKind.BALANCE_INCREASE -> palette.positiveAmount
    TransactionKind.EXPENSE, TransactionKind.BALANCE_DECREASE -> palette.negative
    TransactionKind.TRANSFER -> palette.accent
}

internal fun detailKindIcon(kind: TransactionKind): ImageVector = when (kind) {
    TransactionKind.INCOME, TransactionKind.BALANCE_INCREASE -> Icons.Rounded.TrendingUp
    TransactionKind.EXPENSE, TransactionKind.BALANCE_DECREASE -> Icons.Rounded.TrendingDown
    TransactionKind.TRANSFER -> Icons.Rounded.SwapHoriz
}

/**
 * A null icon is passed on as an empty string.
 */
internal fun detailAccountIcon(icon: String?): ImageVector = accountSymbolVector(icon.orEmpty())

/**
 * Built-in category names are stored in English and shown translated; null stays null.
 */
internal fun localizedCategoryName(name: String?): String? = name?.let { SystemDefaultTranslations.text(it) }

/**
 * Decodes an image file downsampled to about the snapshot width; null when it is missing or
 * unreadable.
 */
internal fun loadTransactionAttachmentBitmap(context: Context, path: String): Bitmap? = runCatching {
    // The return leaves the whole function, since runCatching is inline, so a missing path or a
    // directory yields null.
    val file = File(path).takeIf(File::isFile) ?: return null
    // Decoding with bounds only reads the dimensions without allocating pixels.
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(file.path, bounds)
    val maxWidth = (TransactionDetailSnapshotRenderer.LOGICAL_WIDTH_DP * context.resources.displayMetrics.density).toInt()
    var sampleSize = 1
    // Doubles while halving again still stays at or above maxWidth, e.g. a width of 4000 with a
    // maxWidth of 1000 gives a sample size of 4 and a width of 1000. If the bounds decode failed,
    // outWidth is negative and the sample size stays 1.
    while (bounds.outWidth / (sampleSize * 2) >= maxWidth) sampleSize *= 2
    // decodeFile returns null for unreadable data, and any thrown exception also becomes null
    // through getOrNull.
    BitmapFactory.decodeFile(file.path, BitmapFactory.Options().apply { inSampleSize = sampleSize })
}.getOrNull()
