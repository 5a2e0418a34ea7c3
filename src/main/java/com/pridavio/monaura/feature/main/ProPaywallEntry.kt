/*
 * Builds the Pro membership card that opens whatever the caller passes as onClick. The membership
 * plan from LocalProUi decides the texts: with no plan the card shows the upsell action and
 * detail, and with a known plan it shows the view-member action and a line naming that plan. A
 * bordered Surface holds a gradient Column. The Column has a FlowRow with the brand-and-badge
 * group and the action-and-arrow group, then the detail line below it.
 */
package com.pridavio.monaura.feature.main

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowForward
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pridavio.monaura.core.designsystem.R as DesignR
import com.pridavio.monaura.core.designsystem.contentClickable
import com.pridavio.monaura.core.designsystem.LocalProUi
import com.pridavio.monaura.core.domain.ProPlan

@Composable
internal fun ProPaywallEntry(onClick: () -> Unit) {
    val colorScheme = MaterialTheme.colorScheme
    // Both safe calls fold a missing LocalProUi value and a missing membership into the same
    // non-member state that the null branches below handle.
    val membership = LocalProUi.current?.membership
    // This when is used as an expression, so it must cover every ProPlan value plus null. An added
    // plan value needs its own branch here before this compiles.
    val detailRes =
        when (membership?.plan) {
            null -> R.string.main_pro_detail
            ProPlan.MONTHLY -> DesignR.string.pro_monthly_member
            ProPlan.ANNUAL -> DesignR.string.pro_annual_member
            ProPlan.LIFETIME -> DesignR.string.pro_lifetime_member
        }
    val shape = RoundedCornerShape(20.dp)
    val width = 0.8.dp
    val borderColor = colorScheme.primary.copy(alpha = 0.48f)

    // The whole card is one click target. Merged semantics with Role.Button make accessibility
    // services treat the brand, badge, action and detail texts as a single button. The
    // "profile.pro" tag lets UI tests find the card.
    Surface(
        modifier =
            Modifier
                .fillMaxWidth()
                .heightIn(min = 76.dp)
                .testTag("profile.pro")
                .contentClickable(onClick = onClick)
                .semantics(mergeDescendants = true) { role = Role.Button },
        shape = shape,
        color = colorScheme.surface,
        border = BorderStroke(width, borderColor),
    ) {
        // The background comes before the padding in the chain, so the gradient fills the padded
        // area too. It fades from 20% to 4.5% primary alpha across the card.
        Column(
            modifier =
                Modifier
                    .background(
                        brush = Brush.linearGradient(
                            listOf(
                                colorScheme.primary.copy(alpha = 0.20f),
                                colorScheme.primary.copy(alpha = 0.045f),
                            ),
                        ),
                    )
                    .padding(horizontal = 18.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.Start,
        ) {
            // With SpaceBetween, when both groups fit on one line the brand group sits at the
            // start and the action group at the end. On a narrow width the action group wraps to a
            // second line, 6dp below.
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Within FlowRow's scope, this align centres each group vertically on its line
                // when the two groups differ in height.
                Row(
                    modifier = Modifier.align(Alignment.CenterVertically),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // weight(1f, fill = false) lets a long brand name shrink and wrap instead of
                    // pushing the PRO badge out of the row. It still does not stretch the name
                    // when there is spare width.
                    Text(
                        text = stringResource(DesignR.string.brand_name),
                        modifier = Modifier.weight(1f, fill = false),
                        fontSize = 17.sp,
                        fontWeight = FontWeight.SemiBold,
                        lineHeight = 22.sp,
                    )
                    // RoundedCornerShape(50) takes a percentage, so this background is a pill
                    // whatever the badge width.
                    Text(
                        text = "PRO",
                        modifier =
                            Modifier
                                .background(colorScheme.primary, RoundedCornerShape(50))
                                .padding(horizontal = 8.dp, vertical = 4.dp),
                        color = colorScheme.onPrimary,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 1.4.sp,
                        lineHeight = 12.sp,
                    )
                }
                Row(
                    modifier = Modifier.align(Alignment.CenterVertically),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Null plan uses the same test as the null branch of detailRes, so the action
                    // label and the detail line always describe the same state.
                    Text(
                        text = stringResource(
                            if (membership?.plan == null) R.string.main_pro_action else DesignR.string.pro_view_member,
                        ),
                        modifier = Modifier.weight(1f, fill = false),
                        color = colorScheme.primary,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold,
                        lineHeight = 16.sp,
                    )
                    // The 6dp padding inside the 24dp circle leaves a 12dp arrow. The description
                    // is null because the arrow only decorates the merged button.
                    Icon(
                        imageVector = Icons.AutoMirrored.Rounded.ArrowForward,
                        modifier =
                            Modifier
                                .size(24.dp)
                                .background(colorScheme.primary, CircleShape)
                                .padding(6.dp),
                        contentDescription = null,
                        tint = colorScheme.onPrimary,
                    )
                }
            }
            // This line sits under the FlowRow at full width and shows the string picked into
            // detailRes for the current plan.
            Text(
                text = stringResource(detailRes),
                color = colorScheme.onSurfaceVariant,
                fontSize = 12.sp,
                lineHeight = 16.sp,
            )
        }
    }
}
