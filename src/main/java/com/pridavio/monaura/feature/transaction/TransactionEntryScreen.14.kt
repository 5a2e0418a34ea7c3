package com.pridavio.monaura.feature.transaction

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pridavio.monaura.core.designsystem.ContentSurface
import com.pridavio.monaura.core.designsystem.FinanceAmount
import com.pridavio.monaura.core.designsystem.contentClickable
import com.pridavio.monaura.core.designsystem.formatEntryAmount
import com.pridavio.monaura.core.domain.TransactionAccountOption
import com.pridavio.monaura.core.model.CurrencyCode
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost

// Transfer row: a boxed card with the account card on the left and the
// amount field with its currency pill on the right.
@Composable
private fun SeparateTransferRow(
    account: TransactionAccountOption,
    amount: String,
    currency: CurrencyCode,
    focused: Boolean,
    placeholder: String,
    onAccountTapped: () -> Unit,
    onCurrencyTapped: () -> Unit,
    onFocus: () -> Unit,
    onEditAmount: () -> Unit,
    modifier: Modifier = Modifier,
) {
    BoxWithConstraints(
        modifier = modifier.fillMaxWidth(),
    ) {
        // Matches the Row's 8dp top and bottom padding, so the height below is what is left inside
        // the card.
        val reservedInnerHeight = 16.dp
        // 帳戶卡高度依容器內部高度放大，上限 150dp
        val innerFillHeight = (maxHeight - reservedInnerHeight).coerceAtLeast(44.dp)
        // Example: a 80dp container leaves 64dp, giving a card about 101.6dp tall. The 150dp cap
        // applies once the container is about 110.5dp or taller. The 44dp floor gives at least
        // about 69.8dp.
        val accountCardHeight = (innerFillHeight * 1.5873016f).coerceAtMost(150.dp)

        val shape = RoundedCornerShape(16.dp)
        val fillColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.045f)
        // A thicker, gold border marks the focused row.
        val borderWidth = if (focused) 1.1.dp else 0.8.dp
        val borderColor = if (focused) 
            getActionGold().copy(alpha = 0.72f)
        else 
            MaterialTheme.colorScheme.outline.copy(alpha = 0.45f)

        // 使用 ContentSurface 作為主容器
        ContentSurface(
            onClick = onFocus,
            modifier = Modifier.fillMaxSize(),
            shape = shape,
            color = fillColor,
            border = BorderStroke(borderWidth, borderColor),
        ) {
            Row(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 10.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Left: Account Card
                AccountCard(
                    account = account,
                    label = placeholder,
                    onClick = onAccountTapped,
                    height = accountCardHeight,
                )

                // Takes the width left after the account card and the 10dp gap. The amount is
                // end-aligned against the card's right edge.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight(),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    horizontalAlignment = Alignment.End,
                ) {
                    // Top Right: Transfer Amount
                    val formattedAmount = formatEntryAmount(amount)
                    // Weight makes the amount fill the height above the currency pill, so long
                    // values can wrap up to three lines before shrinking.
                    FinanceAmount(
                        text = formattedAmount,
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(1f)
                            .contentClickable(role = Role.Button, onClick = onEditAmount),
                        color = if (focused) getActionGold() else MaterialTheme.colorScheme.onBackground,
                        fontSize = 22.sp,
                        textAlign = TextAlign.End,
                        maxLines = 3,
                        minFontSize = with(LocalDensity.current) { 12.dp.toSp() },
                    )

                    // Bottom Right: Currency Pill
                    CurrencyPill(
                        currencyName = currency.name,
                        onClick = onCurrencyTapped,
                    )
                }
            }
        }
    }
}
