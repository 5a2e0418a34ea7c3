/*
 * Redemption state: the current phase, starting at IDLE, plus an error or null.
 */
package com.pridavio.monaura.core.domain

data class ProCodeRedemption(
    val phase: ProCodePhase = ProCodePhase.IDLE,
    val error: ProCodeError? = null,
)
