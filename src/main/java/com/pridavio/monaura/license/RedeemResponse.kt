package com.pridavio.monaura.license

/** Result of a code redemption. */
sealed interface RedeemResponse {
    data class Active(val token: String) : RedeemResponse
    data class MoveRequired(val version: Long) : RedeemResponse
    enum class Rejected : RedeemResponse { INVALID, REPLACED, REFUNDED, REVOKED, RATE_LIMITED }
    data object NetworkFailure : RedeemResponse
    data object ServiceFailure : RedeemResponse
}
