package storage

import android.content.Context
import android.content.SharedPreferences

/** The watchlist: stock symbols in display order, kept in SharedPreferences. */
object StockManager {
    private const val KEY = "stocks"
    /**
     * init must run before any other call, or reading this field throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        prefs = context.applicationContext.getSharedPreferences("stock_preferences", Context.MODE_PRIVATE)
    }

    /**
     * Stored as one comma-joined string. A missing key or empty string gives an empty list.
     */
    fun getStocks(): List<String> =
        prefs.getString(KEY, "").orEmpty().split(",").filter { it.isNotEmpty() }

    fun saveStocks(symbols: List<String>) {
        prefs.edit().putString(KEY, symbols.joinToString(",")).apply()
    }

    /** Appends the symbol; false when it is already in the list. */
    fun addStock(symbol: String): Boolean {
        val stocks = getStocks()
        if (symbol in stocks) return false
        saveStocks(stocks + symbol)
        return true
    }

    fun removeStock(symbol: String) {
        // Rewrites the list even when the symbol was not in it.
        saveStocks(getStocks() - symbol)
    }
}
