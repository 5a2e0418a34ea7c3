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
   * The Close icon takes its content description from earnings_cancel, so accessibility services
   * announce it as cancel rather than by its shape.
   */
  internal val `lambda$165099649`: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Rounded.Close,
      contentDescription = stringResource(R.string.earnings_cancel),
      tint = Ink,
    )
  }

  /**
   * The RowScope receiver lets this label fill a Row-based content slot, such as a button's
   * content.
   */
  internal val `lambda$-786906669`: @Composable RowScope.() -> Unit = {
    Text(
      text = stringResource(R.string.earnings_retry),
    )
  }

  /**
   * This and three other values render the same earnings_ok label, but each is a distinct lambda
   * object.
   */
  internal val `lambda$1675004313`: @Composable RowScope.() -> Unit = {
    Text(
      text = stringResource(R.string.earnings_ok),
    )
  }

  internal val `lambda$1366538610`: @Composable () -> Unit = {
    Text(
      text = stringResource(R.string.earnings_save_title),
    )
  }

  internal val `lambda$-1552245280`: @Composable RowScope.() -> Unit = {
    Text(
      text = stringResource(R.string.earnings_ok),
    )
  }

  internal val `lambda$-1201685119`: @Composable RowScope.() -> Unit = {
    Text(
      text = stringResource(R.string.earnings_save),
    )
  }

  internal val `lambda$2017892633`: @Composable RowScope.() -> Unit = {
    Text(
      text = stringResource(R.string.earnings_ok),
    )
  }

  internal val `lambda$-958065806`: @Composable () -> Unit = {
    Text(
      text = stringResource(R.string.earnings_save_title),
    )
  }

  internal val `lambda$2132152627`: @Composable RowScope.() -> Unit = {
    Text(
      text = stringResource(R.string.earnings_ok),
    )
  }

  internal val `lambda$1389664972`: @Composable () -> Unit = {
    Text(
      text = stringResource(R.string.earnings_save_title),
    )
  }

  /**
   * stringResource resolves during composition, so the text follows the current locale and
   * configuration.
   */
  internal val `lambda$1044749227`: @Composable () -> Unit = {
    Text(
      text = stringResource(R.string.earnings_save_error),
    )
  }
}
