/*
 * Holds fixed composable lambdas in top-level vals so that the same instance can be passed again
 * as content to the field sheets without being rebuilt. The content covers empty states, icons, a
 * remove badge and button labels. Each lambda reads its string resource and theme colors when it
 * is composed, so text and colors follow the current locale and theme. The receiver types match
 * the slots: LazyItemScope for a list item, RowScope for row content such as button labels, and no
 * receiver for plain slots.
 */
package com.pridavio.monaura.core.designsystem.fields

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.PhotoLibrary
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pridavio.monaura.core.designsystem.MonauraSurfaceColors
import com.pridavio.monaura.core.designsystem.R

/**
 * Message shown as an item when the accounts list has no entries. fillMaxWidth together with
 * TextAlign.Center centers the text across the whole list width, with 32dp of padding on every
 * side.
 */
internal val `fieldSheetsAccountsEmpty`: @Composable LazyItemScope.() -> Unit =
    {
        Text(
            text = stringResource(R.string.field_accounts_empty),
            modifier = Modifier
                .fillMaxWidth()
                .padding(32.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
    }

/**
 * Empty state for the image list. Padding comes after heightIn, so the 174dp minimum includes the
 * 24dp padding: with 24dp above and below, the content area is at least 126dp tall. spacedBy with
 * CenterVertically keeps the 48dp circle and the text 12dp apart and centers them together as one
 * group.
 */
internal val `fieldSheetsImagesEmpty`: @Composable () -> Unit =
    {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 174.dp)
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The circle uses ActionGold at 14% alpha behind the same color at full strength on
            // the icon.
            Box(
                modifier = Modifier
                    .size(48.dp)
                    .background(
                        color = ActionGold.copy(alpha = 0.14f),
                        shape = CircleShape,
                    ),
                contentAlignment = Alignment.Center,
            ) {
                // The description is null because the text below already says what the empty state
                // means. The 20dp glyph inside the 48dp circle leaves 14dp of margin on each side.
                Icon(
                    imageVector = Icons.Rounded.PhotoLibrary,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = ActionGold,
                )
            }
            // The 20sp line height keeps wrapped lines of the 15sp semi-bold message evenly
            // spaced.
            Text(
                text = stringResource(R.string.field_images_empty),
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
                lineHeight = 20.sp,
            )
        }
    }

/**
 * No size or tint is given, so the icon uses the default Icon size and the content color of
 * whatever slot it is placed in.
 */
internal val `fieldSheetsPhotoLibraryIcon`: @Composable () -> Unit =
    {
        Icon(
            imageVector = Icons.Rounded.PhotoLibrary,
            contentDescription = null,
        )
    }

/**
 * Small circular badge for removing an image. The outer Box only centers the 28dp circle inside
 * the space it is given.
 */
internal val `fieldSheetsImageRemoveBadge`: @Composable () -> Unit =
    {
        Box(contentAlignment = Alignment.Center) {
            // The background is applied before the border, so the 0.8dp outline is drawn over the
            // elevated fill. At 8% onSurface alpha it gives a faint edge in either theme.
            Box(
                modifier = Modifier
                    .size(28.dp)
                    .background(
                        color = MonauraSurfaceColors.elevated,
                        shape = CircleShape,
                    )
                    .border(
                        width = 0.8.dp,
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.08f),
                        shape = CircleShape,
                    ),
                contentAlignment = Alignment.Center,
            ) {
                // This is the only icon in the file with a content description, so screen readers
                // announce the remove action for this 10dp glyph.
                Icon(
                    imageVector = Icons.Rounded.Close,
                    contentDescription = stringResource(R.string.field_images_remove),
                    modifier = Modifier.size(10.dp),
                )
            }
        }
    }

// Empty slot content.
internal val `fieldSheetsPlaceholder`: @Composable () -> Unit =
    {
    }

/**
 * The RowScope receiver lets this lambda be passed where row content is expected. The Take Photo
 * and Library labels below follow the same pattern.
 */
internal val `fieldSheetsCancelText`: @Composable RowScope.() -> Unit =
    {
        Text(text = stringResource(R.string.field_cancel))
    }

/**
 * Unlike the other labels, this lambda has no receiver, so it fits a plain slot rather than row
 * content.
 */
internal val `fieldSheetsAddImagesText`: @Composable () -> Unit =
    {
        Text(text = stringResource(R.string.field_images_add))
    }

internal val `fieldSheetsTakePhotoText`: @Composable RowScope.() -> Unit =
    {
        Text(text = stringResource(R.string.field_images_take_photo))
    }

internal val `fieldSheetsLibraryText`: @Composable RowScope.() -> Unit =
    {
        Text(text = stringResource(R.string.field_images_library))
    }
