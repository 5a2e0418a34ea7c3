package com.pridavio.monaura.feature.history

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Reusable detail-screen labels; each reads only resources and theme, so one instance serves every
 * use.
 */
internal object ComposableSingletonsTransactionDetailScreen {
  /**
   * This is the framework's ok string, so its translation comes from the platform, not app
   * resources.
   */
  internal val `lambda$_2069571330`: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(android.R.string.ok))
  }

  internal val `lambda$_1618795524`: @Composable () -> Unit = {
    Text(text = stringResource(R.string.history_mark_refunded))
  }

  internal val `lambda$_1276356309`: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.history_cancel))
  }

  /**
   * The LazyItemScope receiver makes this usable only as a lazy list item body.
   */
  internal val `lambda$_1016599577`: @Composable LazyItemScope.() -> Unit = {
    DetailReadOnlyHint()
  }

  internal val `lambda$_592207587`: @Composable () -> Unit = {
    Text(text = stringResource(R.string.history_mark_reimbursed))
  }

  internal val `lambda$614065076`: @Composable () -> Unit = {
    Text(text = stringResource(R.string.history_edit))
  }

  /**
   * The hint is drawn at 62% of onSurface so it stays muted yet follows the active theme.
   */
  internal val `lambda$864486954`: @Composable () -> Unit = {
    Text(
      text = stringResource(R.string.history_delete_only_hint),
      modifier = Modifier.padding(18.dp),
      color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.62f),
      fontSize = 12.sp,
      lineHeight = 18.sp
    )
  }

  /**
   * Same text and color as the next lambda, but the receivers differ, so they fit different slots.
   */
  internal val `lambda$1472527085`: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.history_delete),
        color = MaterialTheme.colorScheme.error)
  }

  internal val `lambda$1649583835`: @Composable () -> Unit = {
    Text(text = stringResource(R.string.history_delete),
        color = MaterialTheme.colorScheme.error)
  }

  internal val `lambda$1754294342`: @Composable () -> Unit = {
    Text(text = stringResource(R.string.history_delete_title))
  }

  internal val `lambda$1879567877`: @Composable () -> Unit = {
    Text(text = stringResource(R.string.history_detail_error_title))
  }
}
