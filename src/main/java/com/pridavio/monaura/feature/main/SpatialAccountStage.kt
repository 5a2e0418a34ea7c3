/*
 * Draws accounts or budgets as a tilted 3D card stack that animates between a collapsed pile and
 * an expanded list. Three public wrappers feed one generic stage with lambdas for id, color,
 * spoken description and card content. The stage keeps the chosen id and the expanded flag in
 * saveable state and draws cards in the order given by WalletStackRules.ordered, with the first
 * entry as the front card. Each card animates its own offset, tilt and scale. When collapsed, a
 * gesture overlay swipes to cycle cards and taps to expand; when expanded, each card is clickable
 * and an icon button opens the front card's detail. A StackPreview argument overrides selection,
 * expansion and drag and turns off all input.
 */
package com.pridavio.monaura.feature.main

import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.OpenInNew
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.hideFromAccessibility
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex

import com.pridavio.monaura.core.designsystem.categoryEntityColor
import com.pridavio.monaura.core.designsystem.contentClickable
import com.pridavio.monaura.core.designsystem.SpatialWalletCard
import com.pridavio.monaura.core.designsystem.rememberMonauraReducedMotion
import com.pridavio.monaura.core.domain.MainAccount
import com.pridavio.monaura.core.domain.ManagedBudget
import com.pridavio.monaura.feature.budget.budgetStackSummary
import com.pridavio.monaura.feature.budget.R as BudgetR

/**
 * Account version of the stage: the spoken description joins the localized name with the formatted
 * balance, and AccountCard ignores the expanded flag.
 */
@Composable
fun SpatialAccountStage(
    accounts: List<MainAccount>,
    onOpen: (String?) -> Unit,
    onFocus: (String?) -> Unit = {},
    emptyTitle: String = stringResource(R.string.main_no_accounts),
) = SpatialCardStage(
    items = accounts,
    idOf = { it.id },
    colorOf = { it.color },
    descriptionOf = { item, _ ->
        "${localizedAccountName(item.name)}, ${formatMoney(item.balance, item.currencyCode)}"
    },
    detailLabel = stringResource(R.string.wallet_open_detail),
    managementLabel = stringResource(R.string.main_account_management),
    emptyTitle = emptyTitle,
    nextLabel = stringResource(R.string.wallet_next),
    previousLabel = stringResource(R.string.wallet_previous),
    onOpen = onOpen,
    onFocus = onFocus,
) { account, front, _ -> AccountCard(account, front) }

/**
 * Budget version: only the front card's description uses budgetStackSummary, and back cards read
 * just the name. Cards are SpatialWalletCard showing the remaining amount, capped at 300dp wide.
 */
@Composable
fun SpatialBudgetStage(
    budgets: List<ManagedBudget>,
    onOpen: (String?) -> Unit,
    onFocus: (String?) -> Unit,
) = SpatialCardStage(
    items = budgets,
    idOf = { it.id },
    colorOf = { it.color },
    descriptionOf = { budget, front -> if (front) budgetStackSummary(budget) else budget.name },
    detailLabel = stringResource(BudgetR.string.budget_open_detail),
    managementLabel = stringResource(BudgetR.string.budget_management),
    emptyTitle = stringResource(BudgetR.string.budget_no_budgets),
    nextLabel = stringResource(BudgetR.string.budget_next_card),
    previousLabel = stringResource(BudgetR.string.budget_previous_card),
    onOpen = onOpen,
    onFocus = onFocus,
) { budget, front, _ ->
    SpatialWalletCard(
        name = budget.name,
        balance = formatMoney(budget.remaining, budget.currencyCode),
        lastFourDigits = null,
        icon = "chart.pie",
        tint = parseColor(budget.color),
        coverPath = budget.cardCoverImagePath,
        modifier = Modifier.widthIn(max = 300.dp).fillMaxWidth(),
        isFront = front,
    )
}

/**
 * Non-interactive rendering for a preview: labels are empty and callbacks do nothing.
 * selectedIndex must be a valid index into accounts, because its id is read directly to seed
 * StackPreview.
 */
@Composable
fun AccountStackPreview(
    accounts: List<MainAccount>,
    selectedIndex: Int,
    expanded: Boolean,
    dragDp: Float,
) = SpatialCardStage(
    items = accounts,
    idOf = { it.id },
    colorOf = { it.color },
    descriptionOf = { _, _ -> "" },
    detailLabel = "",
    managementLabel = "",
    emptyTitle = "",
    nextLabel = "",
    previousLabel = "",
    onOpen = {},
    onFocus = {},
    preview = StackPreview(accounts[selectedIndex].id, expanded, dragDp),
) { account, front, _ -> AccountCard(account, front) }

/**
 * The card lambda receives the item, whether it is drawn at index 0 of the stack order, and
 * whether the stack is expanded.
 */
@Composable
private fun <T> SpatialCardStage(
    items: List<T>,
    idOf: (T) -> String,
    colorOf: (T) -> String,
    descriptionOf: @Composable (T, Boolean) -> String,
    detailLabel: String,
    managementLabel: String,
    emptyTitle: String,
    nextLabel: String,
    previousLabel: String,
    onOpen: (String?) -> Unit,
    onFocus: (String?) -> Unit,
    preview: StackPreview? = null,
    card: @Composable (T, Boolean, Boolean) -> Unit,
) {
    // Rebuilt on every composition. It serves as the key for the resync effect and for the swipe
    // pointerInput, so a change in the id list restarts both.
    val ids = items.map(idOf)
    // Stays null until the resync effect writes the resolved id. It is saveable, so it survives
    // configuration changes.
    var selectedId by rememberSaveable { mutableStateOf<String?>(null) }
    var userExpanded by rememberSaveable { mutableStateOf(false) }
    // Live horizontal drag in pixels. It is not saved, and it is reset to 0 after every swipe,
    // drag end and id change.
    var drag by remember { mutableFloatStateOf(0f) }

    // A preview's id takes priority over the user's choice; WalletStackRules.selected resolves
    // that candidate against the current ids.
    val selected = WalletStackRules.selected(ids, preview?.id ?: selectedId)
    val expanded = preview?.expanded ?: userExpanded

    // Re-sync the selection whenever the set of ids changes.
    LaunchedEffect(ids) {
        // If the remembered id is no longer present, the stack collapses; the resolved id is then
        // written back so the saved state matches what is drawn.
        if (selectedId != null && selectedId !in ids) userExpanded = false
        if (selectedId != selected) selectedId = selected
        // Clears any half-finished drag so the new front card does not start out shifted.
        drag = 0f
    }

    val reducedMotion = rememberMonauraReducedMotion()
    // Every animation in the stage shares this spec: a 160 ms tween when reduced motion is on,
    // otherwise a damped spring.
    val motion: FiniteAnimationSpec<Float> =
        if (reducedMotion) tween(durationMillis = 160)
        else spring(dampingRatio = 0.80f, stiffness = 350f)

    // The container height comes from the card count and the expanded state, and is animated with
    // the same spec.
    val targetHeight = WalletStackRules.height(ids.size, expanded)
    val animatedHeight by animateFloatAsState(targetHeight.toFloat(), motion, label = "wallet-height")
    val density = LocalDensity.current
    // It springs back with the shared spec when the preview target is 0, and otherwise eases over
    // 280 ms. Without a preview the target is 0, but dragDp is null rather than 0f, so the tween
    // is picked.
    val animatedPreviewDragPx by animateFloatAsState(
        preview?.dragDp ?: 0f,
        if (preview?.dragDp == 0f) motion else tween(280),
        label = "preview-drag",
    )

    val expandedLabel = stringResource(R.string.wallet_expanded)
    val collapsedLabel = stringResource(R.string.wallet_collapsed)
    val expandLabel = stringResource(R.string.wallet_expand)
    val collapseLabel = stringResource(R.string.wallet_collapse)
    val selectTopLabel = stringResource(R.string.wallet_select)

    // Null when there are no items, which leads to the empty card below.
    val front = items.firstOrNull { idOf(it) == selected }
    val frontColor = front?.let(colorOf)
    // Tells the caller the front card's color each time the selection or that color changes, and
    // passes null when there is no front card.
    LaunchedEffect(selected, frontColor) {
        onFocus(frontColor)
    }
    // Shared by swipe and the accessibility next/previous actions; delta is the step passed to
    // WalletStackRules.cycle.
    val cycle: (Int) -> Unit = { delta -> selectedId = WalletStackRules.cycle(ids, selected, delta) }

    BoxWithConstraints(Modifier.fillMaxWidth().height(animatedHeight.dp), contentAlignment = Alignment.TopCenter) {
        if (front == null) {
            Box(
                Modifier.contentClickable(label = managementLabel) { onOpen(null) },
                contentAlignment = Alignment.TopStart,
            ) { EmptyAccountCard(emptyTitle, managementLabel) }
            // Skips drawing the pile, the overlay and the button when there is nothing to show.
            return@BoxWithConstraints
        }
        // Cards are 300dp wide, or narrower when the available width is smaller.
        val cardWidth = minOf(300.dp, maxWidth)
        val accent = categoryEntityColor(colorOf(front), MaterialTheme.colorScheme.primary)

        // Pool under the pile.
        Canvas(
            Modifier
                .width(290.dp).height(86.dp)
                .offset(y = (animatedHeight / 2).dp - if (expanded) 7.dp else 14.dp)
                .blur(48.dp),
        ) {
            // A soft accent glow centred under the pile. Its offset follows half the animated
            // height, so it moves as the stack grows.
            drawOval(
                Brush.radialGradient(
                    colors = listOf(accent.copy(alpha = 0.28f), Color.Transparent),
                    center = Offset(size.width / 2, size.height / 2),
                    radius = size.width / 2,
                ),
            )
        }

        val order = WalletStackRules.ordered(ids, selected)
        // Computed once here for the collapsed overlay's semantics, separately from each card's
        // own description.
        val frontDescription = descriptionOf(front, true)
        order.forEachIndexed { index, cardId ->
            key(cardId) {
                // Finds the item by id; if two items shared an id, the first match would be drawn
                // for both.
                val item = items.first { idOf(it) == cardId }
                val description = descriptionOf(item, index == 0)
                // Collapsed cards step 10dp apart from 20.5dp (index 2 gives 40.5dp); expanded
                // cards step by WalletStackRules.spacing for the item count, from 9.5dp.
                val y by animateFloatAsState(
                    if (expanded) index * WalletStackRules.spacing(items.size).toFloat() + 9.5f else index * 10f + 20.5f,
                    motion, label = "wallet-y",
                )
                // Collapsed cards lean back 64° plus 0.35° per index (index 2 gives 64.7°);
                // expanded cards all tilt 8°.
                val tilt by animateFloatAsState(
                    if (expanded) 8f else 64f + index * .35f,
                    motion, label = "wallet-tilt",
                )
                // Collapsed cards shrink 0.8% per index (index 3 gives 0.976); expanded cards all
                // use 0.93.
                val scale by animateFloatAsState(
                    if (expanded) .93f else 1f - index * .008f,
                    motion, label = "wallet-scale",
                )
                // In the expanded list, tapping the front card collapses the stack, and tapping
                // another card makes it the selection while staying expanded.
                val activate: () -> Unit = {
                    if (index == 0) userExpanded = false else selectedId = cardId
                }
                Box(
                    Modifier
                        .width(cardWidth)
                        .offset(y = y.dp)
                        .zIndex((items.size - index).toFloat())
                        .graphicsLayer {
                            // The layer is applied after the offset and zIndex, so the tilt, scale
                            // and drag act on the card's drawn image without moving its layout
                            // slot.
                            rotationX = tilt
                            scaleX = scale
                            scaleY = scale
                            // Scaling camera distance by density keeps the perspective depth
                            // similar across screen densities.
                            cameraDistance = 6f * density.density
                            // Only the collapsed front card follows the drag, at 72% of the
                            // finger's movement; preview drag is in dp and is converted to pixels;
                            // other cards shift 0.6dp per index.
                            translationX = when {
                                expanded || index != 0 -> index * .6f * density.density
                                preview != null -> animatedPreviewDragPx * density.density
                                else -> drag * .72f
                            }
                            // Drag converted to dp gives the front card a slight roll: 85dp of
                            // drag makes 1°. Preview values are already in dp.
                            rotationZ = if (!expanded && index == 0) {
                                val mirrored = if (preview != null) animatedPreviewDragPx else drag / density.density
                                mirrored / 85f
                            } else 0f
                        }
                        .then(
                            if (expanded && preview == null) {
                                // Cards are tappable one by one only in the expanded, interactive
                                // stack; when collapsed the overlay handles input.
                                Modifier.contentClickable(
                                    label = if (index == 0) collapseLabel else selectTopLabel,
                                    onClick = activate,
                                )
                            } else Modifier,
                        )
                        .clearAndSetSemantics {
                            // Expanded cards expose themselves as selectable buttons. Collapsed or
                            // preview cards are hidden, so the overlay alone speaks for the pile.
                            if (expanded && preview == null) {
                                this.selected = index == 0
                                contentDescription = description
                                role = Role.Button
                                onClick(if (index == 0) collapseLabel else selectTopLabel) { activate(); true }
                            } else {
                                hideFromAccessibility()
                            }
                        },
                    contentAlignment = Alignment.TopStart,
                ) { card(item, index == 0, expanded) }
            }
        }

        // A preview draws neither the gesture overlay nor the detail button.
        if (preview == null) {
            if (!expanded) {
                // The overlay sits above every card at zIndex size + 1 and takes all gestures
                // while collapsed.
                Box(
                    Modifier.fillMaxSize()
                        .zIndex((items.size + 1).toFloat())
                        .walletSwipe(
                            ids = ids,
                            selected = selected,
                            onDrag = { drag = it },
                            onSwipe = { dx, dy ->
                                cycle(WalletStackRules.swipeDirection(dx / density.density, dy / density.density))
                                drag = 0f
                            },
                            onDragEnd = { drag = 0f },
                            onTap = { userExpanded = true },
                        )
                        .semantics {
                            // The overlay reads as the front card. Next/previous actions are added
                            // only when there are at least two items, so a single card offers just
                            // detail and expand.
                            contentDescription = frontDescription
                            stateDescription = collapsedLabel
                            onClick(expandLabel) { userExpanded = true; true }
                            role = Role.Button
                            customActions = listOf(
                                CustomAccessibilityAction(detailLabel) { onOpen(idOf(front)); true },
                            ) + if (items.size > 1) listOf(
                                CustomAccessibilityAction(nextLabel) { cycle(1); true },
                                CustomAccessibilityAction(previousLabel) { cycle(-1); true },
                            ) else emptyList()
                        },
                )
            } else {
                // Sits above the overlay level at zIndex size + 2. Because the container centers
                // content, a 300dp card puts the button about 111.9dp right of center.
                IconButton(
                    onClick = { onOpen(idOf(front)) },
                    modifier = Modifier
                        .offset(x = cardWidth * .373f, y = 82.dp)
                        .size(44.dp)
                        .zIndex((items.size + 2).toFloat())
                        .semantics { stateDescription = expandedLabel },
                ) {
                    Surface(shape = CircleShape, color = Color.Black.copy(alpha = .24f)) {
                        Box(Modifier.size(34.dp), contentAlignment = Alignment.Center) {
                            Icon(
                                Icons.AutoMirrored.Rounded.OpenInNew,
                                detailLabel,
                                Modifier.size(16.dp),
                                tint = Color.White,
                            )
                        }
                    }
                }
            }
        }
    }
}

// Horizontal drag on the collapsed stack: reports the running drag, a swipe on release, or a tap.
// The drag is always reset once the gesture loop ends, including on cancellation.
private fun Modifier.walletSwipe(
    ids: List<String>,
    selected: String?,
    onDrag: (Float) -> Unit,
    onSwipe: (Float, Float) -> Unit,
    onDragEnd: () -> Unit,
    onTap: () -> Unit,
): Modifier = pointerInput(ids, selected) {
    // The pointerInput keys restart this loop when ids or the selection change, so the callbacks
    // it uses capture current values.
    try {
        awaitEachGesture { walletSwipeGesture(ids, onDragEnd, onDrag, onSwipe, onTap) }
    } finally {
        onDragEnd()
    }
}
