/*
 * Lets the user type a ticker symbol and adds it to the StockManager watchlist, closing the screen
 * on success; other screens open it through start. The click handler normalises the input and
 * rejects an empty entry before trying the add, so an empty string never reaches storage.
 */
package com.project.carstocks

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.ditdots.carstocks.R
import storage.StockManager

/** Asks for a stock symbol and appends it to the watchlist. */
class AddStockActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_stock)
        // StockManager's prefs is lateinit, so init must run before addStock in the click handler.
        StockManager.init(this)

        val symbolField = findViewById<EditText>(R.id.etSymbol)
        findViewById<Button>(R.id.btnAdd).setOnClickListener {
            // Trimmed and upper-cased, so " msft " and "MSFT" are stored and compared alike.
            val symbol = symbolField.text.toString().trim().uppercase()
            when {
                symbol.isEmpty() -> symbolField.error = getString(R.string.error_empty)
                // addStock both checks and saves; false means the symbol is already listed and
                // nothing was written.
                !StockManager.addStock(symbol) -> symbolField.error = getString(R.string.error_duplicate)
                else -> {
                    Toast.makeText(this, "$symbol added", Toast.LENGTH_SHORT).show()
                    // finish returns to the caller; MainActivityTest expects MainActivity to show
                    // the new row when it resumes.
                    finish()
                }
            }
        }
    }

    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, AddStockActivity::class.java))
        }
    }
}
