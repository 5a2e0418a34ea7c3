/*
 * Consumes each pointer change during the Initial pass, before descendant handlers see it.
 */
package com.pridavio.monaura

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

internal suspend fun AwaitPointerEventScope.consumePointerEvents() {
    // Runs until cancelled; nothing breaks the loop.
    while (true) {
        val event = awaitPointerEvent(pass = PointerEventPass.Initial)
        event.changes.forEach { change -> change.consume() }
    }
}
