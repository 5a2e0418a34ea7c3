/*
 * Gates Pro features and shows quota text in Compose. A ProUi holds the membership and an upgrade
 * callback, and screens reach it through LocalProUi. proQuota reads that local and returns text
 * only for non-Pro users. The label and the add action build on proQuota, so they show no quota
 * when no ProUi is provided or the user is Pro.
 */
package com.pridavio.monaura.core.designsystem

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pridavio.monaura.core.domain.ProAccess
import com.pridavio.monaura.core.domain.ProMembership

/** Pro 守卫：权限允许时执行操作，否则打开升级入口。 */
class ProUi(val membership: ProMembership?, val open: () -> Unit) {
    /**
     * Any non-null membership counts as Pro here.
     */
    private val access = ProAccess { membership != null }
    val isPro: Boolean get() = access.isPro
    /**
     * Exactly one of action or open runs, and ProAccess decides which from the used count and the
     * limit.
     */
    fun addition(used: Int, limit: Int, action: () -> Unit) {
        if (access.allowsAddition(used, limit)) action() else open()
    }
    fun restricted(action: () -> Unit) {
        if (isPro) action() else open()
    }
}

/**
 * The null default means screens without a provider show no quota.
 */
val LocalProUi = compositionLocalOf<ProUi?> { null }

/**
 * 非 Pro 用户返回 "已用/上限" 文本；Pro 用户或未提供 ProUi 时返回 null。
 */
@Composable
fun proQuota(
    used: Int,
    limit: Int
): String? {
    val proUi = LocalProUi.current ?: return null
    // Example: a non-Pro user with used 3 and limit 5 gets "3/5".
    return if (proUi.isPro) null else "$used/$limit"
}

/**
 * 仅在有额度文本时显示额度标签。
 */
@Composable
fun ProQuotaLabel(
    used: Int,
    limit: Int,
    color: Color = MaterialTheme.colorScheme.onSurfaceVariant
) {
    // With no quota text, the label emits nothing.
    val quota = proQuota(used, limit) ?: return
    QuotaText(quota, color)
}

@Composable
private fun QuotaText(
    value: String,
    color: Color
) {
    // The tnum feature gives digits a fixed width, so the text width stays steady as the count
    // changes.
    Text(
        text = value,
        color = color,
        fontSize = 11.sp,
        fontWeight = FontWeight.SemiBold,
        softWrap = false,
        maxLines = 1,
        style = MaterialTheme.typography.labelSmall.copy(
            fontFeatureSettings = "tnum"
        )
    )
}

/**
 * Pro 新增操作只渲染一个原子按钮；额度、图标和无障碍文本都在按钮内部。
 */
@Composable
fun ProAddManagementAction(
    description: String,
    used: Int?,
    limit: Int,
    enabled: Boolean,
    onClick: () -> Unit
) {
    // A null used count skips the quota even for non-Pro users.
    val quota = used?.let { proQuota(it, limit) }
    if (quota == null) {
        // Without a quota, the plain management action is used instead of the text button.
        MonauraManagementAction(
            icon = Icons.Rounded.Add,
            description = description,
            onClick = onClick,
            enabled = enabled
        )
        return
    }

    TextButton(
        onClick = onClick,
        modifier = Modifier
            .heightIn(min = MonauraManagementNavigation.touch)
            .semantics {
                // Semantics on the button let a screen reader announce the description with the
                // quota as state, as one element.
                contentDescription = description
                stateDescription = quota
            },
        enabled = enabled,
        contentPadding = PaddingValues(horizontal = 8.dp)
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            QuotaText(
                value = quota,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            // The icon has no description because the button semantics already describe it.
            Icon(
                imageVector = Icons.Rounded.Add,
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = if (enabled) {
                    MaterialTheme.colorScheme.onSurface
                } else {
                    // When disabled, the icon takes the content color that the button provides.
                    LocalContentColor.current
                }
            )
        }
    }
}

@Composable
fun ProBadge(
    modifier: Modifier = Modifier
) {
    val primary = MaterialTheme.colorScheme.primary
    // The badge is a pill filled with primary at 14% alpha, with text in full primary.
    Text(
        text = "PRO",
        modifier = modifier
            .background(
                color = primary.copy(alpha = 0.14f),
                shape = CircleShape
            )
            .padding(
                horizontal = 8.dp,
                vertical = 4.dp
            ),
        color = primary,
        fontSize = 10.sp,
        fontWeight = FontWeight.SemiBold,
        lineHeight = 12.sp,
        softWrap = false,
        maxLines = 1
    )
}
