/*
 * Builds localized catalog page URLs, checks URLs against the site and file hosts, and downloads
 * checked image files. isPage and isOriginal both pass through trusted, which allows only https on
 * the exact host, with no user info and the default port. download calls isOriginal first and then
 * fetches on the IO dispatcher. Every failed require throws IllegalArgumentException.
 */
package com.pridavio.monaura.core.designsystem

import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

object OnlineCardCoverPolicy {
    fun catalogUrl(languageTag: String, catalog: OnlineCardCoverCatalog = OnlineCardCoverCatalog.ACCOUNT): String {
        // Examples: "zh_TW" becomes "zh-tw" and maps to zh-hant, "pt-PT" maps to pt-br, "in-ID"
        // maps to id, and "de-DE" maps to de.
        val tag = languageTag.replace('_', '-').lowercase(Locale.ROOT)
        val page = when {
            tag.startsWith("zh") -> if (tag.contains("hant") || tag.endsWith("-tw") || tag.endsWith("-hk") || tag.endsWith("-mo")) "zh-hant" else "zh"
            tag.startsWith("pt") -> "pt-br"
            else -> tag.substringBefore('-').let { if (it == "in") "id" else it }
        }
        val prefix = if (page in setOf("zh", "zh-hant", "es", "fr", "pt-br", "id", "ko", "ja")) "/$page" else ""
        return "https://monaura.app$prefix/${catalog.route}/"
    }

    private fun trusted(url: URI, host: String) =
        url.scheme == "https" && url.host == host && url.rawUserInfo == null && (url.port == -1 || url.port == 443)

    /**
     * A string that URI cannot parse throws inside runCatching and yields false.
     */
    fun isPage(raw: String) = runCatching {
        val u = URI(raw)
        trusted(u, "monaura.app")
    }.getOrDefault(false)

    fun isOriginal(raw: String, catalog: OnlineCardCoverCatalog = OnlineCardCoverCatalog.ACCOUNT) = runCatching {
        val u = URI(raw)
        if (!trusted(u, "cards.monaura.app")) return@runCatching false
        if (catalog.isIconLibrary) {
            // Account icons must sit under one of three type folders, while category icons accept
            // any slug as their type.
            val type = if (catalog == OnlineCardCoverCatalog.ACCOUNT_ICONS) "(?:banks|payments|brands)" else """[A-Za-z0-9_-]+"""
            u.rawQuery == null && u.rawFragment == null &&
                Regex("""/${catalog.route}/$type/[A-Za-z0-9_-]+/[a-f0-9]{64}/icon\.png""").matches(u.rawPath)
        } else {
            // A cover path needs one slug, a 64-character lowercase hex segment and original.png.
            Regex("""/card-covers/[A-Za-z0-9_-]+/[a-f0-9]{64}/original\.png""").matches(u.rawPath)
        }
    }.getOrDefault(false)

    suspend fun download(raw: String, catalog: OnlineCardCoverCatalog = OnlineCardCoverCatalog.ACCOUNT): ByteArray = withContext(Dispatchers.IO) {
        require(isOriginal(raw, catalog))
        // The system property can replace the host prefix, but the URL has already passed
        // isOriginal against the real host.
        val c = (URL(raw.replaceFirst("https://cards.monaura.app", System.getProperty("monaura.covers.url", "https://cards.monaura.app"))).openConnection() as HttpURLConnection)
        try {
            // Redirects are not followed, so only a direct 200 passes the response check.
            c.instanceFollowRedirects = false; c.connectTimeout = 10_000; c.readTimeout = 20_000
            c.setRequestProperty("Accept", "image/png")
            // An unknown length reports -1 and passes this check, so the read loop enforces the
            // same 20 MiB cap.
            require(c.responseCode == HttpURLConnection.HTTP_OK && c.contentType?.substringBefore(';') == "image/png" && c.contentLengthLong <= 20L * 1024 * 1024)
            c.inputStream.use { input ->
                val out = ByteArrayOutputStream(); val buffer = ByteArray(16 * 1024)
                while (true) {
                    // Cancellation is checked before each chunk of up to 16 KiB, so a cancelled
                    // download stops mid-stream.
                    coroutineContext.ensureActive()
                    val read = input.read(buffer); if (read < 0) break
                    // The cap is 20,971,520 bytes, and an empty body is rejected after the loop.
                    require(out.size() + read <= 20L * 1024 * 1024); out.write(buffer, 0, read)
                }; out.toByteArray().also { require(it.isNotEmpty()) }
            }
        } finally { c.disconnect() }
    }
}
