// Stand-in for the public stock-chart API, which is not reachable here: a small HTTP server that
// answers GET /v8/finance/chart/{SYMBOL} from a price file (CSV rows symbol,date,close) and 404
// for a symbol the file does not hold.
package stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.time.LocalDate

class QuoteServer(priceFile: File) {
    private val closes: Map<String, List<Pair<LocalDate, Double>>> = priceFile.readLines()
        .map { it.split(",") }
        .filter { it.size == 3 && it[0] != "symbol" }
        .groupBy({ it[0] }, { LocalDate.parse(it[1]) to it[2].toDouble() })
        .mapValues { (_, rows) -> rows.sortedBy { it.first } }

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/v8/finance/chart/") { exchange ->
            val symbol = exchange.requestURI.path.substringAfterLast('/')
            val rows = closes[symbol]
            val body = rows?.let { chart(symbol, it) }?.toByteArray() ?: ByteArray(0)
            exchange.sendResponseHeaders(if (rows == null) 404 else 200, if (body.isEmpty()) -1 else body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
    }

    val url get() = "http://127.0.0.1:${server.address.port}"

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    private fun chart(symbol: String, rows: List<Pair<LocalDate, Double>>): String {
        val monthAgo = rows.last().first.minusMonths(1)
        val month = rows.filter { it.first >= monthAgo }.map { it.second }
        return """{"chart":{"result":[{"meta":{"symbol":"$symbol","regularMarketPrice":${month.last()}},""" +
            """"indicators":{"quote":[{"close":${month.joinToString(",", "[", "]")}}]}}],"error":null}}"""
    }
}
