package com.pridavio.monaura.feature.settings

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.RadioButtonUnchecked
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pridavio.monaura.core.domain.ProPlan

// Draws one selectable subscription plan with its title, price and period.
@Composable
private fun PlanCard(
    plan: ProPlan,
    price: String?,
    selected: Boolean,
    choose: () -> Unit,
    modifier: Modifier
) {
    val colors = MaterialTheme.colorScheme
    val title = stringResource(plan.title)
    val period = stringResource(plan.period)
    // A missing price shows a dash, so the card still renders and its spoken description never
    // says null.
    val priceText = price ?: "—"
    // The test tag uses the lowercased plan name, so a name of ANNUAL gives "paywall.plan.annual".
    Surface(
        modifier = modifier
            .heightIn(min = ProStyle.planHeight)
            .testTag("paywall.plan.${plan.name.lowercase()}")
            .selectable(
                selected = selected,
                role = Role.RadioButton,
                onClick = choose,
            )
            .clearAndSetSemantics {
                // Child semantics are cleared, so a screen reader announces one node reading
                // title, price and period in visual order.
                contentDescription = "$title, $priceText, $period"
                role = Role.RadioButton
                // The property is set from the parameter of the same name.
                this.selected = selected
                // The accessibility action calls the same choose as the tap and returns true to
                // report it handled.
                onClick { choose(); true }
            },
        shape = RoundedCornerShape(20.dp),
        color = if (selected) colors.primary.copy(alpha = 0.13f) else colors.surface,
        border = BorderStroke(
            ProStyle.border,
            if (selected) colors.primary else colors.outlineVariant,
        ),
    ) {
        Column(
            modifier = Modifier
                .padding(horizontal = 10.dp, vertical = 13.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(verticalAlignment = Alignment.Top) {
                // The weight lets the title fill the free width, which pins the icon to the right
                // edge.
                Text(
                    text = title,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium,
                    modifier = Modifier.weight(1f),
                )
                // No description here because the card's role and selected state already announce
                // selection.
                Icon(
                    imageVector = if (selected) Icons.Rounded.CheckCircle else Icons.Rounded.RadioButtonUnchecked,
                    contentDescription = null,
                    modifier = Modifier.size(17.dp),
                    tint = if (selected) colors.primary else colors.onSurfaceVariant,
                )
            }
            Text(text = priceText, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
            Text(text = period, color = colors.onSurfaceVariant, fontSize = 11.sp)
        }
    }
}
