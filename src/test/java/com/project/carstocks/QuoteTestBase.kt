package com.project.carstocks

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaBrowserCompat.MediaItem
import android.support.v4.media.RefreshRateManager
import android.widget.TextView
import androidx.media.MediaBrowserServiceCompat
import com.ditdots.carstocks.R
import java.io.File
import org.junit.After
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import storage.StockManager
import stubs.QuoteServer

/** Runs the quote-server stand-in on a price file and starts each run with fresh settings. */
abstract class QuoteTestBase {
    /**
     * Open so that Launch can point at another price file.
     */
    open val prices = File("stubs/prices.csv")
    lateinit var quotes: QuoteServer

    @Before
    fun startQuotes() {
        // Each test gets a fresh server on a free port. StockFetcher reads the property on every
        // request, so setting it here redirects all fetches.
        quotes = QuoteServer(prices).start()
        System.setProperty("carstocks.quotes.url", quotes.url)
        // Cleared so nothing held from an earlier test's application is reused.
        RefreshRateManager.preferences = null
        // StockManager outlives a test, so it is bound again to this test's application.
        StockManager.init(RuntimeEnvironment.getApplication())
    }

    @After
    fun stopQuotes() = quotes.stop()

    fun store(vararg symbols: String) = StockManager.saveStocks(symbols.toList())

    /** Runs the main looper until [done] holds (10 s at most), while fetches finish on other threads. */
    fun idleUntil(done: () -> Boolean) {
        // 500 rounds of 20 ms is about 10 s. On timeout it returns silently, and the caller's
        // assertions then fail.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        }
    }

    /** The rows as the screen shows them: symbol, price and changes. */
    fun MainActivity.rows() = (0 until adapter.itemCount).map { i ->
        val row = recyclerView.findViewHolderForAdapterPosition(i)!!.itemView
        // Joined with single spaces, for example "AAPL $155.16 Day: +1.52%  Week: +1.67%  Month:
        // -7.02%".
        listOf(R.id.tvSymbol, R.id.tvPrice, R.id.tvChanges).joinToString(" ") { row.findViewById<TextView>(it).text }
    }

    /** Connects a media browser to [service] as a car's media centre does; its root and loaded items. */
    fun browseCar(service: MediaService): Pair<String, List<MediaItem>> {
        val app = RuntimeEnvironment.getApplication()
        val component = ComponentName(app, MediaService::class.java)
        // Registers this instance's binder, so the browser binds to it rather than to a newly
        // created service.
        shadowOf(app).setComponentNameAndServiceForBindService(
            component, service.onBind(Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE))
        )
        val browser = MediaBrowserCompat(app, component, MediaBrowserCompat.ConnectionCallback(), null)
        browser.connect()
        idleUntil { browser.isConnected }
        var items: List<MediaItem>? = null
        browser.subscribe(browser.root, object : MediaBrowserCompat.SubscriptionCallback() {
            override fun onChildrenLoaded(parentId: String, children: List<MediaItem>) {
                items = children
            }
        })
        // Waits until no item title shows Loading. If nothing ever loads, items!! throws.
        idleUntil { items?.none { "Loading" in it.description.title.toString() } == true }
        return browser.root to items!!
    }
}
