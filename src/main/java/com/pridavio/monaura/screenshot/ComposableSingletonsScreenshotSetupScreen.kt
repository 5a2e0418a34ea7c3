/*
 * Holds the setup screen's fixed composable pieces as shared top-level values: row-scoped
 * localized button labels plus one rule icon. Each value renders one string resource, so callers
 * reuse the same lambda across compositions.
 */
package com.pridavio.monaura.screenshot

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Rule
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.pridavio.monaura.R

internal val backOverviewText: @Composable RowScope.() -> Unit = 
    @Composable {
        Text(stringResource(R.string.sc_back_overview))
    }

internal val previousText: @Composable RowScope.() -> Unit = 
    @Composable {
        Text(stringResource(R.string.sc_previous))
    }

/**
 * Sets a contentDescription from sc_rules, so screen readers announce it, unlike the decorative
 * rule icon in the empty rules panel.
 */
internal val rulesIcon: @Composable () -> Unit = 
    @Composable {
        Icon(
            Icons.Rounded.Rule,
            contentDescription = stringResource(R.string.sc_rules),
        )
    }

internal val rulesShortText: @Composable RowScope.() -> Unit = 
    @Composable {
        Text(stringResource(R.string.sc_rules_short))
    }

internal val appInfoText: @Composable RowScope.() -> Unit = 
    @Composable {
        Text(stringResource(R.string.sc_app_info))
    }

internal val restrictedSettingsText: @Composable RowScope.() -> Unit = 
    @Composable {
        Text(stringResource(R.string.sc_restricted_settings))
    }

internal val backgroundSettingsText: @Composable RowScope.() -> Unit = 
    @Composable {
        Text(stringResource(R.string.sc_background_settings))
    }

internal val addTileText: @Composable RowScope.() -> Unit = 
    @Composable {
        Text(stringResource(R.string.sc_add_tile))
    }

internal val upgradeText: @Composable RowScope.() -> Unit = 
    @Composable {
        // This is the only label here with an explicit style. labelMedium replaces the inherited
        // LocalTextStyle that the button would otherwise supply.
        Text(stringResource(R.string.sc_upgrade), style = MaterialTheme.typography.labelMedium)
    }

internal val retryText: @Composable RowScope.() -> Unit = 
    @Composable {
        // Renders the same sc_retry string as retryButtonText, but the two are separate values, so
        // changing one leaves the other as is.
        Text(stringResource(R.string.sc_retry))
    }
