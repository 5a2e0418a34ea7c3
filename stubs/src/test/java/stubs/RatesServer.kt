// Stand-in for the first exchange-rate provider: serves GET /v2/rates?base=&quotes= in its format on 127.0.0.1, cross rates worked out from the data file rates.json.
package stubs

import com.sun.net.httpserver.HttpServer
import java.math.BigDecimal
import java.math.MathContext
import java.net.InetSocketAddress
import org.json.JSONArray
import org.json.JSONObject

/**
 * Serves /v2/rates locally from a JSON table: each known quote other than the base gets
 * rates[quote] / rates[base] at DECIMAL64 (7.2 / 1.2 gives 6), and an unknown base gives an empty
 * array with status 200.
 */
class RatesServer(data: String = RatesServer::class.java.getResource("rates.json")!!.readText()) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val table = JSONObject(data)
    val url get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/v2/rates") { exchange ->
            val query = exchange.requestURI.query.orEmpty().split("&").associate {
                it.substringBefore("=") to it.substringAfter("=", "")
            }
            val rates = table.getJSONObject("rates")
            val base = query["base"].orEmpty()
            val rows = JSONArray()
            if (rates.has(base)) {
                query["quotes"].orEmpty().split(",").filter { rates.has(it) && it != base }.forEach { quote ->
                    val rate = BigDecimal(rates.getString(quote)).divide(BigDecimal(rates.getString(base)), MathContext.DECIMAL64)
                    rows.put(JSONObject().put("date", table.getString("date")).put("base", base).put("quote", quote).put("rate", rate))
                }
            }
            val body = rows.toString().toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
    }

    override fun close() = server.stop(0)
}
