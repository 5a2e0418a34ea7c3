package com.pridavio.monaura.license

/** Licence server calls; both block and never throw for network trouble. */
interface LicenseApi {
    fun redeem(code: String, credential: String, confirmVersion: Long?): RedeemResponse
    fun status(token: String, credential: String): StatusResponse
}
