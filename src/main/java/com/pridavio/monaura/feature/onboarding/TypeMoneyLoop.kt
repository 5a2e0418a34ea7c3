/*
 * Drives the typing demo: it types each of four fixed amounts one character per 150 ms, holds it,
 * clears it, and repeats forever.
 */
package com.pridavio.monaura.feature.onboarding

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

// ── Typing amounts demo ──────────────────────────────────────────────────────

@Suppress("UNUSED")
internal suspend fun typeMoneyLoop(reduceMotion: Boolean, text: MutableState<String>) {
    // With reduced motion, it shows one static amount and returns without looping.
    if (reduceMotion) {
        text.value = "999.99"
        return
    }
    text.value = ""
    delay(400)
    while (true) {
        val phrases = listOf("999.99", "199.99", "19.99", "0.99")
        for (phrase in phrases) {
            // For 0.99 this writes 0, then 0., then 0.9, then 0.99.
            for (len in 1..phrase.length) {
                text.value = phrase.take(len)
                delay(150)
            }
            delay(1500)          // hold fully-typed phrase
            text.value = ""
            delay(350)
        }
    }
}
