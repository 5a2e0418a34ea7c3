/*
 * Holds composable lambdas as properties of a singleton object, so each is built once and can be
 * handed to any ColumnScope content slot. One passes a single string resource to InfoBody. The
 * other lays out a fixed list of three label-and-icon pairs as full-width rows, with dividers
 * between them.
 */
package com.pridavio.monaura.feature.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.Payments
import androidx.compose.material.icons.rounded.PieChart
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object ComposableSingletonsSettingsInformationScreenKt {

  internal val ideaBody: @Composable ColumnScope.() -> Unit =
    {
      InfoBody(R.string.info_about_3)
    }

  /**
   * Rows are drawn in list order. withIndex supplies each position so that only rows after the
   * first get a divider above them: three entries give two dividers.
   */
  internal val valueRows: @Composable ColumnScope.() -> Unit =
    {
      for ((index, entry) in (listOf(

              R.string.info_about_5 to Icons.Rounded.Payments,

              R.string.info_about_6 to Icons.Rounded.PieChart,

              R.string.info_about_8 to Icons.Rounded.Lock,

      )).withIndex()) {
        val (label, icon) = entry
        // Separator between consecutive rows only
        if (index > 0) HorizontalDivider(color = MaterialTheme.colorScheme.onSurface.copy(0.08f))
        // Each row is at least 62dp tall and can grow with its content. Merging descendants in
        // semantics makes the icon and the label form one accessibility node.
        Row(
          modifier = Modifier.fillMaxWidth()
            .heightIn(min = 62.dp)
            .padding(horizontal = 14.dp)
            .semantics(mergeDescendants = true) {  },
          horizontalArrangement = Arrangement.spacedBy(12.dp),
          verticalAlignment = Alignment.CenterVertically
        ) {
          // The icon comes first, with Arrangement.spacedBy putting 12dp between it and the label
          // text.
          InfoIcon(icon)
          Text(
            text = stringResource(label),
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium
          )
        }
      }
    }
}
