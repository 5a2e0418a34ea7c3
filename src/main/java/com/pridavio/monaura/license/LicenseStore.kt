package com.pridavio.monaura.license

/** Saved licence token plus the time of the last server check and a pending notice. */
interface LicenseStore {
    fun readToken(): String?
    fun writeToken(token: String)
    fun clearToken()
    var lastCheckedAt: Long
    var notice: String?
}
