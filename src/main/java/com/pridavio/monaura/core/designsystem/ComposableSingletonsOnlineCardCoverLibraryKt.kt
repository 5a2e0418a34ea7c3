package com.pridavio.monaura.core.designsystem

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

internal object ComposableSingletonsOnlineCardCoverLibraryKt {
  /**
   * Retry label for the online cover library.
   */
  internal val `lambda$_1711193045`: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.online_cover_retry))
  }

  /**
   * Uses the platform's own OK string rather than an app resource.
   */
  internal val `lambda$_439467373`: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(android.R.string.ok))
  }
}
