/*
 * Holds fixed composable lambdas for the image source chooser: its title, the Photos, Files, Retry
 * and Cancel labels, and the failure message. Each lambda resolves its string resource when it is
 * composed, and the RowScope receivers match row content slots.
 */
package com.pridavio.monaura.core.designsystem.fields

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.pridavio.monaura.core.designsystem.R

// Empty slot content.
internal val `imageSourcePlaceholder`: @Composable () -> Unit =
    {
    }

internal val `imageSourceCancelText`: @Composable RowScope.() -> Unit =
    {
        Text(text = stringResource(R.string.image_source_cancel))
    }

internal val `imageSourceTitle`: @Composable () -> Unit =
    {
        Text(text = stringResource(R.string.image_source_title))
    }

internal val `imageSourcePhotosText`: @Composable RowScope.() -> Unit =
    {
        Text(text = stringResource(R.string.image_source_photos))
    }

internal val `imageSourceFilesText`: @Composable RowScope.() -> Unit =
    {
        Text(text = stringResource(R.string.image_source_files))
    }

internal val `imageSourceRetryText`: @Composable RowScope.() -> Unit =
    {
        Text(text = stringResource(R.string.image_source_retry))
    }

/**
 * Renders the same cancel string as imageSourceCancelText, but as a separate val so the failure
 * state has its own lambda instance.
 */
internal val `imageSourceFailedCancelText`: @Composable RowScope.() -> Unit =
    {
        Text(text = stringResource(R.string.image_source_cancel))
    }

internal val `imageSourceFailedText`: @Composable () -> Unit =
    {
        Text(text = stringResource(R.string.image_source_failed))
    }
