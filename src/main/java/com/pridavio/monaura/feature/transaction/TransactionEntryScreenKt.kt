/*
 * Renders the amount area of the transaction entry screen in one of two forms: a plain centred
 * FinanceAmount that may wrap, or a "stage" whose height comes from the cash visualisation plus
 * the amount row. For the stage, the amount string is evaluated by TransactionAmountExpression,
 * and only a positive result lets entryMoneyCounts and entryMoneyHeight size the money area. The
 * stage stacks a blurred gold glow, an optional shadow ellipse and a column with a fixed measured
 * height, so its weighted cash box takes whatever space is left above the amount row. Both forms
 * send taps on the amount to onEditAmount.
 */
package com.pridavio.monaura.feature.transaction

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.BlurredEdgeTreatment
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.constrainHeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pridavio.monaura.core.designsystem.FinanceAmount
import com.pridavio.monaura.core.designsystem.contentClickable
import com.pridavio.monaura.core.designsystem.formatEntryAmount
import com.pridavio.monaura.core.domain.CustomCurrencyRepository
import com.pridavio.monaura.core.domain.EntryCashEffect
import com.pridavio.monaura.core.model.CurrencyCode
import kotlin.math.max

// Draws the editable amount together with the cash visualisation and the currency label.
// Long amounts or large font scales fall back to a plain, centred amount.
@Composable
internal fun CoinStage(
    amount: String,
    onEditAmount: () -> Unit,
    currencyCode: String,
    customCurrencyRepository: CustomCurrencyRepository,
    cashEffect: EntryCashEffect,
    cashEffectSound: Boolean,
    modifier: Modifier = Modifier
) {
    // A 15-character amount such as "123456789012345", or a font scale of 1.4, takes this fallback
    // path.
    if (amount.length > 14 || LocalDensity.current.fontScale > 1.3f) {
        Box(modifier = modifier.padding(horizontal = 20.dp), contentAlignment = Alignment.Center) {
            // The symbol is prefixed directly to the formatted amount, and up to four lines are
            // allowed. The 16.dp minimum is converted to sp so the text never shrinks below that
            // physical size.
            FinanceAmount(
                text = currencySymbol(currencyCode) + formatEntryAmount(amount),
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("amount_input")
                    .contentClickable(role = Role.Button, onClick = onEditAmount),
                color = MaterialTheme.colorScheme.onBackground,
                fontSize = if (amount.length > 14) EntryLayoutTokens.longAmountSize else EntryLayoutTokens.amountSize,
                textAlign = TextAlign.Center,
                maxLines = 4,
                minFontSize = with(LocalDensity.current) { 16.dp.toSp() }
            )
        }
        // Returning here skips EntryCashVisualization entirely, so the fallback shows no cash.
        return
    }
    // A null result, zero or a negative value leaves hasAmount false, so the money height stays at
    // its 86.dp default.
    val expressionValue = TransactionAmountExpression.evaluateOrNull(amount)
    val hasAmount = expressionValue != null && expressionValue.signum() > 0
    val symbol = currencySymbol(currencyCode)
    // True when the background's relative luminance is under 0.5. It selects the stronger glow
    // (.16) and shadow (.32) alphas.
    val lightMode = MaterialTheme.colorScheme.background.luminance() < 0.5f
    val physicalCash = cashEffect == EntryCashEffect.BANKNOTE_STACK
    // requireNotNull cannot fail here because hasAmount already implies a non-null value. The
    // banknote-stack effect always keeps 86.dp.
    val moneyHeight = if (hasAmount && !physicalCash) entryMoneyHeight(entryMoneyCounts(requireNotNull(expressionValue), CurrencyCode.valueOf(currencyCode)), CurrencyCode.valueOf(currencyCode)).dp else 86.dp
    val cashClearance = moneyHeight + 20.dp
    // The 50.sp matches the amount row's lineHeight below. At font scale 1.0 with the
    // 86.dp default this gives 106.dp + 50.dp = 156.dp.
    val stageHeight = cashClearance + with(LocalDensity.current) { 50.sp.toDp() }
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        // Draws a 330×160 gold radial glow. Unbounded edge treatment lets the 12.dp blur spread
        // past the box instead of being clipped at its edges.
        Box(
            modifier = Modifier
                .size(width = 330.dp, height = 160.dp)
                .blur(radius = 12.dp, edgeTreatment = BlurredEdgeTreatment.Unbounded)
                .background(Brush.radialGradient(colors = listOf(ActionGold.copy(alpha = if (lightMode) .16f else .1f), Color.Transparent)))
        )
        // The shadow ellipse sits 27.dp below centre and is only drawn for effects other than the
        // banknote stack.
        if (!physicalCash) {
            Box(
                Modifier
                    .offset(y = 27.dp)
                    .size(width = 210.dp, height = 22.dp)
                    .blur(radius = 17.dp, edgeTreatment = BlurredEdgeTreatment.Unbounded)
                    .background(Color.Black.copy(alpha = if (lightMode) .32f else .12f), CircleShape)
            )
        }
        Column(
            modifier = Modifier.layout { measurable, constraints ->
                val stageHeightPx = stageHeight.roundToPx()
                // With a bounded parent, the column takes the larger of the parent's maxHeight and
                // the stage height, so it fills the space but is never shorter than the stage.
                // When the height is unbounded, it is exactly the stage height.
                val targetHeightPx = if (constraints.hasBoundedHeight) {
                    max(constraints.maxHeight, stageHeightPx)
                } else {
                    stageHeightPx
                }
                // Setting minHeight equal to maxHeight pins the column's height, which gives the
                // weight(1f) cash box a definite remainder to fill.
                val placeable = measurable.measure(
                    constraints.copy(
                        minHeight = targetHeightPx,
                        maxHeight = targetHeightPx
                    )
                )
                // If the stage is taller than the parent allows, for example 156px against a
                // maxHeight of 120px, the reported size is clamped to 120px while the content
                // keeps 156px.
                val height = constraints.constrainHeight(targetHeightPx)
                layout(placeable.width, height) {
                    // Placing at the origin means any height beyond the reported size extends
                    // downward.
                    placeable.place(0, 0)
                }
            }.padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The weight fills the height left after the 7.dp spacer and the amount row. The top
            // inset is smaller for the banknote stack.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .padding(top = if (physicalCash) 4.dp else 8.dp),
                contentAlignment = Alignment.Center
            ) {
                // The placeholder receives the currency symbol so an empty stage still shows it.
                EntryCashVisualization(
                    amountText = amount,
                    currency = CurrencyCode.valueOf(currencyCode),
                    effect = cashEffect,
                    repository = customCurrencyRepository,
                    soundEnabled = cashEffectSound,
                    modifier = Modifier.fillMaxSize(),
                    placeholder = { EmptyMoneyStage(symbol) }
                )
            }
            Spacer(Modifier.height(7.dp))
            // The whole row is the tap target, not just the digits.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 5.dp)
                    .contentClickable(role = Role.Button, onClick = onEditAmount),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Bottom
            ) {
                // The 5.dp bottom padding lifts the 19sp symbol to sit near the base of the 42sp
                // figure.
                Text(
                    symbol,
                    Modifier.padding(end = 4.dp, bottom = 5.dp),
                    ActionGold.copy(alpha = .84f),
                    fontSize = 19.sp,
                    fontWeight = FontWeight.SemiBold
                )
                // fill = false lets the amount take less than the remaining width. The shared
                // "amount_input" tag lets tests find the amount on either path.
                FinanceAmount(
                    text = formatEntryAmount(amount),
                    modifier = Modifier
                        .weight(1f, fill = false)
                        .testTag("amount_input"),
                    color = MaterialTheme.colorScheme.onBackground,
                    fontSize = 42.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    minFontSize = with(LocalDensity.current) { 16.dp.toSp() },
                    lineHeight = 50.sp
                )
            }
        }
    }
}
