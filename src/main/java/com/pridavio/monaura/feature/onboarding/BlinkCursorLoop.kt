/*
 * Toggles the cursor flag every 530 ms until the calling coroutine is cancelled, which makes it
 * blink.
 */
package com.pridavio.monaura.feature.onboarding

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

// ── Cursor blink helper ───────────────────────────────────────────────────────

internal suspend fun blinkCursorLoop(cursor: MutableState<Boolean>) {
    while (true) {
        delay(530)
        cursor.value = !cursor.value
    }
}
