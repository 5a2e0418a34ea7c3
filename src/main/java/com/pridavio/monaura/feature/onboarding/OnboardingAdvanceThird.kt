/*
 * Bundles the completion callback and shared step state into a no-argument function object.
 */
package com.pridavio.monaura.feature.onboarding

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

private class OnboardingAdvanceThird(
    private val onComplete: () -> Unit,
    private val step: MutableIntState,
    private val movingBack: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Each call forwards all three values to advance.
     */
    override fun invoke() = advance(onComplete, step, movingBack)
}
