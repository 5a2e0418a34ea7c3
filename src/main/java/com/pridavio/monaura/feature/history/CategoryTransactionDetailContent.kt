/*
 * Renders the category detail screen's cards with Jetpack Compose. These are a summary card
 * (income or expense label, transaction count, total and date range), a breakdown card that shows
 * loading, failure or a donut chart with selectable rows, and a title and empty state for the
 * transaction list. Selection goes one way: the donut, each row and the clear chip call onSelected
 * with a category id or null, and the caller passes the result back as selectedCategoryId. The two
 * private money helpers use a platform currency formatter and fall back to a plain "code amount"
 * string when formatting throws. The theme colors are composable getters, so only composable code
 * can read them.
 */
package com.pridavio.monaura.feature.history

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.rounded.Category
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.PieChart
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pridavio.monaura.core.designsystem.AllocationDonut
import com.pridavio.monaura.core.designsystem.AllocationDonutSlice
import com.pridavio.monaura.core.designsystem.CategoryEntityIcon
import com.pridavio.monaura.core.designsystem.ContentSurface
import com.pridavio.monaura.core.designsystem.FinanceAmount
import com.pridavio.monaura.core.designsystem.MonauraDeferredProgress
import com.pridavio.monaura.core.designsystem.MonauraRadii
import com.pridavio.monaura.core.designsystem.MonauraSemanticColors
import com.pridavio.monaura.core.designsystem.categoryEntityColor
import com.pridavio.monaura.core.designsystem.contentSelectable
import com.pridavio.monaura.core.designsystem.financeDateFormatter
import com.pridavio.monaura.core.domain.StatisticsCategoryDetail
import com.pridavio.monaura.core.domain.StatisticsCategorySlice
import com.pridavio.monaura.core.domain.TransactionHistorySummary
import com.pridavio.monaura.core.model.TransactionKind
import com.pridavio.monaura.core.model.currencyFractionDigits
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.NumberFormat
import java.time.ZoneId
import java.util.Currency
import java.util.Locale

/**
 * Both the summary and the breakdown surfaces use this shape, which keeps their corners the same.
 */
private val DetailShape = RoundedCornerShape(MonauraRadii.finance)
/**
 * Each read fetches the current theme primary, so the color follows theme changes. It is also the
 * fallback tint whenever a category has no color of its own.
 */
internal val detailGold
    @Composable
    get() = MaterialTheme.colorScheme.primary
private val detailCoral
    @Composable
    get() = MonauraSemanticColors.negative
/**
 * The outline color serves as the border of both cards and as the divider between breakdown rows.
 */
private val detailOutline
    @Composable
    get() = MaterialTheme.colorScheme.outlineVariant

/**
 * Builds the header card from the request kind and the summary totals. The identity block and the
 * amount are laid out side by side, or stacked when the text would not fit. The date range line
 * sits below them. While isLoading is true, both the count and the amount are passed as null, so
 * each shows a dash instead of a stale value.
 */
@Composable
internal fun CategoryDetailSummaryCard(
    request: CategoryDetailRequest,
    summary: TransactionHistorySummary,
    isLoading: Boolean,
    detail: StatisticsCategoryDetail?,
) {
    val isIncome = request.kind == TransactionKind.INCOME
    // Only INCOME selects the income total; any other kind reads summary.expense. A loading state
    // yields null rather than the summary's current numbers.
    val amount =
        if (isLoading) null else if (isIncome) summary.income else summary.expense
    // detailGold is passed as the fallback color, which is what applies while detail is still
    // null.
    val tint = categoryEntityColor(detail?.color, detailGold)
    val formatter = financeDateFormatter()
    val timeZone = ZoneId.systemDefault()
    // The end bound is exclusive, so one millisecond is subtracted before converting to a date. A
    // range ending exactly at midnight therefore shows the previous day as its last day, not the
    // day that contains no included records. Both bounds use the device's default zone.
    val range = stringResource(
        R.string.category_detail_date_range,
        formatter.format(request.startInclusive.atZone(timeZone).toLocalDate()),
        formatter.format(request.endExclusive.minusMillis(1).atZone(timeZone).toLocalDate()),
    )
    // At a font scale of 1.5 or higher the header always stacks. At 1.3, for example, the inline
    // layout is still tried.
    val useStackedHeader = LocalDensity.current.fontScale >= 1.5f
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = DetailShape,
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(0.8.dp, detailOutline),
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 18.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // This string is used only for the length check here; AmountSummary formats its own
            // copy. A null amount while loading does not force the stacked layout.
            val amountText = amount?.let { categoryMoney(it, summary.currencyCode) }
            // Long amounts and large font scales fall back to the stacked layout.
            val canUseInlineAmount =
                !useStackedHeader &&
                    (amountText == null || amountText.length <= 18)
            // In the inline layout the identity takes all remaining width through weight(1f). The
            // amount stays end-aligned and capped at 150dp.
            if (canUseInlineAmount) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    CategoryIdentity(
                        kind = request.kind,
                        count =
                            if (isLoading) null else summary.count,
                        tint = tint,
                        detail = detail,
                        modifier = Modifier.weight(1f),
                    )
                    Spacer(modifier = Modifier.width(18.dp))
                    AmountSummary(
                        amount = amount,
                        currencyCode = summary.currencyCode,
                    )
                }
            } else {
                // In the stacked layout the amount gets the full width and is start-aligned, so
                // long formatted totals have room to shrink or wrap.
                Column(verticalArrangement = Arrangement.spacedBy(18.dp)) {
                    CategoryIdentity(
                        kind = request.kind,
                        count =
                            if (isLoading) null else summary.count,
                        tint = tint,
                        detail = detail,
                    )
                    AmountSummary(
                        amount = amount,
                        currencyCode = summary.currencyCode,
                        modifier = Modifier.fillMaxWidth(),
                        alignEnd = false,
                    )
                }
            }
            // Up to two lines are allowed so the date range can wrap at large font sizes instead
            // of being cut off.
            Text(
                text = range,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 11.sp,
                lineHeight = 14.sp,
                maxLines = 2,
            )
        }
    }
}

/**
 * Shows a category icon in a fixed 40dp box, then the kind label in the category tint and the
 * transaction count or a dash.
 */
@Composable
private fun CategoryIdentity(
    kind: TransactionKind,
    count: Int?,
    tint: Color,
    detail: StatisticsCategoryDetail?,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier.size(40.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The custom image is drawn at 28dp and the named symbol at 17dp. The fixed 40dp box
            // keeps the text column in the same position either way. Without detail, the
            // question-mark symbol is used.
            CategoryEntityIcon(
                value = detail?.icon ?: "questionmark.circle",
                contentDescription = null,
                modifier = Modifier.size(
                    if (detail?.customIconPath == null) 17.dp else 28.dp,
                ),
                tint = tint,
                customIconPath = detail?.customIconPath,
            )
        }
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(
                text = stringResource(
                    if (kind == TransactionKind.INCOME) {
                        R.string.history_income
                    } else {
                        R.string.history_expense
                    },
                ),
                color = tint,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 16.sp,
            )
            // A null count, which is passed while loading, renders as an em dash.
            Text(
                text = count?.let { historyTransactionCount(it) } ?: "—",
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 19.sp,
            )
        }
    }
}

/**
 * Shows a "total" caption above the formatted amount. alignEnd switches both the column alignment
 * and the text alignment, and it chooses between a 150dp width cap and full width.
 */
@Composable
private fun AmountSummary(
    amount: BigDecimal?,
    currencyCode: String,
    modifier: Modifier = Modifier,
    alignEnd: Boolean = true,
) {
    Column(
        modifier = modifier,
        horizontalAlignment =
            if (alignEnd) Alignment.End else Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Text(
            text = stringResource(R.string.category_detail_total),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp,
            lineHeight = 16.sp,
        )
        val amountText = amount?.let { categoryMoney(it, currencyCode) } ?: "—"
        // The amount is drawn at 28sp with a 15sp minimum font size and no line limit. In the
        // end-aligned case the 150dp cap leaves the rest of the row to the identity column.
        FinanceAmount(
            text = amountText,
            modifier = if (alignEnd) {
                Modifier.widthIn(max = 150.dp)
            } else {
                Modifier.fillMaxWidth()
            },
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 28.sp,
            fontWeight = FontWeight.Bold,
            textAlign =
                if (alignEnd) TextAlign.End else TextAlign.Start,
            maxLines = Int.MAX_VALUE,
            minFontSize = 15.sp,
            lineHeight = 31.sp,
        )
    }
}

/**
 * Chooses what the breakdown card body shows from the UI state and forwards selection and retry
 * callbacks unchanged.
 */
@Composable
internal fun CategoryBreakdownCard(
    state: CategoryDetailUiState,
    selectedCategoryId: String?,
    onSelected: (String?) -> Unit,
    onRetry: () -> Unit,
) {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 12.dp),
        shape = DetailShape,
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(0.8.dp, detailOutline),
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 18.dp, vertical = 14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The order of branches matters. Loading and failure replace the content only while no
            // detail exists yet, so a reload or error after a successful load keeps showing the
            // previous breakdown. If both loading and error hold with no detail, loading wins.
            when {
                state.isLoading && state.detail == null -> {
                    CategoryDetailLoading()
                }

                state.errorMessage != null && state.detail == null -> {
                    CategoryDetailFailure(
                        needsExchangeRates = state.needsExchangeRates,
                        onRetry = onRetry,
                    )
                }

                else -> {
                    // With no detail, no loading and no error, this branch draws nothing inside
                    // the padded card.
                    state.detail?.let { detail ->
                        CategoryBreakdown(
                            detail = detail,
                            selectedCategoryId = selectedCategoryId,
                            onSelected = onSelected,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Draws the breakdown header with an optional clear-selection chip, then either an empty
 * placeholder or the donut plus one row per slice, then an optional currency notice. Every slice
 * is mapped to a donut slice whose id is its category id.
 */
@Composable
private fun CategoryBreakdown(
    detail: StatisticsCategoryDetail,
    selectedCategoryId: String?,
    onSelected: (String?) -> Unit,
) {
    // Each slice must carry a categoryId. A null one makes requireNotNull throw
    // IllegalArgumentException during composition.
    val slices = detail.breakdown.map { slice ->
        AllocationDonutSlice(
            key = requireNotNull(slice.categoryId),
            label = slice.localizedName(),
            value = slice.amount,
            color = categoryEntityColor(slice.color, detailGold),
            formattedValue = categoryMoney(slice.amount, detail.currencyCode),
            icon = slice.icon,
            customIconPath = slice.customIconPath,
        )
    }
    // This value is remembered per selectedCategoryId, so it keeps the slice found when the id
    // last changed. If a later detail no longer contains that id, the live lookup returns null and
    // the chip still shows this earlier slice.
    val summarySelection = remember(selectedCategoryId) {
        detail.breakdown.firstOrNull { it.categoryId == selectedCategoryId }
    }
    val liveSelection = selectedCategoryId
        ?.let { id -> detail.breakdown.firstOrNull { it.categoryId == id } }
    val selectedSlice = liveSelection ?: summarySelection
    // The header reserves 44dp when the chip is present, matching the chip's minimum touch height,
    // and 24dp otherwise.
    val minSelectionReservation =
        if (selectedSlice == null) 24.dp else 44.dp
    Row(
        modifier = Modifier.heightIn(min = minSelectionReservation),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = stringResource(R.string.category_detail_breakdown),
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 20.sp,
            modifier = Modifier.weight(1f),
        )
        selectedSlice?.let { slice ->
            val categoryName = slice.localizedName()
            val clearSelectionDescription = stringResource(
                R.string.category_detail_clear_selection,
                categoryName,
            )
            // Tapping the chip always sends null, which clears the selection. Its content
            // description names the category being cleared.
            ContentSurface(
                onClick = { onSelected(null) },
                modifier = Modifier
                    .heightIn(min = 44.dp)
                    .semantics {
                        contentDescription = clearSelectionDescription
                    },
                shape = RoundedCornerShape(14.dp),
                color = detailGold.copy(alpha = 0.13f),
            ) {
                Row(
                    modifier = Modifier.padding(horizontal = 11.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    CategoryEntityIcon(
                        value = slice.icon ?: "questionmark.circle",
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = categoryEntityColor(slice.color, detailGold),
                        customIconPath = slice.customIconPath,
                    )
                    Spacer(modifier = Modifier.width(7.dp))
                    Text(
                        text = categoryName,
                        color = MaterialTheme.colorScheme.onSurface,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.SemiBold,
                        lineHeight = 14.sp,
                        maxLines = 1,
                    )
                    Spacer(modifier = Modifier.width(7.dp))
                    Icon(
                        Icons.Rounded.Close,
                        contentDescription = null,
                        modifier = Modifier.size(14.dp),
                        tint = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
    }
    // An empty breakdown shows a pie icon and message in place of the donut and rows. The header
    // and the currency notice are still drawn.
    if (slices.isEmpty()) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 150.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            Icon(
                imageVector = Icons.Rounded.PieChart,
                contentDescription = null,
                modifier = Modifier.size(28.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(modifier = Modifier.height(10.dp))
            Text(
                stringResource(R.string.category_detail_no_breakdown),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    } else {
        // The center text and the accessibility description both use the detail total. The
        // description also receives the slice count. Selection from the chart goes straight to
        // onSelected.
        AllocationDonut(
            slices = slices,
            centerKicker = stringResource(
                R.string.category_detail_subcategory_total,
            ),
            centerValue = categoryMoney(detail.total, detail.currencyCode),
            accessibilityDescription = stringResource(
                R.string.category_detail_chart_accessibility,
                slices.size,
                categoryMoney(detail.total, detail.currencyCode),
            ),
            selectedKey = selectedCategoryId,
            onSelected = onSelected,
            modifier = Modifier
                .fillMaxWidth()
                .height(206.dp),
            centerTitleSize = 12.sp,
            centerValueSize = 19.sp,
            centerCurrencyCode = detail.currencyCode,
        )
        Column {
            // Clicking a row toggles it: the already-selected row sends null, and any other row
            // sends its own category id.
            detail.breakdown.forEachIndexed { index, slice ->
                CategoryBreakdownRow(
                    slice = slice,
                    total = detail.total,
                    currencyCode = detail.currencyCode,
                    tint = categoryEntityColor(slice.color, detailGold),
                    selected = slice.categoryId == selectedCategoryId,
                    onClick = {
                        onSelected(
                            if (slice.categoryId == selectedCategoryId) {
                                null
                            } else {
                                slice.categoryId
                            },
                        )
                    },
                )
                // Dividers go only between rows, never after the last one. The 43dp inset equals
                // the 32dp icon box plus the 11dp row spacing, so each line starts under the name
                // text.
                if (index < detail.breakdown.lastIndex) {
                    HorizontalDivider(
                        modifier = Modifier.padding(start = 43.dp),
                        color = detailOutline,
                    )
                }
            }
        }
    }
    // The notice appears only when the count is positive. It shows the detail's currency code and
    // that count.
    if (detail.unsupportedCurrencyRecordCount > 0) {
        Text(
            text = stringResource(
                R.string.category_detail_currency_notice,
                detail.currencyCode,
                detail.unsupportedCurrencyRecordCount,
            ),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 10.sp,
            lineHeight = 12.sp,
        )
    }
}

/**
 * Draws one selectable breakdown row with an icon, name, amount and share of the total. It is
 * exposed to accessibility as a radio button whose merged description is the name, amount and
 * percentage.
 */
@Composable
private fun CategoryBreakdownRow(
    slice: StatisticsCategorySlice,
    total: BigDecimal,
    currencyCode: String,
    tint: Color,
    selected: Boolean,
    onClick: () -> Unit,
) {
    val name = slice.localizedName()
    // A zero total gives 0% instead of dividing, because BigDecimal.divide throws on a zero
    // divisor. Otherwise the share is kept to 8 decimals with HALF_UP. For example, 1 of 3 gives
    // 0.33333333, which the percent format shows with at most one fraction digit, such as 33.3% in
    // an English locale.
    val fraction = if (total.signum() == 0) {
        BigDecimal.ZERO
    } else {
        slice.amount.divide(total, 8, RoundingMode.HALF_UP)
    }
    val percentage = NumberFormat
        .getPercentInstance(Locale.getDefault())
        .apply { maximumFractionDigits = 1 }
        .format(fraction)
    val rowDescription = stringResource(
        R.string.category_detail_row_accessibility,
        name,
        categoryMoney(slice.amount, currencyCode),
        percentage,
    )
    // contentSelectable carries the selected state and click, while the merged semantics replace
    // the children's text with rowDescription.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 44.dp)
            .contentSelectable(
                selected = selected,
                role = Role.RadioButton,
                onClick = onClick,
            )
            .semantics(mergeDescendants = true) {
                contentDescription = rowDescription
            },
        horizontalArrangement = Arrangement.spacedBy(11.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier.size(32.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The custom image is drawn at 16dp and the symbol at 10dp, inside a fixed 32dp box
            // that keeps names aligned across rows.
            CategoryEntityIcon(
                value = slice.icon ?: "questionmark.circle",
                contentDescription = null,
                modifier = Modifier.size(
                    if (slice.customIconPath == null) 10.dp else 16.dp,
                ),
                tint = tint,
                customIconPath = slice.customIconPath,
            )
        }
        Text(
            text = name,
            modifier = Modifier.weight(1f),
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 19.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
        )
        // The amount column is capped at 140dp. The weighted name takes the rest and ellipsizes
        // after two lines.
        Column(
            modifier = Modifier.widthIn(max = 140.dp),
            horizontalAlignment = Alignment.End,
            verticalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            FinanceAmount(
                text = categoryMoney(slice.amount, currencyCode),
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 15.sp,
                maxLines = Int.MAX_VALUE,
                minFontSize = 12.sp,
                lineHeight = 18.sp,
            )
            Text(
                percentage,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 11.sp,
                lineHeight = 14.sp,
            )
        }
        Icon(
            Icons.AutoMirrored.Rounded.KeyboardArrowRight,
            contentDescription = null,
            modifier = Modifier.size(9.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/**
 * Shows a deferred progress indicator in a fixed 180dp box while the first detail is loading.
 */
@Composable
private fun CategoryDetailLoading() {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(180.dp),
        contentAlignment = Alignment.Center,
    ) {
        MonauraDeferredProgress()
    }
}

/**
 * Shows a failure message, plus an extra hint when exchange rates are needed, and a retry button
 * that calls onRetry.
 */
@Composable
private fun CategoryDetailFailure(
    needsExchangeRates: Boolean,
    onRetry: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 150.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Text(
            stringResource(R.string.category_detail_load_failed),
            fontWeight = FontWeight.SemiBold,
            color = MaterialTheme.colorScheme.onSurface,
        )
        if (needsExchangeRates) {
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                stringResource(R.string.category_detail_missing_rates),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurface,
                textAlign = TextAlign.Center,
            )
        }
        Spacer(modifier = Modifier.height(10.dp))
        Surface(
            onClick = onRetry,
            shape = RoundedCornerShape(14.dp),
            color = detailGold.copy(alpha = 0.15f),
        ) {
            Row(
                modifier = Modifier.padding(
                    horizontal = 16.dp,
                    vertical = 12.dp,
                ),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    imageVector = Icons.Rounded.Refresh,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = detailGold,
                )
                Spacer(modifier = Modifier.width(8.dp))
                Text(
                    stringResource(R.string.history_tap_retry),
                    style = MaterialTheme.typography.labelMedium,
                    color = detailGold,
                )
            }
        }
    }
}

/**
 * Shows the transactions heading with the total at the end, or a dash when the amount is null. It
 * formats with categoryDetailMoney, whose fallback keeps the amount's full precision.
 */
@Composable
internal fun CategoryTransactionsSectionTitle(
    amount: BigDecimal?,
    currencyCode: String,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 12.dp, bottom = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            stringResource(R.string.category_detail_transactions),
            color = MaterialTheme.colorScheme.onBackground,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 20.sp,
            modifier = Modifier.weight(1f),
        )
        Text(
            text = amount?.let { categoryDetailMoney(it, currencyCode) } ?: "—",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
        )
    }
}

/**
 * Shows an icon, a title and a short explanation when the category has no transactions.
 */
@Composable
internal fun CategoryTransactionsEmptyState() {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 34.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Icon(
            imageVector = Icons.Rounded.Category,
            contentDescription = null,
            modifier = Modifier.size(30.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Text(
            stringResource(R.string.category_detail_no_transactions),
            fontWeight = FontWeight.SemiBold,
            color = MaterialTheme.colorScheme.onSurface,
        )
        Text(
            stringResource(R.string.category_detail_no_transactions_detail),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 11.sp,
            lineHeight = 14.sp,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * Maps known system identifiers to localized string resources, with "other" and "other_income"
 * sharing one string. Any identifier not listed falls back to the slice's stored name.
 */
@Composable
private fun StatisticsCategorySlice.localizedName(): String {
    val resource = when (systemIdentifier) {
        "food" -> R.string.category_name_food
        "breakfast" -> R.string.category_name_breakfast
        "lunch" -> R.string.category_name_lunch
        "dinner" -> R.string.category_name_dinner
        "snacks" -> R.string.category_name_snacks
        "transport" -> R.string.category_name_transport
        "shopping" -> R.string.category_name_shopping
        "housing" -> R.string.category_name_housing
        "healthcare" -> R.string.category_name_healthcare
        "entertainment" -> R.string.category_name_entertainment
        "education" -> R.string.category_name_education
        "salary" -> R.string.category_name_salary
        "investment" -> R.string.category_name_investment
        "bonus" -> R.string.category_name_bonus
        "other", "other_income" -> R.string.category_name_other
        else -> null
    }
    return resource?.let { stringResource(it) } ?: name
}

/**
 * Formats with the default locale's currency format, setting both the minimum and maximum fraction
 * digits to the currency's count. With two digits, for example, 12.5 prints as 12.50. If any step
 * throws, such as Currency.getInstance rejecting the code, the result is the code, a space and the
 * value rounded HALF_UP to two decimals, so 3.14159 becomes 3.14.
 */
private fun categoryMoney(
    value: BigDecimal,
    currencyCode: String,
): String = runCatching {
    NumberFormat.getCurrencyInstance().apply {
        val digits = currencyFractionDigits(currencyCode)
        this.currency = Currency.getInstance(currencyCode)
        minimumFractionDigits = digits
        maximumFractionDigits = digits
    }.format(value)
}
    .getOrElse {
        "$currencyCode ${value.setScale(2, RoundingMode.HALF_UP)}"
    }

/**
 * Uses the same formatting as categoryMoney. The fallback uses toPlainString without rescaling, so
 * 3.14159 stays 3.14159 and no exponent notation appears.
 */
private fun categoryDetailMoney(
    amount: BigDecimal,
    currencyCode: String,
): String = runCatching {
    NumberFormat.getCurrencyInstance().apply {
        val digits = currencyFractionDigits(currencyCode)
        this.currency = Currency.getInstance(currencyCode)
        minimumFractionDigits = digits
        maximumFractionDigits = digits
    }.format(amount)
}
    .getOrElse {
        "$currencyCode ${amount.toPlainString()}"
    }
