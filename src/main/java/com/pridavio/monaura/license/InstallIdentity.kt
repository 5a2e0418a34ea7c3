package com.pridavio.monaura.license

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64

/** Creates install credentials and computes their digests. */
object InstallIdentity {
    /**
     * The URL-safe alphabet without padding keeps '+', '/' and '=' out of the credential.
     */
    private val encoder = Base64.getUrlEncoder().withoutPadding()

    fun newCredential(random: SecureRandom = SecureRandom()): String {
        // 32 random bytes encode to 43 characters.
        val bytes = ByteArray(32)
        random.nextBytes(bytes)
        return encoder.encodeToString(bytes)
    }

    /** Lowercase hex SHA-256 of the credential behind a fixed domain-separation prefix. */
    fun digest(credential: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest("monaura-install-v1:$credential".toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
}
