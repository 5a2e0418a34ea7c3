/*
 * Holds two shared row-scoped badges for transaction rows, each pairing a small outlined icon with
 * a label string. The bar chart badge marks exclusion from statistics, and the pie chart badge
 * marks exclusion from budget.
 */
package com.pridavio.monaura.core.designsystem

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.BarChart
import androidx.compose.material.icons.outlined.PieChart
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object ComposableSingletonsFinanceTransactionRowKt {
  internal val excludedFromStatisticsBadge: @Composable RowScope.() -> Unit = {
    Icon(imageVector = Icons.Outlined.BarChart, contentDescription = null, modifier = Modifier.size(12.dp))
    Text(text = stringResource(R.string.finance_excluded_statistics), fontSize = 10.sp, lineHeight = 12.sp)
  }

  internal val excludedFromBudgetBadge: @Composable RowScope.() -> Unit = {
    Icon(imageVector = Icons.Outlined.PieChart, contentDescription = null, modifier = Modifier.size(12.dp))
    Text(text = stringResource(R.string.finance_excluded_budget), fontSize = 10.sp, lineHeight = 12.sp)
  }
}
