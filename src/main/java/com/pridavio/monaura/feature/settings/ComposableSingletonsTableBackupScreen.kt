/*
 * Keeps the backup screen's composable content slots as properties of a singleton object. A
 * heading is built from a vector drawable and three string resources, and two labels take a
 * RowScope receiver.
 */
package com.pridavio.monaura.feature.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource

import com.pridavio.monaura.core.designsystem.SettingsOverviewHeading

internal object ComposableSingletonsTableBackupScreenKt {

  internal val overviewHeading: @Composable ColumnScope.() -> Unit =
    {
      SettingsOverviewHeading(
        ImageVector.vectorResource(id = R.drawable.backup_drive),
        stringResource(R.string.backup_intro),
        stringResource(R.string.csv_data_management),
        stringResource(R.string.backup_portable),
      )
    }

  /**
   * The RowScope receiver lets this label sit only inside row content. Its text uses the theme's
   * error color, while the cancel label sets no color.
   */
  internal val replaceLabel: @Composable RowScope.() -> Unit =
    {
      Text(text = stringResource(R.string.backup_replace), color = MaterialTheme.colorScheme.error)
    }

  internal val cancelLabel: @Composable RowScope.() -> Unit =
    { Text(text = stringResource(R.string.backup_cancel)) }
}
