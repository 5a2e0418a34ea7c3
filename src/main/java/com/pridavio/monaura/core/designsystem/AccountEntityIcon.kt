/*
 * Renders an account's icon either from a custom image path or from a built-in vector chosen by a
 * symbol string. AccountEntityIcon uses the custom image when the path has any non-whitespace
 * text, and otherwise draws AccountSystemIcon. AccountSystemIcon looks for ".circle" and ".fill"
 * markers in the symbol to choose the circular background, the border and the glyph color.
 * accountSymbolVector maps the same symbol to a Material icon and falls back to the outlined
 * credit card for unknown symbols.
 */
package com.pridavio.monaura.core.designsystem

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.TrendingUp
import androidx.compose.material.icons.filled.AttachMoney
import androidx.compose.material.icons.filled.CardGiftcard
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.PieChart
import androidx.compose.material.icons.filled.ShoppingBag
import androidx.compose.material.icons.filled.AccountBalance
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.Apartment
import androidx.compose.material.icons.filled.CreditCard
import androidx.compose.material.icons.filled.CurrencyYen
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material.icons.outlined.AccountBalance
import androidx.compose.material.icons.outlined.AccountBalanceWallet
import androidx.compose.material.icons.outlined.Apartment
import androidx.compose.material.icons.outlined.AttachMoney
import androidx.compose.material.icons.outlined.CardGiftcard
import androidx.compose.material.icons.outlined.CreditCard
import androidx.compose.material.icons.outlined.CurrencyBitcoin
import androidx.compose.material.icons.outlined.CurrencyPound
import androidx.compose.material.icons.outlined.CurrencyYen
import androidx.compose.material.icons.outlined.DirectionsCar
import androidx.compose.material.icons.outlined.EuroSymbol
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.PieChart
import androidx.compose.material.icons.outlined.ShoppingBag
import androidx.compose.material.icons.outlined.ShoppingCart
import androidx.compose.material.icons.rounded.Payments
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun AccountEntityIcon(
    symbol: String,
    customIconPath: String?,
    tint: Color,
    imageSize: Dp,
    symbolSize: Dp,
) {
    // The safe call combined with "== true" treats null, empty and whitespace-only paths as
    // absent, so all of them go straight to the system icon.
    if (customIconPath?.isNotBlank() == true) {
        // Corner radius is 20% of imageSize, so 40.dp gives 8.dp corners. The same system icon at
        // symbolSize is passed to EntityMediaImage as its fallback content.
        EntityMediaImage(
            path = customIconPath,
            modifier = Modifier
                .size(imageSize)
                .clip(RoundedCornerShape(imageSize * 0.2f)),
            contentScale = ContentScale.Crop,
            fallback = {
                AccountSystemIcon(
                    symbol = symbol,
                    tint = tint,
                    modifier = Modifier.size(symbolSize),
                )
            },
        )
    } else {
        AccountSystemIcon(
            symbol = symbol,
            tint = tint,
            modifier = Modifier.size(symbolSize),
        )
    }
}

@Composable
fun AccountSystemIcon(
    symbol: String,
    tint: Color,
    modifier: Modifier = Modifier,
) {
    // contains matches ".circle" anywhere but endsWith needs ".fill" last: "yensign.circle.fill"
    // sets both flags, "creditcard.fill" sets only the filled flag, and "chart.pie" sets neither.
    val isCircleSymbol = symbol.contains(".circle")
    val isFilledSymbol = symbol.endsWith(".fill")
    // Only a symbol that is both circle and filled gets a solid disc in the tint color. Filled
    // symbols without a circle stay transparent.
    val backgroundColor = when {
        isCircleSymbol && isFilledSymbol -> tint
        else -> Color.Transparent
    }

    Surface(
        modifier = modifier,
        shape = CircleShape,
        color = backgroundColor,
        border = if (isCircleSymbol && !isFilledSymbol) {
            BorderStroke(1.dp, tint)
        } else {
            null
        },
    ) {
        Box(contentAlignment = Alignment.Center) {
            // Circle symbols shrink the glyph to 70% of the surface so it sits inside the ring or
            // disc. Other symbols fill the whole size.
            Icon(
                imageVector = accountSymbolVector(symbol),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(if (isCircleSymbol) 0.7f else 1f),
                // Filled circles use the tint as background, so the glyph takes a contrasting color
                tint = if (isCircleSymbol && isFilledSymbol) {
                    // With a threshold of 0.5, a white tint (luminance 1) gets a black glyph and a
                    // dark blue tint gets a white one.
                    if (tint.luminance() > 0.5f) Color.Black else Color.White
                } else {
                    tint
                },
            )
        }
    }
}

/**
 * Matching is on the exact, case-sensitive string. Unlisted symbols such as "eurosign.circle.fill"
 * fall back to the outlined CreditCard. Because AccountSystemIcon reads the suffixes on its own,
 * such a symbol still gets a filled disc with a credit card glyph.
 */
fun accountSymbolVector(symbol: String): ImageVector = when (symbol) {
    "house.fill" -> Icons.Filled.Home
    "house" -> Icons.Outlined.Home
    "car.fill" -> Icons.Filled.DirectionsCar
    "car" -> Icons.Outlined.DirectionsCar
    "cart.fill" -> Icons.Filled.ShoppingCart
    "cart" -> Icons.Outlined.ShoppingCart
    "bag.fill" -> Icons.Filled.ShoppingBag
    "bag" -> Icons.Outlined.ShoppingBag
    "lock.fill" -> Icons.Filled.Lock
    "lock" -> Icons.Outlined.Lock
    "creditcard.fill" -> Icons.Filled.CreditCard
    "creditcard" -> Icons.Outlined.CreditCard
    "creditcard.circle.fill" -> Icons.Filled.CreditCard
    "creditcard.circle" -> Icons.Outlined.CreditCard
    "giftcard.fill" -> Icons.Filled.CardGiftcard
    "giftcard" -> Icons.Outlined.CardGiftcard
    "banknote" -> Icons.Rounded.Payments
    "yensign.circle.fill" -> Icons.Filled.CurrencyYen
    "yensign.circle" -> Icons.Outlined.CurrencyYen
    "eurosign.circle" -> Icons.Outlined.EuroSymbol
    "dollarsign.circle.fill" -> Icons.Filled.AttachMoney
    "dollarsign.circle" -> Icons.Outlined.AttachMoney
    "sterlingsign.circle" -> Icons.Outlined.CurrencyPound
    "bitcoinsign.circle" -> Icons.Outlined.CurrencyBitcoin
    "chart.pie.fill" -> Icons.Filled.PieChart
    "chart.pie" -> Icons.Outlined.PieChart
    "wallet.pass" -> Icons.Outlined.AccountBalanceWallet
    "wallet.pass.fill" -> Icons.Filled.AccountBalanceWallet
    "building.columns.fill" -> Icons.Filled.AccountBalance
    "building.columns" -> Icons.Outlined.AccountBalance
    "building.2.fill" -> Icons.Filled.Apartment
    "building.2" -> Icons.Outlined.Apartment
    "chart.line.uptrend.xyaxis" -> Icons.AutoMirrored.Outlined.TrendingUp
    "payments" -> Icons.Rounded.Payments
    else -> Icons.Outlined.CreditCard
}
