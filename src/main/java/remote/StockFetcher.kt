/*
 * Downloads a month of daily quotes for each symbol over HTTP and turns each into a StockData with
 * percent changes. fetchStocks starts one IO coroutine per symbol, the semaphore caps how many run
 * fetchStock at once, and awaitAll keeps the input order. fetchStock returns null on any failure,
 * so filterNotNull drops that symbol instead of failing the whole batch. The base URL is read on
 * every request, so setting the property takes effect on the next fetch.
 */
package remote

import android.util.Log
import com.project.carstocks.data.StockData
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import org.json.JSONObject

/**
 * Fetches quotes from the stock-chart API, at most [maxConcurrent] requests at once.
 * The system property carstocks.quotes.url overrides the API's base URL.
 */
class StockFetcher(maxConcurrent: Int) {
    /**
     * Shared by all calls on this instance, so concurrent fetchStocks calls also share the limit;
     * maxConcurrent must be positive.
     */
    private val permits = Semaphore(maxConcurrent)

    /** Quotes in the order asked for; symbols whose request or answer fails are left out. */
    suspend fun fetchStocks(symbols: List<String>): List<StockData> = coroutineScope {
        symbols.map { symbol ->
            async(Dispatchers.IO) { permits.withPermit { fetchStock(symbol) } }
        }.awaitAll().filterNotNull()
    }

    private fun fetchStock(symbol: String): StockData? = try {
        val base = System.getProperty("carstocks.quotes.url", DEFAULT_BASE_URL)
        // The symbol is URL-encoded so characters outside the URL-safe set, such as '^', survive
        // in the path; the query asks for daily bars over one month.
        val url = URL("$base/v8/finance/chart/${URLEncoder.encode(symbol, "UTF-8")}?range=1mo&interval=1d")
        val connection = url.openConnection() as HttpURLConnection
        // disconnect runs in finally, so the connection is released even when reading fails, for
        // example on a 404, where inputStream throws.
        val body = try {
            connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            connection.disconnect()
        }
        val result = JSONObject(body).getJSONObject("chart").getJSONArray("result").getJSONObject(0)
        val price = result.getJSONObject("meta").getDouble("regularMarketPrice")
        val close = result.getJSONObject("indicators").getJSONArray("quote").getJSONObject(0).getJSONArray("close")
        // Index of the latest close. With closes [50,40,80,90,95,110,100,125] and price 125, day
        // compares with close[last-1]=100 giving 25%, week with close[last-5]=80 giving 56.25%,
        // and month with close[0]=50 giving 150%. Fewer than six closes make last - 5 negative,
        // getDouble throws, and the symbol is dropped.
        val last = close.length() - 1
        StockData(
            symbol,
            price,
            percentChange(price, close.getDouble(last - 1)),
            percentChange(price, close.getDouble(last - 5)),
            percentChange(price, close.getDouble(0))
        )
    } catch (e: Exception) {
        // Any exception, whether from the network, an HTTP error or a missing JSON field, is
        // logged and turned into null.
        Log.w("StockFetcher", "No quote for $symbol", e)
        null
    }

    /**
     * A zero reference yields Infinity or NaN rather than an exception, so such a quote is kept
     * with a non-finite change.
     */
    private fun percentChange(price: Double, reference: Double) = (price - reference) / reference * 100

    companion object {
        const val DEFAULT_BASE_URL = "https://query1.finance.yahoo.com"
    }
}
