/*
 * Stateless handler that enters an event-await scope and consumes all pointer input until its
 * coroutine is cancelled.
 */
package com.pridavio.monaura

import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal object PointerConsumeHandler : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitPointerEventScope {
            consumePointerEvents()
        }
    }
}
