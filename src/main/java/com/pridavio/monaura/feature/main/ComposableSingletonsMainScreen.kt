/*
 * Holds composable lambdas as fields of one object, so each is built once and every caller gets
 * the same instance; three of them show localized text, and one just invokes the content it is
 * given.
 */
package com.pridavio.monaura.feature.main

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object ComposableSingletonsMainScreen {

    // Renders the given content unchanged.
    internal val passThroughContent: @Composable (@Composable () -> Unit) -> Unit = { content ->
            content()
    }

    /**
     * Has a RowScope receiver, so it fits only row-scoped slots; its string comes from the budget
     * feature's resources, not this module's.
     */
    internal val budgetRetryLabel: @Composable RowScope.() -> Unit = { Text(text = stringResource(com.pridavio.monaura.feature.budget.R.string.budget_retry)) }

    /**
     * Colour is read from MaterialTheme during composition, so it follows whichever theme wraps
     * the caller.
     */
    internal val ratesUnavailableText: @Composable () -> Unit = { Text(text = stringResource(R.string.main_rates_unavailable), modifier = Modifier.padding(14.dp), color = MaterialTheme.colorScheme.onSurface, fontSize = 12.sp, lineHeight = 17.sp) }

    /**
     * onPrimary is the theme colour for content drawn on a primary-coloured background.
     */
    internal val retryButtonText: @Composable () -> Unit = { Text(text = stringResource(R.string.main_retry), modifier = Modifier.padding(horizontal = 20.dp, vertical = 12.dp), color = MaterialTheme.colorScheme.onPrimary, fontWeight = FontWeight.SemiBold) }
}
