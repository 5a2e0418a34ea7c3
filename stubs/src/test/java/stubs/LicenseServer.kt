// Stand-in for the licence server: answers POST /v1/redeem and /v1/status on 127.0.0.1 and always refuses (a code is invalid, a token is revoked).
package stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

class LicenseServer : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /** The bodies received, in order, for a run to check. */
    val requests = mutableListOf<String>()
    val url get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/v1/") { exchange ->
            requests += exchange.requestMethod + " " + exchange.requestURI.path + " " +
                exchange.requestBody.readBytes().decodeToString()
            val result = when (exchange.requestURI.path) {
                "/v1/redeem" -> "invalid_code"
                "/v1/status" -> "revoked"
                else -> null
            }
            val body = result?.let { """{"result":"$it"}""".toByteArray() } ?: ByteArray(0)
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(if (result == null) 404 else 200, if (body.isEmpty()) -1 else body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
    }

    override fun close() = server.stop(0)
}
