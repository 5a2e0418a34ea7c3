package com.pridavio.monaura.feature.main

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AccountBalanceWallet
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pridavio.monaura.core.designsystem.MonauraAccentColors
import com.pridavio.monaura.core.designsystem.MonauraActionColors

/**
 * Fixed colour rather than a theme colour, so the card stays dark in every theme; the white text
 * and outline below depend on that.
 */
private val DarkCard = Color(0xFF0E0D17)

@Composable
private fun HeaderActionButton(
    action: HeaderAction
) {
    Surface(
        onClick = action.onClick,
        shape = CircleShape,
        color = if (action.isPrimary) {
            // Transparent so the gradient drawn by the inner Box is the only fill of the primary
            // button.
            Color.Transparent
        } else {
            MaterialTheme.colorScheme.surface.copy(alpha = 0.82f)
        },
        border = BorderStroke(
            0.8.dp,
            getDarkOutline()
        ),
        modifier = Modifier.size(44.dp)
    ) {
        Box(
            // Only the primary action fills the button with the gradient.
            modifier = if (action.isPrimary) {
                Modifier
                    .fillMaxSize()
                    .background(getMainActionGradient())
            } else {
                Modifier
            },
            contentAlignment = Alignment.Center
        ) {
            Icon(
                imageVector = action.icon,
                contentDescription = action.description,
                tint = if (action.isPrimary) {
                    // Paired with the gradient fill, so it must change together with
                    // getMainActionGradient.
                    MonauraActionColors.foreground
                } else {
                    MaterialTheme.colorScheme.onBackground.copy(alpha = 0.88f)
                },
                modifier = Modifier.size(19.dp)
            )
        }
    }
}

/**
 * The defaults call stringResource, so they resolve in the current composition's locale; callers
 * may pass their own text.
 */
@Composable
fun EmptyAccountCard(
    title: String = stringResource(R.string.main_no_accounts),
    managementLabel: String = stringResource(R.string.main_account_management)
) {
    // widthIn must come before fillMaxWidth: the cap applies first, then the card fills up to it.
    // On a 360dp-wide parent the card is 300dp; on a 280dp parent it is 280dp.
    Surface(
        modifier = Modifier
            .widthIn(max = 300.dp)
            .fillMaxWidth()
            .height(189.dp),
        shape = RoundedCornerShape(25.dp),
        color = DarkCard,
        border = BorderStroke(
            0.9.dp,
            Color.White
                .copy(alpha = 0.12f)
        )
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(
                10.dp,
                Alignment.CenterVertically
            ),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Icon(
                imageVector = Icons.Rounded.AccountBalanceWallet,
                contentDescription = managementLabel,
                tint = MonauraAccentColors.onDarkSurface,
                modifier = Modifier.size(22.dp)
            )
            // Hard-coded white because the background is always DarkCard.
            Text(
                text = title,
                color = Color.White,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold
            )
            Text(
                text = managementLabel,
                color = Color.White
                    .copy(alpha = 0.5f),
                fontSize = 11.sp
            )
        }
    }
}
