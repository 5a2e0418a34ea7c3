/*
 * Shows the controls for a category's custom icon: a preview button that picks or replaces the
 * image, a button that opens the online icon library, and a delete tile that appears only when an
 * image path is set. The panel keeps no state. Each action goes to a caller callback, and the
 * labels and enabled flags are worked out again from path, enabled and loading on every
 * recomposition. A Pro badge sits over the preview only when LocalProUi reports a non-Pro user.
 */
package com.pridavio.monaura.feature.category

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.pridavio.monaura.core.designsystem.CustomIconPreviewButton
import com.pridavio.monaura.core.designsystem.LocalProUi
import com.pridavio.monaura.core.designsystem.MonauraSurfaceColors
import com.pridavio.monaura.core.designsystem.ProBadge

@Composable
fun CategoryCustomIconPanel(
    path: String?,
    enabled: Boolean,
    loading: Boolean,
    onChoose: () -> Unit,
    onRemove: () -> Unit,
    onOnline: () -> Unit,
) {
    val colorScheme = MaterialTheme.colorScheme
    val proUi = LocalProUi.current
    // Without a Pro state the badge stays hidden.
    val proUnlocked = proUi?.isPro ?: true
    val loadingLabel = stringResource(R.string.category_image_loading)
    // A null path picks the choose text; any non-null path, even an empty one, picks the change
    // text.
    val chooseLabel = stringResource(
        if (path == null) R.string.category_image_choose else R.string.category_image_change,
    )
    // Loading wins over the path: with loading true the preview shows the loading text whatever
    // path holds.
    val previewLabel = if (loading) loadingLabel else chooseLabel
    val previewHint = stringResource(R.string.category_image_missing)

    Column(
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        CustomIconPreviewButton(
            path = path,
            actionLabel = previewLabel,
            unavailableLabel = previewHint,
            enabled = enabled,
            loading = loading,
            onChoose = onChoose,
            badge = {
                if (!proUnlocked) {
                    // align(Alignment.TopEnd) works inside the Box scope of the badge slot and
                    // puts the badge in the preview's top-right corner, inset by 12 dp.
                    Box(modifier = Modifier.align(Alignment.TopEnd).padding(12.dp)) {
                        ProBadge()
                    }
                }
            },
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Loading disables this button even when enabled is true: enabled=true with
            // loading=true gives enabled=false.
            TextButton(
                onClick = onOnline,
                enabled = enabled && !loading,
                modifier = Modifier.weight(1f).heightIn(min = 44.dp),
            ) {
                Text(text = stringResource(com.pridavio.monaura.core.designsystem.R.string.online_icon_library))
            }
            // The delete tile's 44 dp size matches the library button's minimum height, so the
            // row's two controls line up.
            if (path != null) {
                Surface(
                    onClick = onRemove,
                    enabled = enabled && !loading,
                    modifier = Modifier.size(44.dp),
                    shape = RoundedCornerShape(12.dp),
                    color = MonauraSurfaceColors.elevated,
                ) {
                    Box(contentAlignment = Alignment.Center) {
                        Icon(
                            imageVector = Icons.Rounded.Delete,
                            contentDescription = stringResource(R.string.category_image_remove),
                            tint = colorScheme.error,
                        )
                    }
                }
            }
        }
    }
}
