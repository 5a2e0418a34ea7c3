/*
 * Holds the batch-selection screen's fixed labels as lambdas stored in an object, so each is
 * created once and callers pass the same instance on every recomposition. Strings are still
 * resolved through stringResource each time a lambda composes. Labels with a RowScope receiver fit
 * button content slots, and the error title takes no receiver.
 */
package com.pridavio.monaura.feature.history

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.pridavio.monaura.core.designsystem.TransactionBatchTokens

internal object ComposableSingletonsTransactionBatchSelection {
  internal val cancelLabel: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.batch_cancel))
  }

  /**
   * Size comes from TransactionBatchTokens.actionText and weight is forced to Normal, whereas the
   * cancel and OK labels take both from the surrounding text style.
   */
  internal val clearLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = stringResource(R.string.batch_clear),
      fontSize = TransactionBatchTokens.actionText,
      fontWeight = FontWeight.Normal
    )
  }

  internal val undoLabel: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.batch_undo),
        fontSize = TransactionBatchTokens.feedbackText)
  }

  internal val errorTitle: @Composable () -> Unit = {
    Text(text = stringResource(R.string.batch_error))
  }

  internal val okLabel: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.batch_ok))
  }
}
