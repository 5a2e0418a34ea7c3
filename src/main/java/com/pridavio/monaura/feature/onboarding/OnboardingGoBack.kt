/*
 * Binds the step state and movingBack flag into a no-argument callback.
 */
package com.pridavio.monaura.feature.onboarding

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

private class OnboardingGoBack(
    private val step: MutableIntState,
    private val movingBack: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Each call forwards both values to goBack.
     */
    override fun invoke() = goBack(step, movingBack)
}
