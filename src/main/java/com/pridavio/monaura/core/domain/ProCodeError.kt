/*
 * Reasons a code redemption can fail, kept in ProCodeRedemption.error.
 */
package com.pridavio.monaura.core.domain

enum class ProCodeError {
    FORMAT,
    INVALID,
    REPLACED,
    REFUNDED,
    REVOKED,
    MOVE_CHANGED,
    RATE_LIMITED,
    NETWORK,
    SERVICE,
    SAVE_FAILED,
    NOT_CONFIGURED,
}
