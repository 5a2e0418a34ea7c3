/*
 * Draws a small icon for a rule's category, sized RuleUi.smallIcon: an error-outline icon when no
 * category is given, otherwise the category's own icon, tinted with the theme's onSurfaceVariant
 * colour and given its custom icon path.
 */
package com.pridavio.monaura.screenshot

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ErrorOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.pridavio.monaura.core.designsystem.CategoryEntityIcon
import com.pridavio.monaura.core.domain.ManagedCategory

internal class RuleCategoryIcon(private val category: ManagedCategory?) {
    @Composable
    operator fun invoke() {
        if (category == null) {
            // The null second argument leaves this Icon without a content description.
            Icon(Icons.Rounded.ErrorOutline, null, Modifier.size(RuleUi.smallIcon))
        } else {
            CategoryEntityIcon(
                category.icon, null, Modifier.size(RuleUi.smallIcon),
                MaterialTheme.colorScheme.onSurfaceVariant, category.customIconPath
            )
        }
    }
}
