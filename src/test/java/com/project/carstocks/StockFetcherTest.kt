/*
 * Checks StockFetcher's arithmetic, and how it handles unknown symbols, against QuoteServer
 * instances. The first test serves its own eight-day price file and points the base URL property
 * at that server; the second uses the server started by QuoteTestBase.
 */
package com.project.carstocks

import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import remote.StockFetcher
import stubs.QuoteServer

@RunWith(RobolectricTestRunner::class)
class StockFetcherTest : QuoteTestBase() {
    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun priceAndChangesAreComputedFromTheCloses() {
        val file = File(folder.root, "prices.csv")
        val closes = listOf(50, 40, 80, 90, 95, 110, 100, 125)
        // All eight daily rows fall within a month of the last, so every close is served; the week
        // change compares 125 with 80, five closes back: (125-80)/80*100 = 56.25.
        file.writeText(closes.mapIndexed { i, c -> "XYZ,2026-12-0${i + 1},$c" }.joinToString("\n"))
        val server = QuoteServer(file).start()
        System.setProperty("carstocks.quotes.url", server.url)
        // This server is stopped in finally even when an assertion fails; QuoteTestBase stops only
        // its own server.
        try {
            val stock = runBlocking { StockFetcher(6).fetchStocks(listOf("XYZ")) }.single()
            assertEquals(125.0, stock.currentPrice, 1e-9)
            assertEquals(25.0, stock.dayChange, 1e-9)
            assertEquals(56.25, stock.weekChange, 1e-9)
            assertEquals(150.0, stock.monthChange, 1e-9)
        } finally {
            server.stop()
        }
    }

    @Test
    fun unknownSymbolIsLeftOutAndOrderKept() {
        // A limit of 2 makes some requests wait for permits; NOPE is not in the price file, gets a
        // 404 and is dropped, while the others keep their order.
        val stocks = runBlocking { StockFetcher(2).fetchStocks(listOf("TSLA", "NOPE", "MSFT", "AAPL")) }
        assertEquals(listOf("TSLA", "MSFT", "AAPL"), stocks.map { it.symbol })
    }
}
