/*
 * Holds two shared row-scoped button labels for an online card cover library: a retry label from
 * app strings and an OK label from platform strings.
 */
package com.pridavio.monaura.core.designsystem

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

internal object ComposableSingletonsOnlineCardCoverLibraryKt {
  internal val retryLabel: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.online_cover_retry))
  }

  internal val okLabel: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(android.R.string.ok))
  }
}
