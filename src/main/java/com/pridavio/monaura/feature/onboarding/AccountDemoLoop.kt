package com.pridavio.monaura.feature.onboarding

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.pridavio.monaura.core.domain.MainAccount
import kotlinx.coroutines.delay

// ── Demo content ──────────────────────────────────────────────────────────────

@Suppress("UNUSED")
internal suspend fun accountDemoLoop(
    reduceMotion: Boolean,
    accounts: List<MainAccount>,
    sheetExpanded: MutableState<Boolean>,
    dragPx: MutableFloatState,
    gesturePhase: MutableIntState,
    selectedIndex: MutableIntState,
    ready: MutableState<Boolean>,
) {
    // Reduced motion shortens every pause from 1450 ms to 850 ms but keeps the same phase order.
    val beat = if (reduceMotion) 850L else 1450L
    sheetExpanded.value = false
    dragPx.value = 0f
    gesturePhase.value = 0

    // The sheet, drag and phase are reset first so each run starts collapsed and unswiped.
    delay(550)

    while (true) {

        // ── Phase 0: expand the account sheet ────────────────────────────────
        gesturePhase.value = 0
        sheetExpanded.value = true
        delay(beat)

        // ── Phase 1: select a different account in the sheet ─────────────────
        gesturePhase.value = 1
        // accounts must not be empty, since % 0 throws ArithmeticException. The index moves twice
        // per cycle, so with 3 accounts it goes 0 → 1 → 2.
        selectedIndex.value = (selectedIndex.value + 1) % accounts.size
        delay(beat)

        // ── Phase 2: collapse the sheet ───────────────────────────────────────
        gesturePhase.value = 2
        sheetExpanded.value = false
        delay(beat)

        // ── Phase 3: swipe the row to the left ───────────────────────────────
        gesturePhase.value = 3
        // The swipe offset is skipped entirely under reduced motion.
        if (!reduceMotion) {
            dragPx.value = -56f
            delay(280)
        }

        // Reset the swipe and move on to the next account
        dragPx.value = 0f
        selectedIndex.value = (selectedIndex.value + 1) % accounts.size
        delay(850)

        // This is set on every pass but only changes state after the first one.
        ready.value = true
        delay(850)
    }
}
