// Stand-in for the cover and icon library's file host (cards.monaura.app): serves GET <path> on 127.0.0.1 from the bytes a run registers under that path, else from the folder it is given.
package stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress

class FileServer(private val folder: File? = null) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /** Bytes by path, e.g. "/card-covers/blue/<64 hex>/original.png" or "/category-icons/food/rice/<64 hex>/icon.png". */
    val files = mutableMapOf<String, ByteArray>()

    /** The paths asked for, in order, for a run to check. */
    val requests = mutableListOf<String>()

    /** The value for the setting monaura.covers.url. */
    val url get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path
            requests += path
            val body = files[path] ?: folder?.let { File(it, path) }?.takeIf { it.isFile }?.readBytes()
            exchange.responseHeaders.add("Content-Type", if (path.endsWith(".png")) "image/png" else "application/octet-stream")
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong()?.takeIf { it > 0 } ?: -1)
            exchange.responseBody.use { if (body != null) it.write(body) }
        }
        server.start()
    }

    override fun close() = server.stop(0)
}
