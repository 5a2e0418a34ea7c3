// Stand-in for the release feed: serves GET /releases/android-china/latest.json, made from the APK file it is given, and that APK (with Range) on 127.0.0.1.
package stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.security.MessageDigest
import org.json.JSONObject

class ReleaseFeedServer(
    apk: File,
    versionCode: Int,
    versionName: String,
    minSdk: Int = 26,
    notes: Map<String, String> = mapOf("en" to "Version $versionName"),
) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val apkPath = "/releases/android-china/monaura-$versionCode.apk"

    /** The bytes served as the APK. The feed keeps describing the file, so a run may put others here to see them refused. */
    var served: ByteArray = apk.readBytes()

    /** When not negative, the next APK response stops after this many bytes (a cut), then the connection closes. */
    var cutAfter = -1L

    /** The requests received ("GET path" and any Range), in order, for a run to check. */
    val requests = mutableListOf<String>()
    val url get() = "http://127.0.0.1:${server.address.port}"

    /** The value for the setting monaura.update.url. */
    val feedUrl get() = "$url/releases/android-china/latest.json"

    /** The feed, with the file's size and SHA-256. */
    val feed: String = JSONObject()
        .put("schemaVersion", 1)
        .put("packageName", "com.pridavio.monaura.cn")
        .put("versionCode", versionCode)
        .put("versionName", versionName)
        .put("minSdk", minSdk)
        .put("releaseNotes", JSONObject(notes))
        .put(
            "apk",
            JSONObject()
                .put("url", url + apkPath)
                .put("bytes", served.size.toLong())
                .put("sha256", MessageDigest.getInstance("SHA-256").digest(served).joinToString("") { "%02x".format(it) }),
        )
        .toString()

    init {
        server.createContext("/releases/android-china/") { exchange ->
            val range = exchange.requestHeaders.getFirst("Range")
            requests += exchange.requestMethod + " " + exchange.requestURI.path + (range?.let { " $it" } ?: "")
            when (exchange.requestURI.path) {
                "/releases/android-china/latest.json" -> {
                    val body = feed.toByteArray()
                    exchange.responseHeaders.add("Content-Type", "application/json")
                    exchange.sendResponseHeaders(200, body.size.toLong())
                    exchange.responseBody.use { it.write(body) }
                }
                apkPath -> {
                    val bytes = served
                    // "bytes=START-" or "bytes=START-END"; no Range sends the whole file with 200.
                    val start = range?.removePrefix("bytes=")?.substringBefore('-')?.toIntOrNull() ?: 0
                    val end = minOf(range?.substringAfter('-', "")?.toIntOrNull() ?: bytes.size - 1, bytes.size - 1)
                    exchange.responseHeaders.add("Content-Type", "application/vnd.android.package-archive")
                    exchange.responseHeaders.add("Accept-Ranges", "bytes")
                    if (start > end) {
                        exchange.responseHeaders.add("Content-Range", "bytes */${bytes.size}")
                        exchange.sendResponseHeaders(416, -1)
                        exchange.close()
                    } else {
                        if (range != null) exchange.responseHeaders.add("Content-Range", "bytes $start-$end/${bytes.size}")
                        exchange.sendResponseHeaders(if (range != null) 206 else 200, (end - start + 1).toLong())
                        val count = if (cutAfter >= 0) minOf(cutAfter, (end - start + 1).toLong()).toInt() else end - start + 1
                        cutAfter = -1L
                        // After a cut, closing throws (fewer bytes than announced) and the connection is dropped.
                        exchange.responseBody.use {
                            it.write(bytes, start, count)
                            it.flush()
                        }
                    }
                }
                else -> {
                    exchange.sendResponseHeaders(404, -1)
                    exchange.close()
                }
            }
        }
        server.start()
    }

    override fun close() = server.stop(0)
}
