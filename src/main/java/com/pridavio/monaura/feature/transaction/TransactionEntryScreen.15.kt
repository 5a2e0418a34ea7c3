package com.pridavio.monaura.feature.transaction

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pridavio.monaura.core.designsystem.ContentSurface
import com.pridavio.monaura.core.designsystem.SpatialWalletCard
import com.pridavio.monaura.core.designsystem.contentClickable
import com.pridavio.monaura.core.designsystem.fields.formatFieldAccountBalance
import com.pridavio.monaura.core.domain.TransactionAccountOption

// This part of TransactionEntryScreen.kt holds the account-related composables:
// a currency pill, an account card that falls back to a placeholder, and the
// placeholder card itself. It uses these members declared in other parts:
//   private fun categoryColor(value: String): Color
//   private fun currencySymbol(code: String): String
@Composable
private fun CurrencyPill(
    code: String,
    onClick: () -> Unit,
) {
    // The fixed 44dp height keeps the pill the same size whatever the code's length.
    ContentSurface(
        onClick = onClick,
        modifier = Modifier.height(44.dp),
        shape = CircleShape,
        containerColor = MaterialTheme.colorScheme.surface,
        border = BorderStroke(0.8.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.5f)),
    ) {
        // Renders the symbol, then the code with a trailing chevron, e.g. "<symbol> USD⌄".
        Text(
            "${currencySymbol(code)} $code⌄",
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 11.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}

@Composable
private fun AccountCard(
    account: TransactionAccountOption?,
    placeholder: String,
    onClick: () -> Unit,
    width: androidx.compose.ui.unit.Dp = 200.dp,
) {
    if (account == null) {
        // With no account, a placeholder of the same footprint is shown instead; its height is
        // width divided by 1.5873016, so the default 200dp width gives about 126dp.
        PlaceholderAccountCard(placeholder, onClick, width = width, height = width / 1.5873016f)
        // Returning here keeps the account card from rendering with a null account.
        return
    }
    val tint = categoryColor(account.color)
    // A blank icon falls back by account type: "creditcard" for type "credit" and
    // "creditcard.fill" for every other type.
    SpatialWalletCard(
        accountName = account.name,
        balance = formatFieldAccountBalance(account),
        holderName = account.lastFourDigits,
        networkLabel = account.icon.ifBlank { if (account.type == "credit") "creditcard" else "creditcard.fill" },
        color    = tint,
        coverImagePath = account.cardCoverImagePath,
        customIconPath = account.customIconPath,
        modifier = Modifier
            .width(width)
            .contentClickable(role = Role.Button, onClick = onClick),
    )
}

@Composable
private fun PlaceholderAccountCard(
    text: String,
    onClick: () -> Unit,
    width: androidx.compose.ui.unit.Dp,
    height: androidx.compose.ui.unit.Dp,
) {
    // Cards 150dp wide or narrower get the smaller 13dp corner radius; wider ones get 17dp.
    val cardRadius = if (width <= 150.dp) 13.dp else 17.dp
    val shape = RoundedCornerShape(cardRadius)
    ContentSurface(
        onClick = onClick,
        modifier = Modifier
            .width(width)
            .height(height)
            .drawBehind {
                // The dashed outline reuses cardRadius so it follows the surface's rounded shape;
                // the pattern is a 5dp dash then a 4dp gap, with a 1dp stroke.
                drawRoundRect(
                    color = Color.White.copy(alpha = 0.27f),
                    cornerRadius = CornerRadius(cardRadius.toPx()),
                    style = Stroke(
                        width = 1.dp.toPx(),
                        pathEffect = PathEffect.dashPathEffect(
                            floatArrayOf(5.dp.toPx(), 4.dp.toPx()),
                        ),
                    ),
                )
            },
        shape = shape,
        containerColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.045f),
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            Text(
                "+",
                color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f),
                fontSize = 28.sp,
                fontWeight = FontWeight.Light,
            )
            Spacer(Modifier.height(4.dp))
            Text(
                text,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
            )
        }
    }
}
