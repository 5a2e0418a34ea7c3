package com.pridavio.monaura.feature.history

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsCategoryTransactionDetailContent {
  /**
   * Retry label, padded 16dp sideways and 12dp vertically, tinted with detailGold rather than
   * a theme color.
   */
  internal val retryText: @Composable () -> Unit = {
    Text(
      text = stringResource(R.string.history_tap_retry),
      modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
      color = detailGold
    )
  }
}
