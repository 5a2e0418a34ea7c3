/*
 * Shows task content in a modal bottom sheet that opens straight to Expanded, can be locked
 * against dismissal, and sizes its content to a fraction of the space above the keyboard or
 * navigation bar. The dismissEnabled flag reaches the value-change check, drag gestures, dismiss
 * callback and a back handler, so closing is blocked in each of them at once. Two effects watch
 * the sheet state: one finishes the opening trace on the first Expanded value, the other calls
 * expand() again under an entrance duration scale. anchoredTaskHeight and taskSheetTopPadding fix
 * the content height and pad its top only where it overlaps the top inset, while
 * clampOpeningOvershoot shifts the sheet while it opens.
 */
package com.pridavio.monaura.core.designsystem

import android.os.Trace
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.ModalBottomSheetProperties
import androidx.compose.material3.SheetState
import androidx.compose.material3.SheetValue
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.MotionDurationScale
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.constrainHeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.SecureFlagPolicy
import kotlin.math.roundToInt
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MonauraTaskSheet(
    onDismissRequest: () -> Unit,
    dismissEnabled: Boolean = true,
    securePolicy: SecureFlagPolicy = SecureFlagPolicy.Inherit,
    content: @Composable () -> Unit,
) {
    // Read by the confirmValueChange and onDismissRequest lambdas; updated state lets them see the
    // latest flag without recreating the sheet state.
    val currentDismissEnabled by rememberUpdatedState(dismissEnabled)
    // Any move to Hidden is refused while dismissal is disabled; with partial expansion skipped,
    // Expanded is the only other value.
    val sheetState = rememberModalBottomSheetState(
        skipPartiallyExpanded = true,
        confirmValueChange = { target -> target != SheetValue.Hidden || currentDismissEnabled },
    )
    val firstOpeningTrace = remember(sheetState) {
        TaskSheetOpeningTrace(System.identityHashCode(sheetState))
    }
    // Finishing on dispose closes the trace even if the sheet leaves before it ever expands.
    DisposableEffect(firstOpeningTrace) {
        firstOpeningTrace.start()
        onDispose(firstOpeningTrace::finish)
    }
    LaunchedEffect(sheetState) {
        // Suspends until the settled value first becomes Expanded; later emissions are ignored.
        snapshotFlow { sheetState.currentValue }.first { it == SheetValue.Expanded }
        firstOpeningTrace.finish()
    }

    // Once the sheet targets Expanded, finish expanding it under the entrance duration scale.
    LaunchedEffect(sheetState) {
        snapshotFlow { sheetState.targetValue }.first { it == SheetValue.Expanded }
        withContext(TaskSheetEntranceScale(currentCoroutineContext()[MotionDurationScale] as MotionDurationScale?)) {
            // Rechecked after suspending: if the sheet already settled or was retargeted, nothing
            // is restarted; otherwise expand() runs again from the current position inside the
            // wrapped context.
            if (
                sheetState.targetValue == SheetValue.Expanded &&
                sheetState.currentValue == SheetValue.Hidden
            ) {
                sheetState.expand()
            }
        }
    }

    BoxWithConstraints {
        ModalBottomSheet(
            onDismissRequest = { if (currentDismissEnabled) onDismissRequest() },
            modifier = Modifier.clampOpeningOvershoot(sheetState),
            sheetState = sheetState,
            sheetGesturesEnabled = dismissEnabled,
            containerColor = MaterialTheme.colorScheme.background,
            dragHandle = null,
            contentWindowInsets = { WindowInsets.safeDrawing.only(WindowInsetsSides.Bottom) },
            properties = ModalBottomSheetProperties(securePolicy = securePolicy),
        ) {
            val density = LocalDensity.current
            val bottomInset = with(density) {
                maxOf(
                    WindowInsets.ime.getBottom(density),
                    WindowInsets.navigationBars.getBottom(density),
                ).toDp()
            }
            // With maxHeight 800dp, IME 300dp and navigation bar 48dp, the larger inset wins and
            // the budget is (800 - 300) * 0.94 = 470dp; coerceAtLeast keeps it from going
            // negative.
            val anchoredMaxHeight = (this@BoxWithConstraints.maxHeight - bottomInset).coerceAtLeast(0.dp) * 0.94f
            val topInset = WindowInsets.safeDrawing.getTop(density)
            // The top safe-drawing inset is consumed because anchoredTaskHeight already pads for
            // it, so content does not add it twice.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .anchoredTaskHeight(anchoredMaxHeight, topInset)
                    .consumeWindowInsets(WindowInsets.safeDrawing.only(WindowInsetsSides.Top))
                    .drawWithContent {
                        // The drawn flag lives on the trace object, so only the first draw for
                        // this sheet state is wrapped in a trace section; try/finally keeps begin
                        // and end paired if drawing throws.
                        if (firstOpeningTrace.drawn) {
                            drawContent()
                        } else {
                            firstOpeningTrace.drawn = true
                            Trace.beginSection("Monaura.TaskSheet.FirstDraw")
                            try {
                                drawContent()
                            } finally {
                                Trace.endSection()
                            }
                        }
                    },
            ) {
                // Enabled only while dismissal is off, the empty handler swallows back presses
                // that reach it.
                BackHandler(enabled = !dismissEnabled) {}
                content()
            }
        }
    }
}

internal fun Modifier.anchoredTaskHeight(height: Dp, topInset: Int) = layout { measurable, constraints ->
    val contentHeight = constraints.constrainHeight(height.roundToPx())
    // Example: topInset 96px, maxHeight 2000px and contentHeight 1950px give expandedTop 50 and
    // padding 46, so the child is measured 1904px tall and placed at y = 46.
    val measuredTopPadding = taskSheetTopPadding(
        topInset = topInset,
        expandedTop = if (constraints.hasBoundedHeight) {
            constraints.maxHeight - contentHeight
        } else {
            0
        },
        height = contentHeight,
    )
    val measuredWidth = if (constraints.hasBoundedWidth) constraints.maxWidth else constraints.minWidth
    val placeable = measurable.measure(
        Constraints.fixed(
            width = measuredWidth,
            height = contentHeight - measuredTopPadding,
        ),
    )
    layout(measuredWidth, contentHeight) {
        placeable.placeRelative(x = 0, y = measuredTopPadding)
    }
}

/**
 * A negative expandedTop counts as 0 and a negative height caps the padding at 0; a box starting
 * below the inset gets no padding.
 */
internal fun taskSheetTopPadding(topInset: Int, expandedTop: Int, height: Int): Int =
    (topInset - expandedTop.coerceAtLeast(0)).coerceIn(0, height.coerceAtLeast(0))

/**
 * While the sheet opens from Hidden towards Expanded, shifts the content down by the part of
 * the free space its offset hasn't covered yet. Lookahead placement is left unshifted.
 */
@OptIn(ExperimentalMaterial3Api::class)
private fun Modifier.clampOpeningOvershoot(sheetState: SheetState) = layout { measurable, constraints ->
    val placeable = measurable.measure(constraints)
    // With maxHeight 2000px and a 1700px sheet this free space is 300.
    val overshootExtent = (constraints.maxHeight - placeable.height).coerceAtLeast(0)
    layout(placeable.width, placeable.height) {
        // A sheet offset of 280 then moves the sheet down by 20px, while an offset of 300 or more
        // gives 0.
        val offset = if (
            !isLookingAhead &&
            constraints.hasBoundedHeight &&
            sheetState.hasExpandedState &&
            sheetState.currentValue == SheetValue.Hidden &&
            sheetState.targetValue == SheetValue.Expanded
        ) {
            (overshootExtent - sheetState.requireOffset().roundToInt()).coerceAtLeast(0)
        } else {
            0
        }
        placeable.placeRelative(x = 0, y = offset)
    }
}
