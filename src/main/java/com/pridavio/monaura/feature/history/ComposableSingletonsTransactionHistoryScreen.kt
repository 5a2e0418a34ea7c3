/*
 * Gathers the history screen's fixed labels, list items and a load-error row as lambdas created
 * once when the object is first used, so callers pass identical instances on each recomposition.
 * The receiver type decides where each one fits: RowScope for button content, LazyItemScope for
 * lazy list items, and no receiver for plain slots. Several vals render the same string and differ
 * only in receiver or styling. For example, deleteButtonLabel and deleteMenuLabel both show
 * history_delete in the error color.
 */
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
  internal val loadErrorRow: @Composable () -> Unit = {
    Row(modifier = Modifier.padding(18.dp), verticalAlignment = Alignment.CenterVertically) {
      // With a null contentDescription, screen readers skip the icon and read the two texts beside
      // it, which already state the failure and the retry.
      Icon(
        imageVector = Icons.Rounded.Refresh,
        contentDescription = null,
        tint = gold
      )
      Spacer(modifier = Modifier.width(12.dp))
      // Start alignment keeps both lines flush left even when the retry hint is shorter than the
      // title.
      Column(horizontalAlignment = Alignment.Start) {
        Text(
          text = stringResource(R.string.history_load_failed),
          fontWeight = FontWeight.SemiBold
        )
        // The hint is dimmed to 52% of onSurface and set at 11sp, so it reads as secondary to the
        // semibold title above it.
        Text(
          text = stringResource(R.string.history_tap_retry),
          color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.52f),
          fontSize = 11.sp
        )
      }
    }
  }

  internal val retryLabel: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.history_tap_retry))
  }

  internal val applyLabel: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.history_apply))
  }

  internal val batchCancelLabel: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.batch_cancel))
  }

  internal val selectButtonLabel: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.batch_select))
  }

  internal val okLabel: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(android.R.string.ok))
  }

  internal val editLabel: @Composable () -> Unit = {
    Text(text = stringResource(R.string.history_edit))
  }

  internal val selectMenuLabel: @Composable () -> Unit = {
    Text(text = stringResource(R.string.batch_select))
  }

  /**
   * Renders exactly what loadingItem renders. The two are separate instances, so a caller should
   * keep passing the same one to keep its parameter stable.
   */
  internal val homeLoadingItem: @Composable LazyItemScope.() -> Unit = {
    LoadingState()
  }

  internal val markReimbursedLabel: @Composable () -> Unit = {
    Text(text = stringResource(R.string.history_mark_reimbursed))
  }

  internal val markRefundedLabel: @Composable () -> Unit = {
    Text(text = stringResource(R.string.history_mark_refunded))
  }

  internal val clearLabel: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.history_clear))
  }

  /**
   * Same text as retryLabel, since both resolve history_tap_retry, so changing that string changes
   * both.
   */
  internal val retryButtonLabel: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.history_tap_retry))
  }

  internal val filterCancelLabel: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.history_cancel))
  }

  /**
   * Unlike the other labels, it sets its own gold color and bold weight on the Text. These
   * override the content color and style of the button it sits in.
   */
  internal val undoLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = stringResource(R.string.history_undo),
      color = gold,
      fontWeight = FontWeight.Bold
    )
  }

  internal val deleteButtonLabel: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.history_delete),
        color = MaterialTheme.colorScheme.error)
  }

  internal val detailErrorTitle: @Composable () -> Unit = {
    Text(text = stringResource(R.string.history_detail_error_title))
  }

  internal val deleteMenuLabel: @Composable () -> Unit = {
    Text(text = stringResource(R.string.history_delete),
        color = MaterialTheme.colorScheme.error)
  }

  internal val deleteTitle: @Composable () -> Unit = {
    Text(text = stringResource(R.string.history_delete_title))
  }

  internal val copyLabel: @Composable () -> Unit = {
    Text(text = stringResource(R.string.history_copy))
  }

  internal val deleteCancelLabel: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.history_cancel))
  }

  internal val clearButtonLabel: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.history_clear))
  }

  internal val loadingItem: @Composable LazyItemScope.() -> Unit = {
    LoadingState()
  }
}
