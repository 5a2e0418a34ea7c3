/*
 * Holds ready-made composable lambdas in one object, each of which shows a single Material 3 Text
 * with a localized string for the paywall screen. Most take a RowScope receiver, so they can be
 * passed where a slot expects row content, such as a button's content. Because each lambda lives
 * in an object property, every caller gets the same instance rather than building a new lambda.
 */
package com.pridavio.monaura.feature.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Suppress("ktlint:standard:function-naming", "TestFunctionName")
object ComposableSingletonsProPaywallScreenKt {

    /**
     * Reads its string from the design-system module's R, so the label matches whatever that
     * shared resource says.
     */
    internal val manageSubscriptionLabel: @androidx.compose.runtime.Composable (RowScope.() -> Unit) = @Composable {
        androidx.compose.material3.Text(text = androidx.compose.ui.res.stringResource(com.pridavio.monaura.core.designsystem.R.string.pro_manage))
    }

    internal val retryLabel: @androidx.compose.runtime.Composable (RowScope.() -> Unit) = @Composable {
        androidx.compose.material3.Text(text = androidx.compose.ui.res.stringResource(com.pridavio.monaura.core.designsystem.R.string.pro_retry))
    }

    internal val okLabel: @androidx.compose.runtime.Composable (RowScope.() -> Unit) = @Composable {
        // Unqualified R resolves to this package's R class, not the design-system one used by the
        // neighbouring labels.
        androidx.compose.material3.Text(text = stringResource(R.string.paywall_ok))
    }

    internal val redeemLabel: @androidx.compose.runtime.Composable (RowScope.() -> Unit) = @Composable {
        androidx.compose.material3.Text(text = androidx.compose.ui.res.stringResource(com.pridavio.monaura.core.designsystem.R.string.pro_redeem))
    }

    internal val buyLifetimeLabel: @androidx.compose.runtime.Composable (RowScope.() -> Unit) = @Composable {
        androidx.compose.material3.Text(text = stringResource(R.string.paywall_lifetime_action))
    }

    internal val cancelLabel: @androidx.compose.runtime.Composable (RowScope.() -> Unit) = @Composable {
        androidx.compose.material3.Text(text = androidx.compose.ui.res.stringResource(com.pridavio.monaura.core.designsystem.R.string.field_cancel))
    }

    /**
     * Has no RowScope receiver, so it fits slots typed as a plain composable, such as a title
     * slot.
     */
    internal val lifetimeTitle: @androidx.compose.runtime.Composable () -> Unit = @Composable {
        androidx.compose.material3.Text(text = stringResource(R.string.paywall_lifetime))
    }

    /**
     * Shows the same pro_redeem string as redeemLabel but is a separate instance, so either can be
     * changed without affecting the other.
     */
    internal val codeNoteRedeemLabel: @androidx.compose.runtime.Composable (RowScope.() -> Unit) = @Composable {
        androidx.compose.material3.Text(text = androidx.compose.ui.res.stringResource(com.pridavio.monaura.core.designsystem.R.string.pro_redeem))
    }

    /**
     * The 11.sp font size keeps the terms link smaller than the action labels.
     */
    internal val termsLabel: @androidx.compose.runtime.Composable (RowScope.() -> Unit) = @Composable {
        androidx.compose.material3.Text(
            text = stringResource(R.string.paywall_terms),
            fontSize = 11.sp,
        )
    }

    internal val privacyLabel: @androidx.compose.runtime.Composable (RowScope.() -> Unit) = @Composable {
        androidx.compose.material3.Text(
            text = stringResource(R.string.paywall_privacy),
            fontSize = 11.sp,
        )
    }

    /**
     * The LazyItemScope receiver lets this be passed as a lazy list item's content. The 16dp top
     * padding separates it from the item above, and onSurfaceVariant mutes the note against the
     * surface.
     */
    internal val futureNoteItem: @androidx.compose.runtime.Composable (LazyItemScope.() -> Unit) = @Composable {
        androidx.compose.material3.Text(
            text = stringResource(R.string.paywall_future_note),
            modifier = Modifier.padding(top = 16.dp),
            color = androidx.compose.material3.MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 11.sp,
        )
    }
}
