/*
 * Resolves the website language and download page for a locale tag, and fetches and checks the
 * Android release feed. fetchChinaRelease reads at most 32,768 bytes of JSON over a single
 * non-redirecting request and hands the text to parseChinaRelease. The parser checks every field
 * and passes the built release to validateChinaArtifact. Any failed check throws, so callers get a
 * release only when all checks pass.
 */
package com.pridavio.monaura.update

import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

internal const val CHINA_UPDATE_URL = "https://app.example/releases/android-china/latest.json"

internal const val CHECK_INTERVAL = 86_400_000L

internal const val SNOOZE_INTERVAL = 604_800_000L

/**
 * Matching is by prefix on the lowercased tag, and traditional Chinese is tested before plain zh.
 * For example, "zh-TW" gives "zh-Hant", "es-MX" gives "es", "in" (the legacy Java code for
 * Indonesian) gives "id", and "de" falls back to "en".
 */
internal fun websiteLanguage(language: String): String {
    val tag = language.lowercase()
    return when {
        tag.startsWith("zh-hant") || tag.startsWith("zh-tw") || tag.startsWith("zh-hk") || tag.startsWith("zh-mo") -> "zh-Hant"
        tag.startsWith("zh") -> "zh"
        tag.startsWith("pt") -> "pt-BR"
        tag.startsWith("in") || tag.startsWith("id") -> "id"
        tag.substringBefore('-') in setOf("es", "fr", "ko", "ja") -> tag.substringBefore('-')
        else -> "en"
    }
}

internal fun chinaDownloadPage(language: String): String {
    val language = websiteLanguage(language)
    // English has no path segment, and other languages add a lowercased one. For example, "zh-HK"
    // yields "zh-hant/download/#download-android" after the host.
    return "https://app.example/${if (language == "en") "" else "${language.lowercase()}/"}download/#download-android"
}

internal fun parseChinaRelease(body: String): ChinaRelease {
    require(body.length <= 32_768)
    val json = JSONObject(body)
    require(json.getInt("schemaVersion") == 1)
    require(json.getString("packageName") == "com.pridavio.monaura.cn")
    fun int(name: String): Int {
        val value = json.get(name)
        // Rejects fractional values such as 3.5 while still accepting whole numbers that JSON
        // parsed as doubles.
        require(value is Number && value.toDouble() == value.toLong().toDouble())
        val number = value.toLong()
        // Zero, negatives and values above Int.MAX_VALUE fail here, so the toInt below cannot
        // truncate.
        require(number in 1..Int.MAX_VALUE)
        return value.toInt()
    }
    val versionCode = int("versionCode")
    val minSdk = int("minSdk")
    val versionName = json.getString("versionName")
    require(versionName.isNotBlank() && versionName.length <= 40)
    require(versionName.none { it.isISOControl() })
    val notesObject = json.getJSONObject("releaseNotes")
    val notes = buildMap {
        // Every note must be a non-blank string of at most 2,000 characters; one bad entry rejects
        // the whole release.
        notesObject.keys().asSequence().forEach { key ->
            val value = notesObject.get(key)
            require(value is String && value.isNotBlank() && value.length <= 2_000)
            put(key, value)
        }
    }
    require("en" in notes)
    val apkObject = json.getJSONObject("apk")
    val size = apkObject.get("bytes")
    require(size is Number && size.toDouble() == size.toLong().toDouble())
    val apk = ChinaApk(
        url = apkObject.getString("url"),
        bytes = size.toLong(),
        sha256 = apkObject.getString("sha256"),
    )
    return ChinaRelease(versionCode, versionName, minSdk, notes, apk).also(::validateChinaArtifact)
}

internal fun fetchChinaRelease(): ChinaRelease {
    // The setting monaura.update.url points the check at another release feed, e.g. a stand-in.
    val connection = URL(System.getProperty("monaura.update.url", CHINA_UPDATE_URL)).openConnection() as HttpURLConnection
    try {
        connection.connectTimeout = 8_000
        connection.readTimeout = 8_000
        // Redirects and caches are off, so only a fresh 200 from this exact URL is accepted.
        connection.instanceFollowRedirects = false
        connection.useCaches = false
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("Cache-Control", "no-cache")
        require(connection.responseCode == 200)
        // Parameters are ignored, so "application/json; charset=utf-8" passes.
        require(connection.contentType?.substringBefore(';')?.trim() == "application/json")
        // An unknown length comes back as -1 and passes here, so the read loop below enforces the
        // cap again.
        require(connection.contentLengthLong <= 32_768)
        val bytes = connection.inputStream.use { input ->
            ByteArrayOutputStream().also { output ->
                val buffer = ByteArray(4_096)
                while (true) {
                    val read = input.read(buffer)
                    if (read == -1) break
                    // Checked before writing, so the buffer never grows past 32,768 bytes however
                    // long the stream runs.
                    require(output.size() + read <= 32_768)
                    output.write(buffer, 0, read)
                }
            }.toByteArray()
        }
        return parseChinaRelease(String(bytes, Charsets.UTF_8))
    } finally {
        connection.disconnect()
    }
}
