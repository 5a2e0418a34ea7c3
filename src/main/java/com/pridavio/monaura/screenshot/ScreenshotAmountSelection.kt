/*
 * Picks the amount to prefill from scored candidates, returning an empty string when it cannot
 * tell. Candidates with semantic score 70 or more are used if any exist, equal values collapse to
 * their best-scoring copy, and the top value wins alone or only when it clearly beats the
 * runner-up.
 */
package com.pridavio.monaura.screenshot

object ScreenshotAmountSelection {
    fun choose(candidates: List<ScreenshotAmountCandidate>): String {
        val strong = candidates.filter { it.semanticScore >= 70 }.ifEmpty { candidates }
        val ranked = strong
            .groupBy { it.value.stripTrailingZeros() }
            .mapNotNull { (_, group) -> group.maxByOrNull(ScreenshotAmountCandidate::score) }
            .sortedByDescending(ScreenshotAmountCandidate::score)
        val best = ranked.firstOrNull() ?: return ""
        // An uncertain top pick yields nothing rather than falling back to the runner-up.
        if (best.uncertain) return ""
        val runnerUp = ranked.getOrNull(1) ?: return best.value.stripTrailingZeros().toPlainString()
        val bestBounds = best.bounds
        val secondBounds = runnerUp.bounds
        val confident = if (bestBounds != null && secondBounds != null) {
            // Scores 120 vs 100 with heights 0.04 vs 0.03 give a gap of 20 ≥ 18 and 0.04 ≥ 0.039,
            // so the best value is returned.
            best.score - runnerUp.score >= 18.0 && bestBounds.height >= secondBounds.height * 1.3f
        } else {
            best.semanticScore > runnerUp.semanticScore
        }
        return if (confident) best.value.stripTrailingZeros().toPlainString() else ""
    }
}
