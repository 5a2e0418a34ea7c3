package com.pridavio.monaura.feature.transaction

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.pridavio.monaura.core.designsystem.fields.formatFieldAccountBalance
import com.pridavio.monaura.core.domain.TransactionAccountOption
import com.pridavio.monaura.core.domain.TransactionCategoryOption
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Currency
import java.util.Locale

@Composable
private fun categoryDisplayName(option: TransactionCategoryOption): String {
    // Identifiers without a mapping fall back to the stored name. "other_income" and "other" share
    // one label.
    return when (option.systemIdentifier) {
        "food" -> stringResource(R.string.transaction_category_food)
        "transport" -> stringResource(R.string.transaction_category_transport)
        "shopping" -> stringResource(R.string.transaction_category_shopping)
        "housing" -> stringResource(R.string.transaction_category_housing)
        "entertainment" -> stringResource(R.string.transaction_category_entertainment)
        "healthcare" -> stringResource(R.string.transaction_category_healthcare)
        "breakfast" -> stringResource(R.string.transaction_category_breakfast)
        "lunch" -> stringResource(R.string.transaction_category_lunch)
        "dinner" -> stringResource(R.string.transaction_category_dinner)
        "snacks" -> stringResource(R.string.transaction_category_snacks)
        "salary" -> stringResource(R.string.transaction_category_salary)
        "bonus" -> stringResource(R.string.transaction_category_bonus)
        "investment" -> stringResource(R.string.transaction_category_investment)
        "other_income", "other" -> stringResource(R.string.transaction_category_other)
        "education" -> stringResource(R.string.transaction_category_education)
        else -> option.name
    }
}

// Falls back to a neutral grey when the stored color string can't be parsed.
private fun categoryColor(value: String): Color {
    val parsed = runCatching { android.graphics.Color.parseColor(value) }.getOrNull()
    return parsed?.let { Color(it) } ?: Color(0xFFA8A8B0)
}

@Composable
private fun accountDisplayName(option: TransactionAccountOption): String {
    // Matches the stored name exactly, so an account the user named "Cash" also gets the localized
    // label.
    return when (option.name) {
        "Cash" -> stringResource(R.string.transaction_account_cash)
        "Savings" -> stringResource(R.string.transaction_account_savings)
        else -> option.name
    }
}

@Composable
private fun relativeDateLabel(instant: Instant): String {
    // Both the instant and "today" use the device zone, so 23:30 local on the previous day reads
    // "Yesterday". Older dates drop the year.
    val zone = ZoneId.systemDefault()
    val date = instant.atZone(zone).toLocalDate()
    val today = LocalDate.now(zone)
    return when (date) {
        today -> stringResource(com.pridavio.monaura.core.designsystem.R.string.field_date_today)
        today.minusDays(1) -> stringResource(com.pridavio.monaura.core.designsystem.R.string.field_date_yesterday)
        else -> date.format(DateTimeFormatter.ofPattern("MMM d", Locale.getDefault()))
    }
}

/**
 * Several codes map to "$", so the symbol alone doesn't tell USD from HKD. Other codes use the
 * default locale's symbol, and an invalid code, which makes Currency.getInstance throw, is shown
 * as the raw code.
 */
private fun currencySymbol(code: String): String = when (code) {
    "USD" -> "$"
    "HKD" -> "$"
    "MOP" -> "$"
    "SGD" -> "$"
    "CNY" -> "¥"
    "JPY" -> "¥"
    "EUR" -> "€"
    "GBP" -> "£"
    "KRW" -> "₩"
    "INR" -> "₹"
    "THB" -> "฿"
    "TWD" -> "$"
    "AUD" -> "$"
    "CAD" -> "$"
    else -> runCatching { Currency.getInstance(code).symbol }.getOrDefault(code)
}

private fun accountLabel(account: TransactionAccountOption): String {
    // Uses the stored name, not accountDisplayName's localized one.
    return "${account.name} · ${formatFieldAccountBalance(account)}"
}
