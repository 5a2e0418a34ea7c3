/*
 * Supplies the transaction-detail screen's fixed pieces of content as lambdas created once in an
 * object, so each caller gets the same instance across recompositions. Only the string, color and
 * size lookups run when a lambda is composed. Slots with a RowScope receiver fit button content,
 * the one with LazyItemScope fits a lazy list item, and the rest take no receiver.
 */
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

internal object ComposableSingletonsTransactionDetailScreen {
  internal val okLabel: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(android.R.string.ok))
  }

  internal val markRefundedLabel: @Composable () -> Unit = {
    Text(text = stringResource(R.string.history_mark_refunded))
  }

  internal val cancelLabel: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.history_cancel))
  }

  internal val readOnlyHintItem: @Composable LazyItemScope.() -> Unit = {
    DetailReadOnlyHint()
  }

  internal val markReimbursedLabel: @Composable () -> Unit = {
    Text(text = stringResource(R.string.history_mark_reimbursed))
  }

  internal val editLabel: @Composable () -> Unit = {
    Text(text = stringResource(R.string.history_edit))
  }

  /**
   * The color is onSurface at 62% alpha, read from the current MaterialTheme at composition, so it
   * follows whichever color scheme is active. 12sp text on an 18sp line height gives 1.5 line
   * spacing.
   */
  internal val deleteOnlyHintText: @Composable () -> Unit = {
    Text(
      text = stringResource(R.string.history_delete_only_hint),
      modifier = Modifier.padding(18.dp),
      color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.62f),
      fontSize = 12.sp,
      lineHeight = 18.sp
    )
  }

  /**
   * Renders the same text and error color as deleteLabel. Only the receiver differs, so each fits
   * a different slot type.
   */
  internal val deleteButtonLabel: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.history_delete),
        color = MaterialTheme.colorScheme.error)
  }

  internal val deleteLabel: @Composable () -> Unit = {
    Text(text = stringResource(R.string.history_delete),
        color = MaterialTheme.colorScheme.error)
  }

  internal val deleteTitle: @Composable () -> Unit = {
    Text(text = stringResource(R.string.history_delete_title))
  }

  internal val errorTitle: @Composable () -> Unit = {
    Text(text = stringResource(R.string.history_detail_error_title))
  }
}
