package com.pridavio.monaura.license

import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import org.json.JSONObject

/**
 * Checks a token "payload.signature" (both base64url): an ECDSA P-256 SHA-256 signature over the
 * payload text, whose JSON names this package, release channel and install digest.
 */
class LicenseVerifier(publicKeyBase64: String, private val packageName: String, private val releaseChannel: String) {
    private val publicKey: PublicKey? = runCatching {
        KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(publicKeyBase64)))
    }.getOrNull()

    val configured: Boolean get() = publicKey != null

    /** The token's payload when the signature and its bindings hold, else null. */
    fun verify(token: String, digest: String): JSONObject? = runCatching {
        val key = publicKey ?: return null
        val parts = token.split('.')
        if (parts.size != 2) return null
        val decoder = Base64.getUrlDecoder()
        val valid = Signature.getInstance("SHA256withECDSA").run {
            initVerify(key)
            update(parts[0].toByteArray(Charsets.US_ASCII))
            verify(decoder.decode(parts[1]))
        }
        if (!valid) return null
        JSONObject(String(decoder.decode(parts[0]), Charsets.UTF_8)).takeIf {
            it.optString("package") == packageName &&
                it.optString("channel") == releaseChannel &&
                it.optString("install") == digest
        }
    }.getOrNull()
}
