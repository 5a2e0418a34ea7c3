package com.pridavio.monaura.feature.settings

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Copy-contact button, whose label reflects the last copy result, plus an optional redeem button.
@Composable
private fun FlowRowScope.chinaCodePurchaseNoteFlowContent(
    context: Context,
    onRedeem: (() -> Unit)?,
    redeemEnabled: Boolean,
    copyResult: MutableState<Boolean?>,
) {
    // The polite live region makes screen readers announce the label change after each copy
    // attempt.
    TextButton(
        onClick = {
            copyContactOnClick(context, copyResult)
        },
        modifier = Modifier
            .testTag("paywall.code.copy_contact")
            .semantics { liveRegion = LiveRegionMode.Polite }
    ) {
        Text(
            stringResource(
                when (copyResult.value) {
                    true -> R.string.paywall_code_account_copied
                    false -> R.string.paywall_code_account_copy_failed
                    null -> R.string.paywall_code_copy_account
                }
            )
        )
    }

    // With no callback, the redeem button is left out entirely rather than shown disabled.
    if (onRedeem != null) {
        TextButton(
            onClick = onRedeem,
            modifier = Modifier.testTag("paywall.redeem"),
            enabled = redeemEnabled
        ) { Text(stringResource(R.string.paywall_redeem)) }
    }

}

private fun copyContactOnClick(
    context: Context,
    copyResult: MutableState<Boolean?>
) {
    // Any throw, including the IllegalStateException from checkNotNull when no clipboard service
    // is available, becomes false, so the button shows the failure label instead of crashing.
    val copied = runCatching {
        val clipboard = checkNotNull(context.getSystemService(ClipboardManager::class.java))
        clipboard.setPrimaryClip(
            ClipData.newPlainText("example_contact", "123456789")
        )
    }.isSuccess
    copyResult.value = copied
}

@Composable
private fun Benefit(
    icon: ImageVector,
    title: Int,
    detail: Int
) {
    // Merging descendants makes the title and detail read as one accessibility item. The icon has
    // no description, so it is skipped.
    Row(
        Modifier.semantics(mergeDescendants = true) {},
        horizontalArrangement = Arrangement.spacedBy(13.dp), verticalAlignment = Alignment.Top
    ) {
        Icon(
            icon,
            null,
            modifier = Modifier
                .padding(top = 3.dp)
                .size(25.dp)
        )
        Column(
            verticalArrangement = Arrangement.spacedBy(3.dp), horizontalAlignment = Alignment.Start
        ) {
            Text(stringResource(title), fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Text(
                stringResource(detail),
                fontSize = 11.sp,
                lineHeight = 15.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}
