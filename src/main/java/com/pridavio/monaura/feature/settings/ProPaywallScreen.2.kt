package com.pridavio.monaura.feature.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pridavio.monaura.core.designsystem.MonauraBackHandler
import com.pridavio.monaura.core.domain.ProMembership
import com.pridavio.monaura.core.domain.ProPlan
import com.pridavio.monaura.core.domain.ProPurchaseState

private const val paywall_code_chip = "paywall.code.chip"
private const val paywall_code_buy = "paywall.code.buy"

@Composable
private fun ProPaywallFooter(
    membership: ProMembership?,
    selectedPlan: ProPlan?,
    paymentReady: Boolean,
    purchaseState: ProPurchaseState,
    onSelectPlan: (ProPlan) -> Unit,
    onOpenPrivacy: () -> Unit,
    onOpenTerms: () -> Unit,
    showLifetimeUpgrade: Boolean,
    onRequestLifetimeUpgrade: () -> Unit
) {
    // No else branch, so the footer is empty for lifetime members, when no plan is selected, or
    // when a member has no lifetime plan on offer.
    when {
        // A plan that is listed but has no price yet keeps the buy button disabled even when
        // payment is ready.
        membership == null && selectedPlan != null -> ProFooter(
            plan = selectedPlan,
            purchaseEnabled = paymentReady && selectedPlan in purchaseState.prices,
            onSubmit = { onSelectPlan(selectedPlan) },
            onOpenTerms = onOpenTerms,
            onOpenPrivacy = onOpenPrivacy
        )
        membership != null && membership.plan != ProPlan.LIFETIME &&
            ProPlan.LIFETIME in purchaseState.plans -> {
            // The label shows "—" until a lifetime price arrives; showLifetimeUpgrade alone
            // decides whether it can be tapped.
            PurchaseButton(
                text = stringResource(
                    com.pridavio.monaura.core.designsystem.R.string.pro_upgrade_lifetime,
                    purchaseState.prices[ProPlan.LIFETIME] ?: "—"
                ),
                enabled = showLifetimeUpgrade,
                onClick = onRequestLifetimeUpgrade
            )
        }

    }
}

@Composable
private fun ProPaywallSheetContent(
    sheetRoute: String?,
    purchaseState: ProPurchaseState,
    onBack: () -> Unit,
    onDismissSheet: () -> Unit,
    onSubmitCode: (ProPlan) -> Unit,
    onClearCodeResult: () -> Unit,
    onOpenRestore: () -> Unit
) {
    // Registered before the route check, so back is intercepted even when sheetRoute is null or
    // unrecognised and nothing is drawn.
    MonauraBackHandler(onBack = onBack)
    // Unknown routes render nothing. The code sheet closes through onBack, while the other sheets
    // use onDismissSheet.
    when (sheetRoute) {
        "comparison" -> ProComparison(
            onClose = onDismissSheet
        )
        "code", "code_restore" -> ProCodeRedemptionSheet(
            state = purchaseState.codeRedemption,
            restore = sheetRoute == "code_restore",
            onSubmit = onSubmitCode,
            onClearResult = onClearCodeResult,
            onRestore = onOpenRestore,
            onClose = onBack
        )
        "terms" -> SettingsInformationScreen(SettingsInformation.TERMS, onDismissSheet)
        "privacy" -> SettingsInformationScreen(SettingsInformation.PRIVACY, onDismissSheet)
    }
}

@Composable
private fun ChinaCodePurchaseNote(
    onRedeem: () -> Unit,
    redemptionEnabled: Boolean
) {
    val context = LocalContext.current

    // Holds only the last copied contact, so at most one chip shows the check mark. Plain remember
    // loses it when the composable leaves composition.
    var copiedContact by remember { mutableStateOf<String?>(null) }
    Column(horizontalAlignment = Alignment.Start) {
        // The contact values here must match the ones the chips below copy and display.
        Text(
            text = stringResource(
                R.string.paywall_code_purchase_note,
                "example_wechat",
                "100000001"
            ),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp,
            lineHeight = 17.sp,
            modifier = Modifier.testTag("paywall.code.note")
        )
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                // Both contact chips share one test tag, so tests must tell them apart by text or
                // index.
                TextButton(
                    onClick = {
                        copyPaywallContact(context, "微信", "example_wechat")
                        copiedContact = "wechat"
                    },
                    contentPadding = PaddingValues(horizontal = 8.dp, vertical = 6.dp),
                    modifier = Modifier
                        .defaultMinSize(minHeight = 48.dp)
                        .testTag(paywall_code_chip)
                ) { Text("微信：example_wechat（点击复制${if (copiedContact == "wechat") " ✓" else ""}）") }
                TextButton(
                    onClick = {
                        copyPaywallContact(context, "QQ", "100000001")
                        copiedContact = "qq"
                    },
                    contentPadding = PaddingValues(horizontal = 8.dp, vertical = 6.dp),
                    modifier = Modifier
                        .defaultMinSize(minHeight = 48.dp)
                        .testTag(paywall_code_chip)
                ) { Text("QQ：100000001（点击复制${if (copiedContact == "qq") " ✓" else ""}）") }
                TextButton(
                    onClick = onRedeem,
                    enabled = redemptionEnabled,
                    contentPadding = PaddingValues(horizontal = 8.dp, vertical = 6.dp),
                    modifier = Modifier
                        .defaultMinSize(minHeight = 48.dp)
                        .testTag(paywall_code_buy)
                ) { Text("付款后获取兑换码") }
            }
    }
}
