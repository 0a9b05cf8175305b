/*
 * Shows the stored stock symbols in a RecyclerView and keeps their prices current with a polling
 * loop. onCreate sets the window insets, prepares StockManager and the shared refresh preferences,
 * wires the 30/60 second switch, builds the adapter and its ItemTouchHelper, then starts the loop
 * in lifecycleScope that calls loadStocks and waits the stored interval. Toggling the switch
 * cancels that loop and starts a new one. onRestart rebuilds the adapter from storage, and
 * removals and the add button both go through StockManager.
 */
package com.project.carstocks

import android.app.AlertDialog
import android.os.Bundle
import android.support.v4.media.RefreshRateManager
import android.widget.TextView
import android.widget.Toast

import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.ditdots.carstocks.R
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.project.carstocks.data.StockData

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import remote.StockFetcher
import stocks.StockAdapter
import stocks.SwipeToDeleteCallback
import storage.StockManager

class MainActivity : AppCompatActivity() {
    val stockFetcher = StockFetcher(6)
    /**
     * The same map instance is handed to every StockAdapter built in onCreate and rebuildAdapter.
     */
    val stocksBySymbol = mutableMapOf<String, StockData>()
    lateinit var adapter: StockAdapter
    lateinit var recyclerView: RecyclerView
    /**
     * Holds the single polling loop; each launch site cancels the previous job first so two loops
     * never fetch side by side.
     */
    var stockJob: Job? = null
    lateinit var itemTouchHelper: ItemTouchHelper
    lateinit var fab: FloatingActionButton
    lateinit var switchRefreshRate: SwitchCompat
    lateinit var tvRefreshRate: TextView
    

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main_stock_manager)

        // Pads the root by the system bar insets because enableEdgeToEdge lets content draw behind
        // the bars; the insets are returned unconsumed so child views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.root)) { view, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            view.updatePadding(
                left = systemBars.left,
                top = systemBars.top,
                right = systemBars.right,
                bottom = systemBars.bottom
            )
            insets
        }

        // Initialize StockManager and RefreshRateManager
        StockManager.init(this)
        // MediaService runs the same check, so whichever component starts first creates the
        // preferences and the other reuses them.
        if (RefreshRateManager.preferences == null) {
            RefreshRateManager.preferences = applicationContext.getSharedPreferences("refresh_preferences", MODE_PRIVATE)
        }

        // Initialize refresh rate UI
        switchRefreshRate = findViewById(R.id.switchRefreshRate)
        tvRefreshRate = findViewById(R.id.tvRefreshRate)

        // Stored refresh interval in seconds, 60 when nothing is stored yet
        val currentSeconds = RefreshRateManager.preferences?.getInt("refresh_interval_seconds", 60) ?: 60
        // Only a stored value of exactly 30 turns the switch on; any other value, such as 45,
        // shows as off with "60s", though the loop still waits the stored 45 seconds.
        switchRefreshRate.isChecked = currentSeconds == 30
        tvRefreshRate.text = if (currentSeconds == 30) "30s" else "60s"

        switchRefreshRate.setOnCheckedChangeListener { _, isChecked ->
            val newInterval = if (isChecked) 30 else 60
            // The interval is written before the new loop starts so its first read already sees
            // it, e.g. checked gives 30 and a 30000 ms delay.
            RefreshRateManager.preferences?.edit()?.putInt("refresh_interval_seconds", newInterval)?.apply()
            tvRefreshRate.text = "${newInterval}s"

            // Restart stock fetching with new interval
            stockJob?.cancel()
            // The restarted loop loads at once, so toggling also triggers an immediate fetch.
            stockJob = lifecycleScope.launch {
                while (true) {
                    loadStocks()
                    val delayMillis = (RefreshRateManager.preferences?.getInt("refresh_interval_seconds", 60) ?: 60) * 1000L
                    delay(delayMillis)
                }
            }

            Toast.makeText(this, "Refresh rate: ${newInterval}s", Toast.LENGTH_SHORT).show()
        }

        // Initialize RecyclerView with current stocks
        recyclerView = findViewById(R.id.stockRecyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this)
        val currentStocks = StockManager.getStocks()
        // The drag lambda reads itemTouchHelper, which is assigned only afterwards; this works
        // because the lambda runs only when a drag starts, after the helper exists.
        adapter = StockAdapter(
            currentStocks.toMutableList(),
            stocksBySymbol,
            { symbol -> confirmRemoveStock(symbol) },
            { viewHolder -> itemTouchHelper.startDrag(viewHolder) }
        )
        recyclerView.adapter = adapter

        // Add swipe-to-delete and drag-to-reorder
        itemTouchHelper = ItemTouchHelper(SwipeToDeleteCallback(adapter, { symbols -> StockManager.saveStocks(symbols) }))
        itemTouchHelper.attachToRecyclerView(recyclerView)

        // Initialize FAB
        fab = findViewById(R.id.fabAddStock)
        fab.setOnClickListener {
            AddStockActivity.start(this)
        }

        // Update FAB state based on stock count
        updateFabState()

        // Fetches immediately, then sleeps; the interval is read again on each pass, and
        // lifecycleScope also cancels the loop when the activity is destroyed.
        stockJob?.cancel()
        stockJob = lifecycleScope.launch {
            while (true) {
                loadStocks()
                val delayMillis = (RefreshRateManager.preferences?.getInt("refresh_interval_seconds", 60) ?: 60) * 1000L
                delay(delayMillis)
            }
        }
    }

    /**
     * Runs when the activity returns from being stopped, e.g. after AddStockActivity, so additions
     * made there are read from StockManager; the polling loop keeps running.
     */
    override fun onRestart() {
        super.onRestart()
        rebuildAdapter()
        updateFabState()
    }

    override fun onDestroy() {
        super.onDestroy()
        stockJob?.cancel()
    }

    fun rebuildAdapter() {
        val newStocks = StockManager.getStocks()

        adapter = StockAdapter(
                newStocks.toMutableList(),
                stocksBySymbol,
                { symbol -> confirmRemoveStock(symbol) },
                { viewHolder -> itemTouchHelper.startDrag(viewHolder) }
        )

        recyclerView.adapter = adapter

        // Detach the old ItemTouchHelper, whose callback holds the old adapter, and attach a new one
        // for swipe-to-delete and drag-to-reorder
        itemTouchHelper.attachToRecyclerView(null)
        itemTouchHelper = ItemTouchHelper(SwipeToDeleteCallback(adapter, { symbols -> StockManager.saveStocks(symbols) }))
        itemTouchHelper.attachToRecyclerView(recyclerView)

        // A one-off load so the new adapter shows prices without waiting for the next tick.
        lifecycleScope.launch { loadStocks() }
    }

    fun confirmRemoveStock(symbol: String) {
        AlertDialog.Builder(this)
                .setTitle("Remove Stock")
                .setMessage("Remove $symbol from your stock list?")
                .setPositiveButton("Remove") { _, _ ->
                    adapter.removeStock(symbol)
                    // updateFabState counts the stored stocks, so storage must be updated before
                    // it runs.
                    StockManager.removeStock(symbol)
                    updateFabState()
                    Toast.makeText(this, "$symbol removed", Toast.LENGTH_SHORT).show()
                }
                .setNegativeButton("Cancel", null)
                .show()
    }

    fun updateFabState() {
        val count = StockManager.getStocks().size
        // Caps the list at 10: with 10 stored the button is disabled and drawn at half opacity.
        val isEnabled = count < 10

        fab.isEnabled = isEnabled
        fab.alpha = if (isEnabled) 1.0f else 0.5f
    }

    private suspend fun loadStocks() {
        val stocks = stockFetcher.fetchStocks(StockManager.getStocks())
        // Reads the adapter field when the results arrive, so a fetch started before a rebuild
        // updates the new adapter.
        stocks.forEach { stockData -> adapter.updateStock(stockData.symbol, stockData) }
    }
}
