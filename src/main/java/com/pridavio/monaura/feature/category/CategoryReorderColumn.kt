/*
 * Renders the categories as a spaced column in which each item's drag handle, after a long press,
 * lets the user drag that item vertically; on release a direction is worked out from the recorded
 * item centers and passed to onMove. The gesture callbacks, the auto-scroll loop and the graphics
 * layer share draggedId, distance and pointer. The gesture writes all three, the frame loop reads
 * pointer and adds scrolled pixels to distance, and each item's translation reads distance.
 */
package com.pridavio.monaura.feature.category

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.DragHandle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.zIndex
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.pridavio.monaura.core.designsystem.entityDragScrollSpeed
import com.pridavio.monaura.core.designsystem.entityDropDirection
import com.pridavio.monaura.core.domain.ManagedCategory

@Composable
fun CategoryReorderColumn(
    categories: List<ManagedCategory>,
    enabled: Boolean,
    listState: LazyListState,
    viewport: Rect,
    dragLabel: @Composable (ManagedCategory) -> String,
    onMove: (ManagedCategory, Int) -> Unit,
    content: @Composable (ManagedCategory, @Composable () -> Unit) -> Unit,
) {
    val ids = categories.map(ManagedCategory::id)
    // Root-space top of each handle, keyed by id. These are plain maps rather than state, so
    // writing them never triggers recomposition.
    val handleTops = remember { linkedMapOf<String, Float>() }
    // Vertical center of each item in its parent, kept as it was when the drag began.
    val centers = remember { linkedMapOf<String, Float>() }
    var draggedId by remember { mutableStateOf<String?>(null) }
    // Total translation of the dragged item: finger movement plus any pixels auto-scrolled.
    var distance by remember { mutableFloatStateOf(0f) }
    // Root-space y of the finger, compared against the viewport bounds.
    var pointer by remember { mutableFloatStateOf(0f) }
    val density = LocalDensity.current
    val edge = with(density) { 56.dp.toPx() }
    val speed = with(density) { 520.dp.toPx() }

    // A new id list or enabled flag drops any drag in progress, so a stale id or offset is never
    // left applied to the changed items.
    LaunchedEffect(ids, enabled) {
        draggedId = null
        distance = 0f
    }

    // Auto-scrolls the list once per frame while the dragged pointer is near the viewport edges.
    LaunchedEffect(draggedId) {
        if (draggedId == null) return@LaunchedEffect
        // The first frame only sets a baseline, so the first delta is a real frame gap.
        var last = withFrameNanos { it }
        while (draggedId != null) {
            val now = withFrameNanos { it }
            // Converts nanoseconds to seconds, capped at 0.032 s so a stalled frame cannot cause
            // one large jump. For example, 16,000,000 ns gives 0.016 s, and a speed of 1000 px/s
            // then scrolls 16 px.
            val delta = ((now - last) / 1_000_000_000f).coerceAtMost(0.032f)
            entityDragScrollSpeed(pointer, viewport.top, viewport.bottom, edge, speed)
                .takeIf { it != 0f }
                ?.let { distance += listState.scrollBy(it * delta) }
            last = now
        }
    }

    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        categories.forEach { category ->
            key(category.id) {
                Box(
                    Modifier
                        .onGloballyPositioned {
                            // Skipped while dragging, so the drop direction is measured against
                            // the resting layout.
                            if (draggedId == null) centers[category.id] = it.positionInParent().y + it.size.height / 2f
                        }
                        .zIndex(if (draggedId == category.id) 1f else 0f)
                        .graphicsLayer { translationY = if (draggedId == category.id) distance else 0f },
                ) {
                    content(category) {
                        val label = dragLabel(category)
                        Box(
                            Modifier
                                .size(44.dp)
                                .onGloballyPositioned { handleTops[category.id] = it.positionInRoot().y }
                                .semantics { contentDescription = label }
                                .pointerInput(ids, enabled) {
                                    if (enabled) detectDragGesturesAfterLongPress(
                                        onDragStart = { offset ->
                                            draggedId = category.id
                                            distance = 0f
                                            pointer = (handleTops[category.id] ?: 0f) + offset.y
                                        },
                                        onDragEnd = {
                                            val direction = entityDropDirection(ids, centers, category.id, distance)
                                            draggedId = null
                                            distance = 0f
                                            if (direction != 0) onMove(category, direction)
                                        },
                                        onDragCancel = { draggedId = null; distance = 0f },
                                        onDrag = { change, offset ->
                                            change.consume()
                                            distance += offset.y
                                            pointer += offset.y
                                        },
                                    )
                                },
                            contentAlignment = Alignment.Center,
                        ) {
                            // No description here because the enclosing handle already carries the
                            // label.
                            Icon(Icons.Rounded.DragHandle, null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                    }
                }
            }
        }
    }
}
