package com.pridavio.monaura.feature.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.rounded.Brush
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Payments
import androidx.compose.material.icons.rounded.PhotoLibrary
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.saveable.rememberSaveable

import com.pridavio.monaura.core.designsystem.MonauraBackHandler
import com.pridavio.monaura.core.designsystem.MonauraManagementAction
import com.pridavio.monaura.core.designsystem.MonauraTaskSheet
import com.pridavio.monaura.core.designsystem.ProBadge
import com.pridavio.monaura.core.designsystem.contentClickable
import com.pridavio.monaura.core.designsystem.financeAmbientCanvas
import com.pridavio.monaura.core.designsystem.R as DesignR
import com.pridavio.monaura.core.domain.ProPlan
import com.pridavio.monaura.core.domain.ProPurchaseMessage
import com.pridavio.monaura.core.domain.ProPurchaseState
import com.pridavio.monaura.core.domain.ProSalesChannel

@Composable
fun ProPaywallRoute(
    state: ProPurchaseState,
    onBack: () -> Unit,
    onBuy: (ProPlan) -> Unit,
    onRestore: () -> Unit,
    onRetry: () -> Unit,
    onManage: () -> Unit,
    onRedeem: () -> Unit,
    onClearMessage: () -> Unit,
    onSubmitCode: (String) -> Unit = {},
    onConfirmCodeMove: () -> Unit = {},
    onDismissCode: () -> Unit = {},
) {
    var stored by rememberSaveable { mutableStateOf(ProPlan.ANNUAL) }
    // Key of the open sheet: "comparison", "code" or "code_restore". Null means no sheet is shown.
    var comparing by rememberSaveable { mutableStateOf<String?>(null) }
    var confirming by rememberSaveable { mutableStateOf(false) }
    // A font scale of 1.5 or more switches to the stacked layout. At 1.3 the plan cards sit in a
    // row and the actions are pinned at the bottom. At 1.5 the cards stack and the actions scroll
    // with the content.
    val largeFont = LocalDensity.current.fontScale >= 1.5f
    val colors = MaterialTheme.colorScheme
    val membership = state.membership
    val isChina = state.channel == ProSalesChannel.CHINA_CODE
    // Every sheet closes through this, so onDismissCode also fires when the comparison sheet is
    // dismissed from outside.
    val closeCode = { comparing = null; onDismissCode() }
    // Falls back to the first offered plan when the stored one is not in the list. This is null
    // only when no plans are offered.
    val selected = stored.takeIf { it in state.plans } ?: state.plans.firstOrNull()
    // Purchases stay disabled while anything is still loading or checking, not just while busy.
    val canPurchase = !state.busy &&
            !state.membershipUnavailable && !state.checkingMembership && !state.loadingProducts
    val canBuyLifetime = canPurchase && state.prices.containsKey(ProPlan.LIFETIME)
    // Only an existing non-lifetime member can upgrade to lifetime, and only once a lifetime price
    // is known.
    val canUpgradeLifetime = membership != null &&
            membership.plan != ProPlan.LIFETIME && canBuyLifetime
    // Decides whether the pinned action bar appears. A non-member needs a selectable plan. A
    // non-lifetime member needs LIFETIME among the offered plans.
    val tierVisible = (membership == null && selected != null) ||
            (membership != null && membership.plan != ProPlan.LIFETIME && state.plans.contains(
                ProPlan.LIFETIME,
            ))
    val scrollableActions: @Composable () -> Unit = {
        ProPaywallActions(
            membership = membership,
            selected = selected,
            state = state,
            canPurchase = canPurchase,
            canBuyLifetime = canUpgradeLifetime,
            onBuy = onBuy,
            onSettlement = { comparing = it },
            onConfirmLifetime = { confirming = true },
            onCodeSettlement = { comparing = "code" },
        )
    }
    // The screen's back action is turned off while a sheet or the lifetime dialog is open, so back
    // closes those first.
    MonauraBackHandler(comparing == null && !confirming, onBack)
    Column(
        Modifier
            .fillMaxSize()
            .financeAmbientCanvas()
            .safeDrawingPadding()
            .testTag("paywall.page"),
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = ProStyle.inset),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            MonauraManagementAction(
                Icons.Rounded.Close,
                stringResource(DesignR.string.field_cancel),
                onBack,
                Modifier.testTag("paywall.close"),
                enabled = !state.busy,
            )
            Spacer(Modifier.weight(1f))
            // In the code channel, restoring goes through the licence code sheet
            TextButton(
                onClick = if (isChina) {{ comparing = "code_restore" }} else onRestore,
                modifier = Modifier.testTag("paywall.restore"),
                enabled = !state.busy,
            ) {
                Text(stringResource(R.string.paywall_restore), color = colors.onSurfaceVariant)
            }
        }
        // Takes the remaining height, which keeps the header row and the pinned action bar outside
        // the scroll area.
        Column(
            Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = ProStyle.inset),
            verticalArrangement = Arrangement.spacedBy(ProStyle.sectionGap),
        ) {
            Row(
                Modifier,
                horizontalArrangement = Arrangement.spacedBy(9.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Image(
                    painter = painterResource(DesignR.drawable.monaura_brand),
                    contentDescription = null,
                    modifier = Modifier
                        .size(34.dp)
                        .clip(RoundedCornerShape(10.dp)),
                )
                Text(
                    stringResource(DesignR.string.brand_name),
                    fontWeight = FontWeight.SemiBold,
                    fontSize = 13.sp
                )
                ProBadge()
            }
            Text(
                stringResource(membership?.plan?.membershipTitle ?: R.string.paywall_headline),
                modifier = Modifier
                    .semantics { heading() }
                    .testTag("paywall.headline"),
                fontSize = 29.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 35.sp
            )
            if (membership == null) {
                Text(
                    stringResource(R.string.paywall_caption),
                    color = colors.onSurfaceVariant,
                    fontSize = 12.sp,
                    lineHeight = 17.sp
                )
            } else {
                Text(
                    stringResource(
                        when {
                            // Lifetime is checked first, so a lifetime member never sees the
                            // renewal wording.
                            membership.plan == ProPlan.LIFETIME -> DesignR.string.pro_lifetime_active
                            // Compared with false explicitly; a null autoRenewing still reads as
                            // an active subscription.
                            membership.autoRenewing == false -> DesignR.string.pro_renewal_off
                            else -> DesignR.string.pro_subscription_active
                        },
                    ),
                    color = colors.onSurfaceVariant
                )
                if (isChina) {
                    Text(
                        stringResource(R.string.paywall_code_keep),
                        color = colors.onSurfaceVariant,
                        fontSize = 12.sp,
                        lineHeight = 17.sp
                    )
                }
                if (membership.hasSubscription) {
                    // Null autoRenewing counts here as well; only an explicit false hides the
                    // previous-subscription note.
                    if (membership.plan == ProPlan.LIFETIME && membership.autoRenewing != false) {
                        Text(
                            stringResource(DesignR.string.pro_previous_subscription),
                            color = colors.onSurfaceVariant
                        )
                    }
                    if (state.supportsSubscriptionManagement) {
                        OutlinedButton(
                            onClick = onManage,
                            enabled = !state.busy
                        )
                        { Text(stringResource(R.string.pro_manage_action)) }
                    }
                }
            }
            Column(
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Benefit(
                    Icons.Rounded.Payments,
                    R.string.paywall_cash_title,
                    R.string.paywall_cash_detail
                )
                Benefit(
                    Icons.Rounded.PhotoLibrary,
                    R.string.paywall_detail_title,
                    R.string.paywall_detail_detail
                )
                Benefit(
                    Icons.Rounded.Brush,
                    R.string.paywall_unlimited_title,
                    R.string.paywall_unlimited_detail
                )
            }
            Row(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp)
                    .contentClickable { comparing = "comparison" }
                    .testTag("paywall.compare"),
                verticalAlignment = Alignment.CenterVertically) {
                Text(
                    stringResource(R.string.paywall_compare),
                    modifier = Modifier.weight(1f),
                    color = colors.onSurfaceVariant
                )
                Icon(
                    Icons.AutoMirrored.Rounded.KeyboardArrowRight,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = colors.onSurfaceVariant
                )
            }
            HorizontalDivider(thickness = ProStyle.border, color = colors.outlineVariant)
            if (membership == null && state.plans.isNotEmpty()) {
                // The "choose" prompt is skipped when only one plan is offered.
                if (state.plans.size > 1) {
                    Text(
                        stringResource(R.string.paywall_choose),
                        color = colors.onSurfaceVariant,
                        fontSize = 12.sp
                    )
                }
                if (largeFont) Column(verticalArrangement = Arrangement.spacedBy(ProStyle.planGap)) {
                    state.plans.forEach { plan ->
                        PlanCard(
                            plan,
                            state.prices[plan],
                            selected == plan,
                            { stored = plan },
                            Modifier.fillMaxWidth()
                        )
                    }
                } else Row(horizontalArrangement = Arrangement.spacedBy(ProStyle.planGap)) {
                    state.plans.forEach { plan ->
                        PlanCard(
                            plan,
                            state.prices[plan],
                            selected == plan,
                            { stored = plan },
                            Modifier.weight(1f)
                        )
                    }
                }
                // The code entry link is passed as null when redemption is unsupported, which
                // leaves only the note.
                if (isChina) {
                    ChinaCodePurchaseNote(
                        onCode = if (state.supportsRedemption) {{ comparing = "code" }} else null,
                        enabled = !state.busy,
                    )
                }
            } else if (membership?.plan == ProPlan.MONTHLY) {
                // The annual upgrade for monthly members shows only once an annual price is known.
                state.prices[ProPlan.ANNUAL]?.let { price ->
                    OutlinedButton(
                        onClick = { onBuy(ProPlan.ANNUAL) },
                        enabled = canPurchase
                    ) {
                        Text(
                            stringResource(
                                DesignR.string.pro_upgrade_annual,
                                price
                            )
                        )
                    }
                }
            }
            // Status text appears only when nothing is pending. If prices are already present, a
            // running product load does not bring back the "checking" text.
            if (!state.busy && !state.checkingMembership && (!state.loadingProducts || state.prices.isNotEmpty())) {
                // && binds tighter than ||. The notice shows when membership is unavailable, or
                // when some plan lacks a price and the member is not lifetime. For example, 3
                // plans with 2 prices shows it, unless the member holds lifetime.
                if (state.membershipUnavailable || state.prices.size < state.plans.size && membership?.plan != ProPlan.LIFETIME) Column {
                    Text(
                        stringResource(R.string.paywall_unavailable),
                        color = colors.onSurfaceVariant
                    )
                    TextButton(
                        onClick = onRetry,
                        modifier = Modifier.testTag("paywall.availability")
                    ) { Text(stringResource(R.string.library_retry)) }
                }
            } else Text(
                stringResource(DesignR.string.pro_checking),
                color = colors.onSurfaceVariant
            )
            state.message?.let { message ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        stringResource(
                            when (message) {
                                ProPurchaseMessage.PENDING -> DesignR.string.pro_pending
                                ProPurchaseMessage.FAILED -> DesignR.string.pro_failed
                                ProPurchaseMessage.NO_PURCHASE -> DesignR.string.pro_no_purchase
                                ProPurchaseMessage.RESTORED -> DesignR.string.pro_restored
                                ProPurchaseMessage.SWITCH_SCHEDULED -> DesignR.string.pro_switch_scheduled
                                ProPurchaseMessage.CODE_REDEEMED -> R.string.paywall_code_redeemed
                                ProPurchaseMessage.LICENSE_MIGRATED -> R.string.paywall_code_migrated
                                ProPurchaseMessage.LICENSE_REFUNDED -> R.string.paywall_code_refunded
                                ProPurchaseMessage.LICENSE_REVOKED -> R.string.paywall_code_revoked
                            },
                        ),
                        Modifier
                            .weight(1f)
                            .testTag("paywall.message")
                            .semantics { liveRegion = LiveRegionMode.Polite })
                    // PENDING has no close button; it stays until the state replaces the message.
                    if (message != ProPurchaseMessage.PENDING) TextButton(onClick = onClearMessage) {
                        Text(
                            stringResource(
                                R.string.common_close
                            )
                        )
                    }
                }
            }
            if (state.supportsRedemption && (!isChina || membership != null || state.plans.isEmpty())) TextButton(
                onClick = if (isChina) {{ comparing = "code" }} else onRedeem,
                modifier = Modifier.testTag("paywall.redeem"),
                enabled = !state.busy,
            ) {
                Text(stringResource(R.string.paywall_redeem))
            }
            if (largeFont) scrollableActions()
            Spacer(Modifier.height(4.dp))
        }
        // Opaque background so scrolled content does not show through behind the pinned actions.
        if (!largeFont && tierVisible) Column(
            Modifier
                .fillMaxWidth()
                .background(colors.background),
        ) {
            HorizontalDivider(thickness = ProStyle.border, color = colors.outlineVariant)
            Box(Modifier.padding(horizontal = ProStyle.inset)) { scrollableActions() }
        }
    }
    if (comparing != null) {
        MonauraTaskSheet(closeCode) {
            // "code" and "code_restore" open the same licence sheet. Any other key leaves the
            // sheet empty.
            when (comparing) {
                "comparison" -> PlanSettlementSheet { comparing = null }

                "code", "code_restore" -> LicenseCodeSheet(
                    state = state,
                    onSubmit = onSubmitCode,
                    onConfirmMove = onConfirmCodeMove,
                    onDismiss = closeCode,
                )
            }
        }
    }
    // The dialog renders only while a membership exists, since it offers an upgrade.
    if (confirming) membership?.let {
        AlertDialog(
            onDismissRequest = { confirming = false },
            confirmButton = {
                TextButton(
                    onClick = { confirming = false; onBuy(ProPlan.LIFETIME) },
                    enabled = canUpgradeLifetime
                ) { Text(stringResource(R.string.pro_purchase_action)) }
            },
            dismissButton = { TextButton(onClick = { confirming = false }) { Text(stringResource(R.string.common_cancel)) } },
            title = { Text(stringResource(R.string.paywall_lifetime)) },
            text = {
                Text(
                    stringResource(
                        DesignR.string.pro_lifetime_review,
                        state.prices[ProPlan.LIFETIME] ?: "\u2014"
                    )
                )
            })
    }
}

/**
 * Each plan-to-string mapping is an exhaustive when, so adding a ProPlan value fails to compile
 * until every mapping covers it.
 */
private val ProPlan.membershipTitle get() = when (this) { ProPlan.MONTHLY -> DesignR.string.pro_monthly_member; ProPlan.ANNUAL -> DesignR.string.pro_annual_member; ProPlan.LIFETIME -> DesignR.string.pro_lifetime_member }
private val ProPlan.title get() = when (this) { ProPlan.MONTHLY -> R.string.paywall_monthly; ProPlan.ANNUAL -> R.string.paywall_annual; ProPlan.LIFETIME -> R.string.paywall_lifetime }
private val ProPlan.period get() = when (this) { ProPlan.MONTHLY -> R.string.paywall_monthly_period; ProPlan.ANNUAL -> R.string.paywall_annual_period; ProPlan.LIFETIME -> R.string.paywall_lifetime_period }
private val ProPlan.action get() = when (this) { ProPlan.MONTHLY -> R.string.paywall_monthly_action; ProPlan.ANNUAL -> R.string.paywall_annual_action; ProPlan.LIFETIME -> R.string.paywall_lifetime_action }
