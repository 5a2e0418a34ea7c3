package com.pridavio.monaura.feature.history

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Reusable history-screen content. Each lambda reads only resources, theme and gold, so one
 * instance serves every use.
 */
internal object ComposableSingletonsTransactionHistoryScreen {
  /**
   * The error row is one lambda: icon, 12dp gap, then a title over a retry hint. As a single block
   * it fills one parameterless slot.
   */
  internal val `lambda$1761348324`: @Composable () -> Unit = {
    Row(modifier = Modifier.padding(18.dp), verticalAlignment = Alignment.CenterVertically) {
      // The icon has no content description, so accessibility services rely on the text beside it.
      Icon(
        imageVector = Icons.Rounded.Refresh,
        contentDescription = null,
        tint = gold
      )
      Spacer(modifier = Modifier.width(12.dp))
      Column(horizontalAlignment = Alignment.Start) {
        Text(
          text = stringResource(R.string.history_load_failed),
          fontWeight = FontWeight.SemiBold
        )
        // The hint is dimmed to 52% of onSurface at 11sp so it reads below the semibold title.
        Text(
          text = stringResource(R.string.history_tap_retry),
          color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.52f),
          fontSize = 11.sp
        )
      }
    }
  }

  internal val `lambda$_1155478646`: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.history_tap_retry))
  }

  internal val `lambda$_1346528404`: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.history_apply))
  }

  internal val `lambda$_911882534`: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.batch_cancel))
  }

  internal val `lambda$_1410424650`: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.batch_select))
  }

  /**
   * This is the framework's ok string, translated by the platform rather than app resources.
   */
  internal val `lambda$_963918386`: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(android.R.string.ok))
  }

  internal val `lambda$_1247927363`: @Composable () -> Unit = {
    Text(text = stringResource(R.string.history_edit))
  }

  internal val `lambda$_668657004`: @Composable () -> Unit = {
    Text(text = stringResource(R.string.batch_select))
  }

  /**
   * The loading placeholder is shown as a lazy list item and can only go where a LazyItemScope
   * body is expected.
   */
  internal val `lambda$_653726130`: @Composable LazyItemScope.() -> Unit = {
    LoadingState()
  }

  internal val `lambda$_240857605`: @Composable () -> Unit = {
    Text(text = stringResource(R.string.history_mark_reimbursed))
  }

  internal val `lambda$_1884806374`: @Composable () -> Unit = {
    Text(text = stringResource(R.string.history_mark_refunded))
  }

  internal val `lambda$_768500096`: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.history_clear))
  }

  internal val `lambda$172069005`: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.history_tap_retry))
  }

  internal val `lambda$199555498`: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.history_cancel))
  }

  /**
   * Undo is gold and bold so the action stands out from the row's other text.
   */
  internal val `lambda$208544193`: @Composable RowScope.() -> Unit = {
    Text(
      text = stringResource(R.string.history_undo),
      color = gold,
      fontWeight = FontWeight.Bold
    )
  }

  /**
   * Delete takes the theme error color to mark it destructive. This row form and the parameterless
   * one below fit different slots.
   */
  internal val `lambda$283245344`: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.history_delete),
        color = MaterialTheme.colorScheme.error)
  }

  internal val `lambda$517910119`: @Composable () -> Unit = {
    Text(text = stringResource(R.string.history_detail_error_title))
  }

  internal val `lambda$766212153`: @Composable () -> Unit = {
    Text(text = stringResource(R.string.history_delete),
        color = MaterialTheme.colorScheme.error)
  }

  internal val `lambda$930538663`: @Composable () -> Unit = {
    Text(text = stringResource(R.string.history_delete_title))
  }

  internal val `lambda$1403091164`: @Composable () -> Unit = {
    Text(text = stringResource(R.string.history_copy))
  }

  internal val `lambda$1521987874`: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.history_cancel))
  }

  internal val `lambda$1022806364`: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.history_clear))
  }

  internal val `lambda$2107411782`: @Composable LazyItemScope.() -> Unit = {
    LoadingState()
  }
}
