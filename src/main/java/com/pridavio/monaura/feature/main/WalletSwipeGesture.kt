/*
 * Follows the first pointer down until it lifts and locks to horizontal or vertical once movement
 * passes touch slop. Vertical motion, a second pressed finger or consumption elsewhere calls
 * onCancel. Horizontal drags end with onEnd, and a release before locking counts as a tap.
 */
package com.pridavio.monaura.feature.main

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.util.VelocityTracker
import kotlin.math.abs

/**
 * ids only gates onDrag: with one entry or none, a swipe still locks and ends but reports no
 * offsets.
 */
internal suspend fun AwaitPointerEventScope.walletSwipeGesture(
    ids: List<String>,
    onCancel: () -> Unit,
    onDrag: (Float) -> Unit,
    onEnd: (Float, Float) -> Unit,
    onTap: () -> Unit,
) {
    // With requireUnconsumed set to false, the gesture starts even when another handler consumed
    // the down.
    val start = awaitFirstDown(requireUnconsumed = false)
    var total = 0f
    var horizontal = false
    var vertical = false
    val velocity = VelocityTracker()
    velocity.addPosition(start.uptimeMillis, start.position)

    while (true) {
        val event = awaitPointerEvent()
        // If the starting pointer drops out of the event, the method returns without calling back.
        val change = event.changes.firstOrNull { it.id == start.id } ?: return
        if (event.changes.count { it.pressed } > 1 || change.isConsumed) {
            onCancel()
            return
        }
        val movement = change.position - start.position
        velocity.addPosition(change.uptimeMillis, change.position)
        // Lock the direction once past touch slop; horizontal needs to clearly dominate.
        if (!horizontal && !vertical && movement.getDistance() > viewConfiguration.touchSlop) {
            // x must beat y by 10%, so dx 22 with dy 20 locks vertical, because 22 is not above
            // 22.
            if (abs(movement.x) > abs(movement.y) * 1.1f) horizontal = true else vertical = true
        }
        if (vertical) {
            onCancel()
            return
        }
        if (horizontal) {
            // total is the offset from the down point, not a per-event increment.
            total = movement.x
            change.consume()
            if (ids.size > 1) onDrag(total)
        }
        if (!change.pressed) {
            // onEnd receives that offset and the horizontal velocity in pixels per second.
            if (!horizontal) onTap() else onEnd(total, velocity.calculateVelocity().x)
            return
        }
    }
}
