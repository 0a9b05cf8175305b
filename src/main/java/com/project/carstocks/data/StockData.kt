package com.project.carstocks.data

/** A quote: price in dollars and percent changes over a day, a week and a month. */
data class StockData(
    val symbol: String,
    val currentPrice: Double,
    val dayChange: Double,
    val weekChange: Double,
    val monthChange: Double
)
