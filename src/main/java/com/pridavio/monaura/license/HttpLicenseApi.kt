/*
 * Turns the license server's redeem and status replies into typed results. Each public method
 * builds a JSON body with the install credential and passes it to post, then switches on the
 * reply's "result" field. post returns null when the connection or its I/O fails, and each caller
 * turns that null into its network-failure value. A missing or unknown result becomes
 * ServiceFailure for redeem and INDETERMINATE for status.
 */
package com.pridavio.monaura.license

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONException
import org.json.JSONObject

/** License API client that posts JSON bodies over HttpURLConnection. */
class HttpLicenseApi(
    private val baseUrl: String,
    private val timeoutMillis: Int = 15_000,
) : LicenseApi {
    override fun redeem(code: String, credential: String, confirmVersion: Long?): RedeemResponse {
        // The confirmVersion key is added only when it is non-null, so a call without it sends
        // just code and install.
        val body = JSONObject().put("code", code).put("install", credential)
            .apply { confirmVersion?.let { put("confirmVersion", it) } }
        val (status, json) = post("/v1/redeem", body) ?: return RedeemResponse.NetworkFailure
        // HTTP 429 is checked before the body, so a throttled reply counts as rate-limited even
        // when its body has no result.
        if (status == 429) return RedeemResponse.Rejected.RATE_LIMITED
        // An "active" reply without a non-blank token, or a "migration_required" reply without a
        // long "version", becomes ServiceFailure and never a partial success.
        return when (json?.optString("result")) {
            "active" -> json?.optString("token")?.takeIf { it.isNotBlank() }
                ?.let { RedeemResponse.Active(it) } ?: RedeemResponse.ServiceFailure
            "rate_limited" -> RedeemResponse.Rejected.RATE_LIMITED
            "migration_required" -> json?.takeIf { it.has("version") }
                ?.let { runCatching { it.getLong("version") }.getOrNull() }
                ?.let { RedeemResponse.MoveRequired(it) }
                ?: RedeemResponse.ServiceFailure
            "invalid_code" -> RedeemResponse.Rejected.INVALID
            "refunded" -> RedeemResponse.Rejected.REFUNDED
            "code_replaced" -> RedeemResponse.Rejected.REPLACED
            "revoked" -> RedeemResponse.Rejected.REVOKED
            else -> RedeemResponse.ServiceFailure
        }
    }

    override fun status(token: String, credential: String): StatusResponse {
        val body = JSONObject().put("token", token).put("install", credential)
        // The status code is ignored here, so unlike redeem a 429 falls through to result parsing
        // and most likely ends as INDETERMINATE.
        val (_, json) = post("/v1/status", body) ?: return StatusResponse.NETWORK_FAILURE
        return when (json?.optString("result")) {
            "active" -> StatusResponse.ACTIVE
            "refunded" -> StatusResponse.REFUNDED
            "revoked" -> StatusResponse.REVOKED
            "migrated" -> StatusResponse.MIGRATED
            else -> StatusResponse.INDETERMINATE
        }
    }

    private fun post(path: String, body: JSONObject): Pair<Int, JSONObject?>? {
        val connection = try {
            URL("${baseUrl.trimEnd('/')}$path").openConnection() as HttpURLConnection
        } catch (_: IOException) {
            return null
        }
        // An IOException anywhere in setup, write or read returns null, and disconnect runs on
        // every path.
        return try {
            connection.requestMethod = "POST"
            connection.connectTimeout = timeoutMillis
            connection.readTimeout = timeoutMillis
            connection.doOutput = true
            connection.useCaches = false
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connection.setRequestProperty("Accept", "application/json")
            connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            val status = connection.responseCode
            // errorStream can be null for an error reply; text is then null, JSONObject("")
            // throws, and the pair carries a null body.
            val stream = if (status >= 400) connection.errorStream else connection.inputStream
            // Only the first 8192 characters are kept, so a longer reply is cut off, fails to
            // parse and gives a null body.
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText().take(8192) }
            status to try { JSONObject(text.orEmpty()) } catch (_: JSONException) { null }
        } catch (_: IOException) { null } finally { connection.disconnect() }
    }
}
