/*
 * Supplies fixed composable lambdas for the earnings screen: a close icon tinted with Ink and
 * several text labels read from string resources. Each val is built once when the object is first
 * used, so callers get the same lambda on every recomposition. Several vals show identical strings
 * but are separate instances.
 */
package com.pridavio.monaura.feature.main.earnings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.pridavio.monaura.feature.main.R

/** Static Compose lambdas with no captured state, hoisted to avoid recreating immutable UI objects. */
object ComposableSingletonsEarningsScreen {

  /**
   * The icon's accessibility description is the earnings_cancel string.
   */
  internal val closeIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Rounded.Close,
      contentDescription = stringResource(R.string.earnings_cancel),
      tint = Ink,
    )
  }

  /**
   * Its RowScope receiver matches slots typed RowScope.() -> Unit, such as Material3 button
   * content.
   */
  internal val retryLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = stringResource(R.string.earnings_retry),
    )
  }

  /**
   * Same text as okLabel, okLabel2 and okLabel3.
   */
  internal val errorOkLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = stringResource(R.string.earnings_ok),
    )
  }

  /**
   * Without a receiver, it fits plain composable slots such as a dialog title.
   */
  internal val settingsTitle: @Composable () -> Unit = {
    Text(
      text = stringResource(R.string.earnings_save_title),
    )
  }

  internal val okLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = stringResource(R.string.earnings_ok),
    )
  }

  internal val saveLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = stringResource(R.string.earnings_save),
    )
  }

  internal val okLabel2: @Composable RowScope.() -> Unit = {
    Text(
      text = stringResource(R.string.earnings_ok),
    )
  }

  internal val settingsTitle2: @Composable () -> Unit = {
    Text(
      text = stringResource(R.string.earnings_save_title),
    )
  }

  internal val okLabel3: @Composable RowScope.() -> Unit = {
    Text(
      text = stringResource(R.string.earnings_ok),
    )
  }

  internal val settingsTitle3: @Composable () -> Unit = {
    Text(
      text = stringResource(R.string.earnings_save_title),
    )
  }

  /**
   * Shows the earnings_save_error string as plain text.
   */
  internal val saveErrorText: @Composable () -> Unit = {
    Text(
      text = stringResource(R.string.earnings_save_error),
    )
  }
}
