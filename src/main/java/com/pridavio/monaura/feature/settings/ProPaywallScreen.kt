/*
 * Builds the Pro upgrade screen from a single ProPurchaseState and hands every purchase, restore,
 * retry, manage and redeem action back to the caller through callbacks. ProPaywallRoute keeps only
 * local UI state: the chosen plan, which bottom sheet is open (held as a route string), and
 * whether the lifetime-upgrade dialog is showing. Plan choice flows into ProPaywallFooter, which
 * either offers to buy the selected plan or offers members a lifetime upgrade. The sheet route is
 * passed to ProPaywallSheetContent, which shows the comparison table, code redemption, or the
 * terms or privacy text. At font scales of 1.5 or more the plan cards stack vertically and the
 * footer scrolls with the content instead of staying pinned below it.
 */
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
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import com.pridavio.monaura.core.domain.ProMembership
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.selection.selectable
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.RadioButtonUnchecked
import androidx.compose.material3.Surface
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.automirrored.rounded.ArrowForward
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import com.pridavio.monaura.core.designsystem.MonauraActionColors
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.text.style.TextAlign
import com.pridavio.monaura.core.designsystem.MonauraManagementTopAppBar
import java.text.NumberFormat
import androidx.compose.material.icons.rounded.Cancel
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance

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
    // The chosen plan survives recreation because it is saveable. It is only a preference: the
    // effective choice is worked out from it against the offered plans below.
    var stored by rememberSaveable { mutableStateOf(ProPlan.ANNUAL) }
    // Holds the open sheet's route, or null when no sheet is open. The values used here are
    // "comparison", "code", "code_restore", "terms" and "privacy". The value is saveable, so an
    // open sheet comes back after recreation.
    var comparing by rememberSaveable { mutableStateOf<String?>(null) }
    var confirming by rememberSaveable { mutableStateOf(false) }
    // This threshold switches the whole layout. Plan cards stack in a column, and the footer moves
    // into the scrolling content so that large text is not squeezed by a pinned bar.
    val largeFont = LocalDensity.current.fontScale >= 1.5f
    val colors = MaterialTheme.colorScheme
    val membership = state.membership
    val isChina = state.channel == ProSalesChannel.CHINA_CODE
    // Closing a sheet this way also tells the caller to drop any code-redemption result. The plain
    // onDismissSheet path further down clears only the route.
    val closeCode = { comparing = null; onDismissCode() }
    // Falls back when the stored plan is no longer offered. For example, with stored ANNUAL and
    // plans [MONTHLY, LIFETIME], the choice becomes MONTHLY. With no plans at all it is null, and
    // the footer then shows nothing for non-members.
    val selected = stored.takeIf { it in state.plans } ?: state.plans.firstOrNull()
    // Purchases are blocked while any operation is running, while membership is being checked or
    // cannot be determined, and while products are loading.
    val canPurchase = !state.busy &&
            !state.membershipUnavailable && !state.checkingMembership && !state.loadingProducts
    val canBuyLifetime = canPurchase && state.prices.containsKey(ProPlan.LIFETIME)
    // A lifetime upgrade needs an existing non-lifetime membership and a known lifetime price, on
    // top of the general purchase conditions.
    val canUpgradeLifetime = membership != null &&
            membership.plan != ProPlan.LIFETIME && canBuyLifetime
    // Decides whether the pinned footer has content. For non-members this needs a chosen plan. For
    // non-lifetime members it needs LIFETIME among the offered plans. This mirrors the two
    // branches of ProPaywallFooter.
    val tierVisible = (membership == null && selected != null) ||
            (membership != null && membership.plan != ProPlan.LIFETIME && state.plans.contains(
                ProPlan.LIFETIME,
            ))
    // The same footer lambda is placed in one of two spots. It goes at the end of the scroll
    // column when largeFont is true, and in the pinned bar otherwise. The two conditions exclude
    // each other, so it is never composed twice.
    val scrollableActions: @Composable () -> Unit = {
        ProPaywallFooter(
            membership = membership,
            selectedPlan = selected,
            paymentReady = canPurchase,
            purchaseState = state,
            onSelectPlan = onBuy,
            onOpenPrivacy = { comparing = "privacy" },
            onOpenTerms = { comparing = "terms" },
            showLifetimeUpgrade = canUpgradeLifetime,
            onRequestLifetimeUpgrade = { confirming = true },
        )
    }
    // The first argument is false while a sheet or the lifetime dialog is open, so this handler
    // does not compete with the sheet's own back handling.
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
            // Closing is disabled while busy, which keeps the screen up until a running purchase
            // operation settles.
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
            // Members see a title for their current plan. Everyone else sees the generic headline.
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
                // autoRenewing is nullable. Only an explicit false picks the renewal-off text,
                // while null falls through to the active-subscription text.
                Text(
                    stringResource(
                        when {
                            membership.plan == ProPlan.LIFETIME -> DesignR.string.pro_lifetime_active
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
                // For lifetime members who also hold a subscription, the previous-subscription
                // note appears unless renewal is explicitly off. The manage button needs the
                // channel to support subscription management.
                if (membership.hasSubscription) {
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
                        { Text(stringResource(DesignR.string.pro_manage)) }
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
            // Tapping this row opens the comparison sheet by setting the route.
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
            // The plan picker appears only to non-members and only when plans are offered. Members
            // get the annual upgrade instead, and only when they are on the monthly plan.
            if (membership == null && state.plans.isNotEmpty()) {
                // The prompt to choose is pointless with a single plan, so it is shown only when
                // there are at least two.
                if (state.plans.size > 1) {
                    Text(
                        stringResource(R.string.paywall_choose),
                        color = colors.onSurfaceVariant,
                        fontSize = 12.sp
                    )
                }
                // Stacked full-width cards at large font scales, otherwise equal-weight cards side
                // by side. Tapping a card only updates the stored choice; buying happens through
                // the footer.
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
                // The code entry link is disabled when redemption is unsupported.
                if (isChina) {
                    ChinaCodePurchaseNote(
                        onRedeem = { comparing = "code" },
                        redemptionEnabled = !state.busy && state.supportsRedemption,
                    )
                }
            } else if (membership?.plan == ProPlan.MONTHLY) {
                // The annual upgrade button appears only once an annual price is known. If the
                // price is missing, monthly members see no upgrade here.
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
            // While busy or checking membership, or while products are still loading with no
            // prices yet, the checking text is shown. Once prices exist, the availability check
            // runs even if loading has not finished.
            if (!state.busy && !state.checkingMembership && (!state.loadingProducts || state.prices.isNotEmpty())) {
                // && binds tighter than ||. The unavailable notice shows when membership is
                // unavailable, or when some offered plan has no price and the member is not
                // lifetime. Example: three plans, two prices, no membership gives the notice with
                // a retry button.
                if (state.membershipUnavailable || state.prices.size < state.plans.size && membership?.plan != ProPlan.LIFETIME) Column {
                    Text(
                        stringResource(R.string.paywall_unavailable),
                        color = colors.onSurfaceVariant
                    )
                    TextButton(
                        onClick = onRetry,
                        modifier = Modifier.testTag("paywall.availability")
                    ) { Text(stringResource(DesignR.string.pro_retry)) }
                }
            } else Text(
                stringResource(DesignR.string.pro_checking),
                color = colors.onSurfaceVariant
            )
            // Any current purchase message is shown. The when covers every ProPurchaseMessage
            // value, so adding a value fails compilation until it gets a string here.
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
                    // PENDING has no OK button. It stays until the caller replaces or clears the
                    // message.
                    if (message != ProPurchaseMessage.PENDING) TextButton(onClick = onClearMessage) {
                        Text(
                            stringResource(
                                R.string.paywall_ok
                            )
                        )
                    }
                }
            }
            // Outside the code channel the redeem button always appears when redemption is
            // supported. Inside it, the button appears only for members or when no plans are
            // listed, because in the other case ChinaCodePurchaseNote already offers the code
            // link.
            if (state.supportsRedemption && (!isChina || membership != null || state.plans.isEmpty())) TextButton(
                onClick = if (isChina) {{ comparing = "code" }} else onRedeem,
                modifier = Modifier.testTag("paywall.redeem"),
                enabled = !state.busy,
            ) {
                Text(stringResource(DesignR.string.pro_redeem))
            }
            if (largeFont) scrollableActions()
            Spacer(Modifier.height(4.dp))
        }
        // The pinned footer sits outside the weighted scroll column, so it stays at the bottom.
        // The theme background paints over the ambient canvas behind it.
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
        // Dismissing the sheet goes through closeCode, so any code-redemption result is cleared
        // along with the route.
        MonauraTaskSheet(closeCode) {
            ProPaywallSheetContent(
                sheetRoute = comparing,
                purchaseState = state,
                onBack = closeCode,
                onDismissSheet = { comparing = null },
                onSubmitCode = onSubmitCode,
                onClearCodeResult = onDismissCode,
                onConfirmCodeMove = onConfirmCodeMove,
            )
        }
    }
    // The dialog needs a membership. If membership is null while confirming is true, nothing is
    // drawn and the flag stays set.
    if (confirming) membership?.let {
        AlertDialog(
            onDismissRequest = { confirming = false },
            confirmButton = {
                TextButton(
                    onClick = { confirming = false; onBuy(ProPlan.LIFETIME) },
                    enabled = canUpgradeLifetime
                ) { Text(stringResource(R.string.paywall_lifetime_action)) }
            },
            dismissButton = { TextButton(onClick = { confirming = false }) { Text(stringResource(DesignR.string.field_cancel)) } },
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
 * Maps each plan to the member title shown in the headline. Each of these when expressions is
 * exhaustive, so a new ProPlan value must be added to all four mappings.
 */
private val ProPlan.membershipTitle get() = when (this) { ProPlan.MONTHLY -> DesignR.string.pro_monthly_member; ProPlan.ANNUAL -> DesignR.string.pro_annual_member; ProPlan.LIFETIME -> DesignR.string.pro_lifetime_member }
/**
 * Plan name used on plan cards and in their accessibility description.
 */
private val ProPlan.title get() = when (this) { ProPlan.MONTHLY -> R.string.paywall_monthly; ProPlan.ANNUAL -> R.string.paywall_annual; ProPlan.LIFETIME -> R.string.paywall_lifetime }
/**
 * Billing-period text shown under the price on plan cards.
 */
private val ProPlan.period get() = when (this) { ProPlan.MONTHLY -> R.string.paywall_monthly_period; ProPlan.ANNUAL -> R.string.paywall_annual_period; ProPlan.LIFETIME -> R.string.paywall_lifetime_period }
/**
 * Label of the purchase button for the selected plan.
 */
private val ProPlan.action get() = when (this) { ProPlan.MONTHLY -> R.string.paywall_monthly_action; ProPlan.ANNUAL -> R.string.paywall_annual_action; ProPlan.LIFETIME -> R.string.paywall_lifetime_action }

/**
 * Test tags for the contact buttons and the code link in ChinaCodePurchaseNote.
 */
private const val paywall_code_chip = "paywall.code.chip"
private const val paywall_code_buy = "paywall.code.buy"

/**
 * Chooses the footer action from membership. A non-member with a chosen plan gets the buy button
 * plus terms and privacy links. A non-lifetime member whose offered plans include LIFETIME gets
 * the lifetime upgrade button. Every other case renders nothing, for example lifetime members.
 */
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
    when {
        // The buy button stays disabled until the selected plan has a price, even if purchases are
        // otherwise allowed.
        membership == null && selectedPlan != null -> ProFooter(
            plan = selectedPlan,
            enabled = paymentReady && selectedPlan in purchaseState.prices,
            purchase = { onSelectPlan(selectedPlan) },
            terms = onOpenTerms,
            privacy = onOpenPrivacy
        )
        membership != null && membership.plan != ProPlan.LIFETIME &&
            ProPlan.LIFETIME in purchaseState.plans -> {
            // Pressing this only opens the confirmation dialog via onRequestLifetimeUpgrade. The
            // purchase itself starts from the dialog.
            PurchaseButton(
                label = stringResource(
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
    onSubmitCode: (String) -> Unit,
    onClearCodeResult: () -> Unit,
    onConfirmCodeMove: () -> Unit
) {
    // Back inside any sheet runs onBack. For the route's call this is closeCode, which also clears
    // the code-redemption result.
    MonauraBackHandler(onBack = onBack)
    // Unknown or null routes match no branch and leave the sheet empty.
    when (sheetRoute) {
        "comparison" -> ProComparison(
            onClose = onDismissSheet
        )
        "code", "code_restore" -> ProCodeRedemptionSheet(
            state = purchaseState.codeRedemption,
            restoring = sheetRoute == "code_restore",
            onSubmit = onSubmitCode,
            onConfirmMove = onConfirmCodeMove,
            onCancelMove = onClearCodeResult,
            onClose = onBack
        )
        "terms" -> SettingsInformationScreen(SettingsInformation.TERMS, onDismissSheet)
        "privacy" -> SettingsInformationScreen(SettingsInformation.PRIVACY, onDismissSheet)
    }
}

/**
 * Shown under the plan cards in the code sales channel. It explains how to buy a code and offers
 * two copy-to-clipboard contact buttons plus a link that opens the code sheet.
 */
@Composable
private fun ChinaCodePurchaseNote(
    onRedeem: () -> Unit,
    redemptionEnabled: Boolean
) {
    val context = LocalContext.current

    // Records which contact button was tapped last so its label shows a check mark. It is held
    // with remember, not rememberSaveable, so the mark is lost on recreation.
    var copiedContact by remember { mutableStateOf<String?>(null) }
    Column(horizontalAlignment = Alignment.Start) {
        // The note text is formatted with the same two contact values that the buttons below copy.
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
            // FlowRow wraps the buttons onto further lines when the width runs out. Each button
            // keeps a 48dp minimum height as a touch target.
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                // The check mark is set right after the copy call, which does not report whether
                // the copy succeeded.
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
                // The code link is disabled while busy or when redemption is unsupported; the
                // caller computes this as redemptionEnabled.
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

// Copy-contact button, whose label reflects the last copy result, plus an optional redeem button.
@Composable
private fun FlowRowScope.chinaCodePurchaseNoteFlowContent(
    context: Context,
    onRedeem: (() -> Unit)?,
    redeemEnabled: Boolean,
    copyResult: MutableState<Boolean?>,
) {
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

    if (onRedeem != null) {
        TextButton(
            onClick = onRedeem,
            modifier = Modifier.testTag("paywall.redeem"),
            enabled = redeemEnabled
        ) { Text(stringResource(DesignR.string.pro_redeem)) }
    }

}

private fun copyContactOnClick(
    context: Context,
    copyResult: MutableState<Boolean?>
) {
    val copied = runCatching {
        val clipboard = checkNotNull(context.getSystemService(ClipboardManager::class.java))
        clipboard.setPrimaryClip(
            ClipData.newPlainText("example_contact", "123456789")
        )
    }.isSuccess
    copyResult.value = copied
}

/**
 * runCatching swallows any failure, including the IllegalStateException from checkNotNull when no
 * clipboard service is returned, so the caller gets no error.
 */
private fun copyPaywallContact(context: Context, label: String, value: String) {
    runCatching {
        checkNotNull(context.getSystemService(ClipboardManager::class.java))
            .setPrimaryClip(ClipData.newPlainText(label, value))
    }
}

/**
 * Shows one benefit line as an icon with a title and a detail text. mergeDescendants makes
 * accessibility read title and detail as one item.
 */
@Composable
private fun Benefit(
    icon: ImageVector,
    title: Int,
    detail: Int
) {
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

// Draws one selectable subscription plan with its title, price and period.
@Composable
private fun PlanCard(
    plan: ProPlan,
    price: String?,
    selected: Boolean,
    choose: () -> Unit,
    modifier: Modifier
) {
    val colors = MaterialTheme.colorScheme
    val title = stringResource(plan.title)
    val period = stringResource(plan.period)
    // A dash is shown while the plan's price is unknown.
    val priceText = price ?: "—"
    // selectable supplies the click and selection behaviour. clearAndSetSemantics then replaces
    // the semantics with one description of title, price and period. The onClick action returns
    // true to report that it was handled.
    Surface(
        modifier = modifier
            .heightIn(min = ProStyle.planHeight)
            .testTag("paywall.plan.${plan.name.lowercase()}")
            .selectable(
                selected = selected,
                role = Role.RadioButton,
                onClick = choose,
            )
            .clearAndSetSemantics {
                contentDescription = "$title, $priceText, $period"
                role = Role.RadioButton
                this.selected = selected
                onClick { choose(); true }
            },
        shape = RoundedCornerShape(20.dp),
        color = if (selected) colors.primary.copy(alpha = 0.13f) else colors.surface,
        border = BorderStroke(
            ProStyle.border,
            if (selected) colors.primary else colors.outlineVariant,
        ),
    ) {
        Column(
            modifier = Modifier
                .padding(horizontal = 10.dp, vertical = 13.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(verticalAlignment = Alignment.Top) {
                Text(
                    text = title,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium,
                    modifier = Modifier.weight(1f),
                )
                Icon(
                    imageVector = if (selected) Icons.Rounded.CheckCircle else Icons.Rounded.RadioButtonUnchecked,
                    contentDescription = null,
                    modifier = Modifier.size(17.dp),
                    tint = if (selected) colors.primary else colors.onSurfaceVariant,
                )
            }
            Text(text = priceText, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
            Text(text = period, color = colors.onSurfaceVariant, fontSize = 11.sp)
        }
    }
}

/**
 * The full-width primary action used for plan purchase and for the lifetime upgrade. The tag
 * defaults to the purchase test tag.
 */
@Composable
fun PurchaseButton(
    label: String,
    enabled: Boolean,
    onClick: () -> Unit,
    tag: String = "paywall.purchase"
) {
    val shape = RoundedCornerShape(16.dp)
    val colors = ButtonDefaults.buttonColors(
        containerColor = MonauraActionColors.end,
        contentColor = MonauraActionColors.foreground,
    )
    Button(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 54.dp)
            .testTag(tag),
        enabled = enabled,
        shape = shape,
        colors = colors,
    ) {
        // weight(1f, fill = false) lets a long label wrap without pushing the arrow icon out of
        // the button.
        Text(
            text = label,
            modifier = Modifier.weight(1f, fill = false),
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold
        )
        Spacer(modifier = Modifier.width(9.dp))
        Icon(
            imageVector = Icons.AutoMirrored.Rounded.ArrowForward,
            contentDescription = null,
            modifier = Modifier.size(20.dp)
        )
    }
}

/**
 * Shows the buy button for one plan above links to the terms and privacy sheets. The links open
 * those sheets through the callbacks the route passes in.
 */
@Composable
private fun ProFooter(
    plan: ProPlan,
    enabled: Boolean,
    purchase: () -> Unit,
    terms: () -> Unit,
    privacy: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 13.dp, bottom = 4.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        PurchaseButton(
            label = stringResource(plan.action),
            enabled = enabled,
            onClick = purchase
        )
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            TextButton(onClick = terms, modifier = Modifier.testTag("paywall.terms")) {
                Text(
                    text = stringResource(R.string.paywall_terms),
                    fontSize = 14.sp,
                    lineHeight = 20.sp,
                    fontWeight = FontWeight.Medium
                )
            }
            Text(
                text = "·",
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            TextButton(onClick = privacy, modifier = Modifier.testTag("paywall.privacy")) {
                Text(
                    text = stringResource(R.string.paywall_privacy),
                    fontSize = 14.sp,
                    lineHeight = 20.sp,
                    fontWeight = FontWeight.Medium
                )
            }
        }
    }
}

// Comparison screen: top bar, the available/upcoming tab row, the free/Pro
// header (hidden at large font scales) and the feature list.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ProComparison(onClose: () -> Unit) {
    // The selected tab is saveable, so it survives recreation of the sheet.
    var showUpcoming by rememberSaveable { mutableStateOf(false) }
    val features = if (showUpcoming) ProFeatureCatalog.upcoming else ProFeatureCatalog.available
    val listState = rememberLazyListState()
    val largeFont = LocalDensity.current.fontScale >= 1.5f

    // Keyed on the tab, so switching between available and upcoming features jumps the list back
    // to the top. It also runs once on first composition.
    LaunchedEffect(showUpcoming) {
        listState.scrollToItem(0)
    }

    Column(modifier = Modifier.fillMaxSize()) {
        MonauraManagementTopAppBar(
            title = stringResource(R.string.paywall_comparison_title),
            navigateBack = onClose,
            backDescription = stringResource(R.string.paywall_dismiss),
            modifier = Modifier.testTag("paywall.comparison.close"),
            close = true
        )
        SingleChoiceSegmentedButtonRow(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = ProStyle.inset, vertical = 8.dp)
        ) {
            listOf(false, true).forEachIndexed { index, upcoming ->
                SegmentedButton(
                    selected = showUpcoming == upcoming,
                    onClick = { showUpcoming = upcoming },
                    shape = SegmentedButtonDefaults.itemShape(index, 2),
                    label = {
                        Text(
                            text = "${stringResource(if (upcoming) R.string.paywall_upcoming else R.string.paywall_available)} ${NumberFormat.getIntegerInstance().format((if (upcoming) ProFeatureCatalog.upcoming else ProFeatureCatalog.available).size)}",
                            fontSize = 12.sp
                        )
                    },
                    modifier = Modifier.testTag(if (upcoming) "paywall.tab.upcoming" else "paywall.tab.available")
                )
            }
        }
        // The column header is dropped at large font scales, where FeatureRow labels each value
        // itself. Its weights 0.54/0.23/0.23 match the compact FeatureRow so the columns line up.
        if (!largeFont) {
            Row(
                modifier = Modifier
                    .padding(horizontal = ProStyle.inset, vertical = 12.dp)
                    .clearAndSetSemantics { },
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                Text(stringResource(R.string.paywall_feature), Modifier.weight(0.54f), fontSize = 12.sp)
                Text(stringResource(R.string.paywall_free), Modifier.weight(0.23f), color = freeTint(), fontSize = 12.sp, textAlign = TextAlign.Center)
                Text("Pro", Modifier.weight(0.23f), color = MaterialTheme.colorScheme.primary, fontSize = 12.sp, textAlign = TextAlign.Center)
            }
        }
        LazyColumn(
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = ProStyle.inset)
                .testTag("paywall.comparison.list"),
            state = listState,
            contentPadding = PaddingValues(bottom = 20.dp)
        ) {
            // Feature ids serve as stable keys, so they must be unique within each list.
            items(features, key = { it.id }) { feature ->
                FeatureRow(feature, showUpcoming, largeFont)
            }
            if (showUpcoming) {
                item(content = ComposableSingletonsProPaywallScreenKt.futureNoteItem)
            }
        }
    }
}

// One comparison row: the feature name, its free and Pro values, and a divider below.
// Accessibility reads the whole row as a single content description.
@Composable
internal fun FeatureRow(
    feature: ProFeature,
    upcoming: Boolean,
    large: Boolean,
) {
    // All description parts are resolved up front because clearAndSetSemantics takes a plain
    // lambda, not a composable one.
    val labelDescription = stringResource(feature.name)
    val freeLabel = stringResource(R.string.paywall_free)
    val freeDescription = valueDescription(feature.free)
    val proDescription = valueDescription(feature.pro)
    val statusDescription = if (upcoming) stringResource(R.string.paywall_not_released) else ""
    val platformDescription = feature.platform?.let { stringResource(it) }.orEmpty()
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("paywall.feature." + feature.id)
            .clearAndSetSemantics {
                // The description joins name, platform, release status and both values with fixed
                // separators. Empty platform or status parts still keep their separators.
                contentDescription =
                    labelDescription + ", " + platformDescription + ", " + statusDescription + ", " + freeLabel + ": " + freeDescription + ", Pro: " + proDescription
            },
    ) {
        // Large font stacks the name above two equal columns, each labelled Free or Pro. The
        // compact layout uses the same three-column weights as the comparison header.
        if (large) {
            Column(
                modifier = Modifier.padding(vertical = 18.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                FeatureName(feature = feature, notReleased = upcoming)
                androidx.compose.foundation.layout.Row {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(freeLabel, fontSize = 11.sp)
                        Value(feature.free, tint = freeTint())
                    }
                    Column(modifier = Modifier.weight(1f)) {
                        Text("Pro", fontSize = 11.sp)
                        Value(feature.pro, tint = MaterialTheme.colorScheme.primary)
                    }
                }
            }
        } else {
            Row(modifier = Modifier.padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Box(modifier = Modifier.weight(0.54f).padding(end = 14.dp)) {
                    FeatureName(feature = feature, notReleased = upcoming)
                }
                Box(modifier = Modifier.weight(0.23f), contentAlignment = Alignment.Center) {
                    Value(feature.free, tint = freeTint())
                }
                Box(modifier = Modifier.weight(0.23f), contentAlignment = Alignment.Center) {
                    Value(feature.pro, tint = MaterialTheme.colorScheme.primary)
                }
            }
        }
        HorizontalDivider(thickness = ProStyle.border, color = MaterialTheme.colorScheme.outlineVariant)
    }
}

@Composable
private fun FeatureName(feature: ProFeature, notReleased: Boolean) {
    Column(verticalArrangement = Arrangement.spacedBy(3.dp), horizontalAlignment = Alignment.Start) {
        Text(stringResource(feature.name), fontSize = 13.sp, fontWeight = FontWeight.Medium)
        feature.platform?.let { platform ->
            Text(
                stringResource(platform),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 10.sp,
            )
        }
        if (notReleased) {
            Text(
                stringResource(R.string.paywall_not_released),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 11.sp,
            )
        }
    }
}

/**
 * Turns a ProValue into readable text. The three fixed values map to their own strings, and Limit
 * carries its own resource id.
 */
@Composable
private fun valueDescription(value: ProValue): String = stringResource(
    when (value) {
        ProValue.Included -> R.string.paywall_included
        ProValue.Excluded -> R.string.paywall_excluded
        ProValue.Undecided -> R.string.paywall_undecided
        is ProValue.Limit -> value.text
    },
)

/**
 * Shows a value as a check icon, a cancel icon, or text. Undecided text uses the muted colour, and
 * only Limit text takes the column tint.
 */
@Composable
private fun Value(value: ProValue, tint: Color) {
    // Icon size follows the font scale, capped at 3x
    val size = 18.dp * LocalDensity.current.fontScale.coerceAtMost(3f)

    if (value == ProValue.Included) {
        Icon(Icons.Rounded.CheckCircle, null, Modifier.size(size), tint = tint)
    } else if (value == ProValue.Excluded) {
        Icon(
            Icons.Rounded.Cancel,
            null,
            Modifier.size(size),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    } else {
        val text = valueDescription(value)
        Text(
            text,
            color = if (value is ProValue.Limit) tint else MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp,
        )
    }
}

/**
 * Picks one of two fixed colours for the Free column. The theme counts as dark when the
 * background's luminance is below 0.5.
 */
@Composable
private fun freeTint(): Color {
    val dark = MaterialTheme.colorScheme.background.luminance() < 0.5f

    return Color(if (dark) 0xFF61D1A1 else 0xFF266E4D)
}
