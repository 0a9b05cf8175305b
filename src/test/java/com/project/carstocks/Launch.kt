package com.project.carstocks

import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app with Robolectric as the host: the quote-server stand-in serves the price file
 * -Dcarstocks.prices, the watchlist holds -Dcarstocks.symbols, and the phone's rows and the car's
 * media items are printed. Run: mvn -B test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner::class)
class Launch : QuoteTestBase() {
    /**
     * Defaults to the price file and the three symbols the other tests use.
     */
    override val prices = File(System.getProperty("carstocks.prices", "stubs/prices.csv"))

    @Test
    fun run() {
        store(*System.getProperty("carstocks.symbols", "AAPL,MSFT,GOOGL").split(",").toTypedArray())
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Waits up to 10 s for every quote. After that it prints anyway, so rows may still read
        // Loading.
        idleUntil { activity.rows().none { "Loading" in it } }
        println("Phone watchlist:")
        activity.rows().forEach { println("  $it") }

        // The service is browsed the way a car's media centre does it.
        val (root, items) = browseCar(Robolectric.buildService(MediaService::class.java).create().get())
        println("Car media items under $root:")
        items.forEach { println("  ${it.description.title}  |  ${it.description.subtitle}") }
    }
}
