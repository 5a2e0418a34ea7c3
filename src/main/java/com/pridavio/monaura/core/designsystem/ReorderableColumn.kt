/*
 * Lets users long-press an item in a vertical list and drag it to a new slot, reporting the new
 * order to the caller through onOrderChanged. Each item's Box records its position as layout runs,
 * and its pointer handler updates the shared drag state (draggingKey, offsetY, touchY). While a
 * drag is active, a frame loop scrolls the outer ScrollableState when the pointer sits near the
 * viewport's edges. On release, the drop slot is derived from the frozen item centers and the drag
 * offset, and only a changed, in-range index leads to a callback. A change in the key list drops
 * any drag in progress.
 */
package com.pridavio.monaura.core.designsystem

import androidx.compose.foundation.gestures.ScrollableState
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex

/**
 * 长按拖拽排序的列表。通过 onGloballyPositioned 记录各列表项的位置，
 * 放下时据此换算出目标槽位。拖动到视口边缘时通过 scrollBy 自动滚动
 * 外部 ScrollableState，并按实际滚动量同步拖拽偏移。
 */
@Composable
fun <T> ReorderableColumn(
    items: List<T>,
    itemKey: (T) -> String,
    onOrderChanged: (List<T>) -> Unit,
    scrollState: ScrollableState,
    viewport: Rect,
    modifier: Modifier = Modifier,
    content: @Composable (T) -> Unit,
) {
    // Keys of the current items in list order. This list is both an effect key and a pointerInput
    // key, so a reorder restarts the gesture handlers and resets the drag.
    val keys = items.map(itemKey)
    // Root-space top of each item by key, updated on every layout pass. It is used only to turn a
    // drag-start touch point into touchY.
    val itemTops = remember { mutableMapOf<String, Float>() }
    // Parent-space vertical center of each item. It is frozen while a drag is active, so the drop
    // target is judged against the layout from before the drag.
    val itemCenters = remember { mutableMapOf<String, Float>() }
    var draggingKey by remember { mutableStateOf<String?>(null) }
    // Visual displacement of the dragged item: pointer movement plus any pixels the auto-scroll
    // actually consumed.
    var offsetY by remember { mutableFloatStateOf(0f) }
    // Pointer's vertical position in root coordinates, compared against the viewport edges to pick
    // a scroll speed.
    var touchY by remember { mutableFloatStateOf(0f) }
    // These wrappers let the long-lived gesture and frame-loop lambdas see the newest callback and
    // viewport without restarting.
    val latestOnOrderChanged by rememberUpdatedState(onOrderChanged)
    val latestViewport by rememberUpdatedState(viewport)
    val density = LocalDensity.current
    val edgePx = with(density) { 60.dp.toPx() }
    val maxSpeedPx = with(density) { 650.dp.toPx() }

    // 列表 key 变化时取消进行中的拖拽
    LaunchedEffect(keys) {
        draggingKey = null
        offsetY = 0f
    }

    // 拖拽期间每帧按指针离视口边缘的距离自动滚动
    LaunchedEffect(draggingKey) {
        if (draggingKey == null) return@LaunchedEffect
        // The first frame only sets a baseline, so the first delta covers one real frame interval.
        var previousFrameTime = withFrameNanos { it }
        while (draggingKey != null) {
            val frameTime = withFrameNanos { it }
            // Capped at 32 ms so a stalled frame cannot make the scroll jump; for example, a 50 ms
            // gap counts as 0.032 s.
            val deltaSeconds = ((frameTime - previousFrameTime) / 1_000_000_000f)
                .coerceAtMost(0.032f)
            previousFrameTime = frameTime
            val velocity = entityDragScrollSpeed(
                touchY,
                latestViewport.top,
                latestViewport.bottom,
                edgePx,
                maxSpeedPx,
            )
            if (velocity != 0f) {
                // scrollBy returns the pixels it consumed, and adding them keeps the item under
                // the pointer. For example, 600 px/s over 0.0167 s scrolls about 10 px and shifts
                // offsetY by 10. Near a list end the consumed amount is smaller or zero, so the
                // item does not drift.
                offsetY += scrollState.scrollBy(velocity * deltaSeconds)
            }
        }
    }

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        items.forEach { item ->
            val key = itemKey(item)
            // Keying by item lets the Box and its gesture state follow the item when the order
            // changes.
            androidx.compose.runtime.key(key) {
                Box(
                    modifier = Modifier
                        .onGloballyPositioned { coordinates ->
                            itemTops[key] = coordinates.positionInRoot().y
                            if (draggingKey == null) {
                                itemCenters[key] =
                                    coordinates.positionInParent().y + coordinates.size.height / 2f
                            }
                        }
                        .zIndex(if (draggingKey == key) 1f else 0f)
                        .graphicsLayer {
                            // Translation is only drawn, not laid out, so neighbours keep their
                            // slots until the drop.
                            translationY = if (draggingKey == key) offsetY else 0f
                        }
                        .pointerInput(keys, key) {
                            detectDragGesturesAfterLongPress(
                                onDragStart = { offset ->
                                    draggingKey = key
                                    offsetY = 0f
                                    touchY = (itemTops[key] ?: 0f) + offset.y
                                },
                                onDrag = { change, drag ->
                                    change.consume()
                                    offsetY += drag.y
                                    touchY += drag.y
                                },
                                onDragEnd = {
                                    val currentIndex = keys.indexOf(key)
                                    val targetIndex =
                                        currentIndex + entityDropDirection(keys, itemCenters, key, offsetY)
                                    draggingKey = null
                                    offsetY = 0f
                                    if (currentIndex >= 0 && targetIndex in items.indices && currentIndex != targetIndex) {
                                        // Moves the item out and back in. For example, with keys
                                        // [A,B,C], dragging A with direction 1 gives target 1:
                                        // removeAt(0) leaves [B,C], and add(1, A) yields [B,A,C].
                                        latestOnOrderChanged(
                                            items.toMutableList()
                                                .apply { add(targetIndex, removeAt(currentIndex)) },
                                        )
                                    }
                                },
                                onDragCancel = {
                                    draggingKey = null
                                    offsetY = 0f
                                },
                            )
                        },
                    contentAlignment = Alignment.TopStart,
                ) {
                    content(item)
                }
            }
        }
    }
}
