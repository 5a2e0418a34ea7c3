/*
 * Stages of redeeming a code, held as ProCodeRedemption.phase, starting at IDLE.
 */
package com.pridavio.monaura.core.domain

enum class ProCodePhase { IDLE, SUBMITTING, CONFIRM_MOVE, REDEEMED }
