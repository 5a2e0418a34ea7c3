/*
 * Draws one transaction history entry as a clickable row with a category icon, a title, account
 * and note column, an optional cash image, the signed amount with its date, and a wrapping strip
 * of markers. FinanceTransactionRow unpacks a TransactionHistoryItem into
 * FinanceTransactionRowContent. That function works out the sign, the formatted amount, the
 * colours and the date text, then picks a single-row or a compact two-row layout from font scale,
 * amount length and available width. Each marker goes through TransactionMarker, which sets the
 * content colour for the marker's children. Category and account names pass through
 * localizedFinanceName before they are shown.
 */
package com.pridavio.monaura.core.designsystem

import android.text.format.DateFormat
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Undo
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pridavio.monaura.core.domain.AppLanguages
import com.pridavio.monaura.core.domain.TransactionHistoryItem
import com.pridavio.monaura.core.domain.TransactionTagOption
import com.pridavio.monaura.core.model.TransactionKind
import com.pridavio.monaura.core.model.TransactionStatus
import com.pridavio.monaura.core.model.currencyFractionDigits
import java.math.BigDecimal
import java.text.NumberFormat
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Currency
import java.util.Locale

/**
 * Gives the sign for an amount from its kind alone, because the row always formats the absolute
 * value. The minus is the typographic minus sign, not a hyphen. TRANSFER gets no sign here, and
 * the row chooses its sign from the transfer direction instead.
 */
internal fun financeAmountPrefix(kind: TransactionKind): String = when (kind) {
    TransactionKind.INCOME, TransactionKind.BALANCE_INCREASE -> "+"
    TransactionKind.EXPENSE, TransactionKind.BALANCE_DECREASE -> "−"
    TransactionKind.TRANSFER -> ""
}

/**
 * Public entry point that copies each field of the item into FinanceTransactionRowContent. It
 * leaves dateAndTime at its default, so only timeOnly changes what the date text shows.
 */
@Composable
fun FinanceTransactionRow(
    item: TransactionHistoryItem,
    modifier: Modifier = Modifier,
    showAccount: Boolean = true,
    timeOnly: Boolean = false,
    onClick: () -> Unit,
    onLongClick: (() -> Unit)? = null,
) = FinanceTransactionRowContent(
    note = item.note,
    categoryName = item.categoryName,
    accountName = item.accountName,
    categoryIcon = item.categoryIcon,
    categoryColor = item.categoryColor,
    customIcon = item.categoryCustomIconPath,
    kind = item.kind,
    status = item.status,
    amount = item.amount,
    currency = item.currencyCode,
    timestamp = item.timestamp,
    showAccount = showAccount,
    timeOnly = timeOnly,
    modifier = modifier,
    onClick = onClick,
    onLongClick = onLongClick,
    tags = item.tags,
    excluded = item.isExcludedFromStatistics,
    excludedBudget = item.isExcludedFromBudget,
    isTransferIn = item.isTransferIn,
)

/**
 * Derives every display value first and then lays out the row. BoxWithConstraints provides
 * maxWidth, which the compact-layout decision reads.
 */
@Composable
private fun FinanceTransactionRowContent(
    note: String,
    categoryName: String?,
    accountName: String,
    categoryIcon: String?,
    categoryColor: String?,
    customIcon: String?,
    kind: TransactionKind,
    status: TransactionStatus,
    amount: BigDecimal,
    currency: String,
    timestamp: Instant,
    showAccount: Boolean,
    timeOnly: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
    onLongClick: (() -> Unit)?,
    tags: List<TransactionTagOption>,
    excluded: Boolean,
    excludedBudget: Boolean,
    dateAndTime: Boolean = false,
    isTransferIn: Boolean = false,
) = BoxWithConstraints(modifier.fillMaxWidth()) {
    // A missing category falls back to the localized "uncategorized" string. A present category
    // name is run through localizedFinanceName.
    val title = categoryName?.localizedFinanceName() ?: stringResource(R.string.finance_uncategorized)
    // An empty string here suppresses the account line below, because that line is only drawn when
    // the text is not blank.
    val account = if (showAccount) accountName.localizedFinanceName() else ""
    // Only an EXPENSE whose status is not NORMAL counts as negativeStatus, for example a REFUNDED
    // expense. Such a row is greyed out and gets a status marker. Income with a non-normal status
    // is drawn as usual.
    val negativeStatus = kind == TransactionKind.EXPENSE && status != TransactionStatus.NORMAL
    val secondary = MaterialTheme.colorScheme.onSurfaceVariant
    // Only the two listed statuses get a label. Every other status gets an empty string, which is
    // shown only inside the status marker.
    val statusText = when (status) {
        TransactionStatus.REIMBURSED -> stringResource(R.string.finance_reimbursed)
        TransactionStatus.REFUNDED -> stringResource(R.string.finance_refunded)
        else -> ""
    }
    // Any status other than REIMBURSED, including REFUNDED, takes the warning colour.
    val statusColor = if (status == TransactionStatus.REIMBURSED) {
        MonauraSemanticColors.success
    } else {
        MonauraSemanticColors.warning
    }
    val context = LocalContext.current
    // Converts the Compose locale to a java.util.Locale through its language tag, so the date
    // pattern follows the UI locale.
    val locale = Locale.forLanguageTag(androidx.compose.ui.text.intl.Locale.current.toLanguageTag())
    // These strings are skeletons, not final patterns. For example, the default "MMMd" becomes the
    // locale's own order of month abbreviation and day. datePattern is empty only when timeOnly is
    // set and dateAndTime is not.
    val datePattern = when {
        dateAndTime -> "MMMd"
        timeOnly -> ""
        else -> "MMMd"
    }
    // The clock skeleton follows the device's 24-hour setting: "Hm" gives a 24-hour clock and "hm"
    // gives a 12-hour clock with a day period. Without timeOnly or dateAndTime the time part stays
    // empty, so only the date shows.
    val timePattern = when {
        dateAndTime || timeOnly -> {
            if (DateFormat.is24HourFormat(context)) "Hm" else "hm"
        }
        else -> ""
    }
    // The timestamp is shown in the device's default time zone. The skeleton is the date part
    // joined to the time part, such as "MMMdHm".
    val date = timestamp
        .atZone(ZoneId.systemDefault())
        .format(
            DateTimeFormatter.ofPattern(
                DateFormat.getBestDateTimePattern(
                    locale,
                    datePattern + timePattern,
                ),
                locale,
            ),
        )
    // The sign comes from the kind and the number from amount.abs(), so the stored sign of amount
    // never reaches the display. A transfer shows "+" when incoming and "−" when outgoing.
    val formattedAmount = run {
        val signed = when (kind) {
            TransactionKind.TRANSFER -> if (isTransferIn) "+" else "−"
            else -> financeAmountPrefix(kind)
        }
        // Uses the currency's own fraction digits for both the minimum and the maximum. For
        // example, a 12.5 USD expense with 2 digits becomes "−$12.50" under a US default locale.
        // Currency.getInstance throws for an unknown code, and the fallback then gives the code
        // followed by the plain number, such as "XYZ 12.5". The number format uses the JVM default
        // locale, not the Compose locale used for dates.
        signed + runCatching {
            NumberFormat.getCurrencyInstance().apply {
                val digits = currencyFractionDigits(currency)
                setCurrency(Currency.getInstance(currency))
                minimumFractionDigits = digits
                maximumFractionDigits = digits
            }.format(amount.abs())
        }.getOrElse { "$currency ${amount.abs().toPlainString()}" }
    }
    // Greyed rows use the secondary colour whatever the kind. Otherwise income-type kinds are
    // positive, expense-type kinds are negative and transfers are neutral.
    val amountColor = if (negativeStatus) {
        secondary
    } else {
        when (kind) {
            TransactionKind.INCOME, TransactionKind.BALANCE_INCREASE -> MonauraSemanticColors.positiveAmount
            TransactionKind.EXPENSE, TransactionKind.BALANCE_DECREASE -> MonauraSemanticColors.negative
            TransactionKind.TRANSFER -> MaterialTheme.colorScheme.onSurface
        }
    }
    val density = LocalDensity.current
    val cash = LocalTransactionCash.current
    // Measures the amount's width only when the cash image is on. The text uses the same size,
    // weight and tabular figures as the displayed amount. Dividing the pixel width by the density
    // gives dp, so it can be compared with maxWidth.value.
    val amountWidth = if (cash.enabled) {
        val measurer = rememberTextMeasurer(cacheSize = 0)
        remember(formattedAmount, measurer) {
            measurer.measure(
                formattedAmount,
                TextStyle(
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFeatureSettings = "tnum",
                ),
                softWrap = false,
                maxLines = 1,
            ).size.width / density.density
        }
    } else 0f
    // Subtracts 28 dp for the 14 dp horizontal padding on each side of the row.
    val availableText = maxWidth.value - 28f
    // Move the amount and date onto their own line when the single-row layout would not fit
    val compact = density.fontScale >= 1.5f ||
        formattedAmount.length > 18 ||
        (cash.enabled && (availableText < 320f || availableText < amountWidth + 248f))
    // The marker strip is only composed when at least one marker would appear.
    val hasMarkers = negativeStatus ||
        tags.isNotEmpty() ||
        excluded ||
        excludedBudget
    // The row is at least 64 dp tall. Merging descendants lets accessibility services treat the
    // whole row as one button.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 64.dp)
            .contentCombinedClickable(
                role = Role.Button,
                onClick = onClick,
                onLongClick = onLongClick,
            )
            .semantics(mergeDescendants = true) {}
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Despite its name, this modifier is applied to the icon box. It draws the content
            // into a layer whose paint uses a zero-saturation colour matrix, which turns the icon
            // greyscale. saveLayer has to be matched by restore, or later drawing would stay in
            // the layer.
            val amountMarkerModifier = if (negativeStatus) {
                Modifier.drawWithContent {
                    val paint = Paint().apply {
                        colorFilter = ColorFilter.colorMatrix(
                            ColorMatrix().apply { setToSaturation(0f) },
                        )
                    }
                    drawContext.canvas.saveLayer(Rect(0f, 0f, size.width, size.height), paint)
                    drawContent()
                    drawContext.canvas.restore()
                }
            } else {
                Modifier
            }
            // The category colour string is resolved against the primary colour, which is used as
            // the fallback.
            val tint = if (negativeStatus) {
                secondary
            } else {
                categoryEntityColor(categoryColor, MaterialTheme.colorScheme.primary)
            }
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .then(amountMarkerModifier),
                contentAlignment = Alignment.Center,
            ) {
                // A category without an icon shows the "questionmark.circle" symbol. A custom
                // image icon is drawn at 28 dp, larger than the 17 dp used for a symbol.
                CategoryEntityIcon(
                    value = categoryIcon ?: "questionmark.circle",
                    contentDescription = null,
                    modifier = Modifier.size(if (customIcon == null) 17.dp else 28.dp),
                    tint = tint,
                    customIconPath = customIcon,
                )
            }
            // The weight lets this column take all width the icon, cash image and amount column
            // leave. In compact mode the texts may wrap instead of being cut to one line.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Text(
                    text = title,
                    color = if (negativeStatus) {
                        secondary
                    } else {
                        MaterialTheme.colorScheme.onSurface
                    },
                    fontSize = 13.sp,
                    lineHeight = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = if (compact) 3 else 1,
                    overflow = TextOverflow.Ellipsis,
                )
                if (account.isNotBlank()) {
                    Text(
                        text = account,
                        color = secondary,
                        fontSize = 10.sp,
                        lineHeight = 12.sp,
                        maxLines = if (compact) 2 else 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                if (note.isNotBlank()) {
                    Text(
                        text = note,
                        color = secondary,
                        fontSize = 10.sp,
                        lineHeight = 12.sp,
                        maxLines = if (compact) 3 else 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            // The cash image sits between the text column and the amount column. It is the reason
            // its width was measured for the compact decision.
            if (cash.enabled) TransactionCashImage(amount, currency)
            // In the single-row layout, the amount and date stack at the end, capped at 160 dp
            // wide.
            if (!compact) {
                Column(
                    modifier = Modifier.widthIn(max = 160.dp),
                    horizontalAlignment = Alignment.End,
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    FinanceAmount(
                        text = formattedAmount,
                        color = amountColor,
                        fontSize = 13.sp,
                    )
                    Text(
                        text = date,
                        color = secondary,
                        fontSize = 10.sp,
                        lineHeight = 12.sp,
                    )
                }
            }
        }
        // The compact layout moves the date and amount to their own full-width row. The weighted,
        // end-aligned amount pushes to the right edge.
        if (compact) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = date,
                    color = secondary,
                    fontSize = 10.sp,
                    lineHeight = 12.sp,
                )
                Spacer(Modifier.width(12.dp))
                FinanceAmount(
                    text = formattedAmount,
                    modifier = Modifier.weight(1f),
                    color = amountColor,
                    fontSize = 13.sp,
                    textAlign = TextAlign.End,
                )
            }
        }
        if (hasMarkers) {
            // The 56 dp start padding equals the 44 dp icon box plus the 12 dp row spacing. In the
            // single-row layout this lines the markers up under the text column.
            FlowRow(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = if (compact) 0.dp else 56.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Only the status marker gets a border. Its fill is derived from the status
                // colour, not from the shared marker fill.
                if (negativeStatus) {
                    TransactionMarker(
                        tint = statusColor,
                        fill = MonauraSemanticColors.statusFill(statusColor),
                        bordered = true,
                    ) {
                        Icon(
                            imageVector = if (status == TransactionStatus.REIMBURSED) {
                                Icons.Outlined.CheckCircle
                            } else {
                                Icons.AutoMirrored.Outlined.Undo
                            },
                            contentDescription = null,
                            modifier = Modifier.size(12.dp),
                        )
                        Text(
                            text = statusText,
                            fontSize = 10.sp,
                            lineHeight = 12.sp,
                        )
                    }
                }
                // The two exclusion markers use a shared, prebuilt badge content and the neutral
                // marker fill.
                if (excluded) {
                    TransactionMarker(
                        tint = secondary,
                        fill = TransactionRowTokens.markerFill,
                        content = ComposableSingletonsFinanceTransactionRowKt.excludedFromStatisticsBadge,
                    )
                }
                if (excludedBudget) {
                    TransactionMarker(
                        tint = secondary,
                        fill = TransactionRowTokens.markerFill,
                        content = ComposableSingletonsFinanceTransactionRowKt.excludedFromBudgetBadge,
                    )
                }
                // Each tag is shown as a 4 dp dot in the tag's colour, falling back to the
                // secondary colour, next to its name. weight with fill = false lets a long name
                // shrink within the marker instead of forcing its full width.
                tags.forEach { tag ->
                    TransactionMarker(
                        tint = secondary,
                        fill = TransactionRowTokens.markerFill,
                    ) {
                        Box(
                            Modifier
                                .size(4.dp)
                                .background(categoryEntityColor(tag.color, secondary), RoundedCornerShape(50)),
                        )
                        Text(
                            text = tag.name,
                            fontSize = 10.sp,
                            lineHeight = 12.sp,
                            modifier = Modifier.weight(1f, fill = false),
                        )
                    }
                }
            }
        }
    }
}

/**
 * Rounded 6 dp chip that gives its children the tint as content colour. Icons and texts inside it
 * that set no colour of their own take that tint.
 */
@Composable
private fun TransactionMarker(
    tint: Color,
    fill: Color,
    bordered: Boolean = false,
    content: @Composable RowScope.() -> Unit,
) {
    val shape = RoundedCornerShape(6.dp)
    Row(
        modifier = Modifier
            .background(fill, shape)
            .then(
                if (bordered) {
                    // A thin outline at 35 percent alpha, drawn only for bordered markers.
                    Modifier.border(
                        0.8.dp,
                        MaterialTheme.colorScheme.outline.copy(alpha = 0.35f),
                        shape,
                    )
                } else {
                    Modifier
                },
            )
            .padding(horizontal = 6.dp, vertical = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CompositionLocalProvider(LocalContentColor provides tint) { content() }
    }
}

@Composable
private fun String.localizedFinanceName(): String {
    // Returns the name unchanged unless the app language resolved from the default locale's tag is
    // in this set.
    val supported = setOf("en", "zh-Hans")
    if (AppLanguages.resolve(Locale.getDefault().toLanguageTag()) !in supported) return this
    // Under a Chinese default locale, four built-in transfer and balance names map straight to
    // fixed strings before the resource lookup.
    if (java.util.Locale.getDefault().language == "zh") {
        when (this) {
            "Transfer Out" -> return "\u8f6c\u51fa"
            "Balance Increase" -> return "\u4f59\u989d\u589e\u52a0"
            "Balance Decrease" -> return "\u4f59\u989d\u51cf\u5c11"
            "Transfer In" -> return "\u8f6c\u5165"
        }
    }
    // Only these built-in English names map to string resources. Any other name, such as one the
    // user typed, is returned as it is.
    val resource = when (this) {
        "Salary" -> R.string.finance_salary
        "Snacks" -> R.string.finance_snacks
        "Food & Dining" -> R.string.finance_food
        "Housing" -> R.string.finance_housing
        "Healthcare" -> R.string.finance_healthcare
        "Transport" -> R.string.finance_transport
        "Savings" -> R.string.finance_savings
        "Investment" -> R.string.finance_investment
        "Shopping" -> R.string.finance_shopping
        "Cash" -> R.string.finance_cash
        "Bonus" -> R.string.finance_bonus
        "Lunch" -> R.string.finance_lunch
        "Other" -> R.string.finance_other
        "Breakfast" -> R.string.finance_breakfast
        "Entertainment" -> R.string.finance_entertainment
        "Education" -> R.string.finance_education
        "Dinner" -> R.string.finance_dinner
        else -> return this
    }
    return stringResource(resource)
}

/**
 * A getter, not a stored value, because it reads the current MaterialTheme and must be called
 * during composition.
 */
internal object TransactionRowTokens {
    /** Fill of the tag and exclusion markers; the status marker uses its own tint. */
    val markerFill: Color
        @Composable get() = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.06f)
}
