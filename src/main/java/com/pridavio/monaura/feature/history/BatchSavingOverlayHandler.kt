/*
 * Supplies one shared, stateless pointer handler that blocks input under an overlay.
 */
package com.pridavio.monaura.feature.history

import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/** 消费收到的每一个指针事件，使全屏拦截层吸收所有手势。 */
private object BatchSavingOverlayHandler : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitPointerEventScope {
            // The loop has no exit and ends only when the pointer-input coroutine is cancelled.
            while (true) {
                awaitPointerEvent().changes.forEach { change -> change.consume() }
            }
        }
    }
}
