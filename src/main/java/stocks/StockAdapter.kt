/*
 * Binds the watchlist to a RecyclerView. symbols gives the row order and count, and stocksBySymbol
 * gives the quote for each row, which stays absent until a fetch fills it. updateStock,
 * removeStock and moveStock change the collections in place and send the matching notify call, so
 * edits should go through them to keep the view in step. Remove taps and drag-handle presses are
 * passed up to the owner through onRemove and onStartDrag.
 */
package stocks

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ditdots.carstocks.R
import com.project.carstocks.data.StockData
import java.util.Locale

/** Watchlist rows: symbol, price and day/week/month changes, with a remove control and a drag handle. */
class StockAdapter(
    val symbols: MutableList<String>,
    private val stocksBySymbol: MutableMap<String, StockData>,
    val onRemove: (String) -> Unit,
    private val onStartDrag: (RecyclerView.ViewHolder) -> Unit
) : RecyclerView.Adapter<StockAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val symbol: TextView = view.findViewById(R.id.tvSymbol)
        val price: TextView = view.findViewById(R.id.tvPrice)
        val changes: TextView = view.findViewById(R.id.tvChanges)
        val remove: View = view.findViewById(R.id.btnRemove)
        val dragHandle: View = view.findViewById(R.id.ivDragHandle)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_stock, parent, false))

    override fun getItemCount() = symbols.size

    @SuppressLint("ClickableViewAccessibility")
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // A row with no quote yet shows the loading text; the tests wait until no row contains
        // "Loading".
        val symbol = symbols[position]
        val data = stocksBySymbol[symbol]
        holder.symbol.text = symbol
        if (data == null) {
            holder.price.setText(R.string.loading)
            holder.changes.text = ""
        } else {
            // Locale.US keeps a dot decimal separator, and %+.2f always shows the sign, so 1.523
            // becomes +1.52 and -7.02 stays -7.02.
            holder.price.text = String.format(Locale.US, "$%.2f", data.currentPrice)
            holder.changes.text = String.format(
                Locale.US, "Day: %+.2f%%  Week: %+.2f%%  Month: %+.2f%%",
                data.dayChange, data.weekChange, data.monthChange
            )
        }
        // Listeners are set again on every bind, so a recycled view acts on its current symbol.
        holder.remove.setOnClickListener { onRemove(symbol) }
        // Only the press starts a drag through the owner's callback; returning false leaves the
        // touch to the view's normal handling.
        holder.dragHandle.setOnTouchListener { _, event ->
            if (event.actionMasked == MotionEvent.ACTION_DOWN) onStartDrag(holder)
            false
        }
    }

    /**
     * The quote is stored even for a symbol that is no longer listed; the row is redrawn only when
     * the symbol is present.
     */
    fun updateStock(symbol: String, data: StockData) {
        stocksBySymbol[symbol] = data
        val index = symbols.indexOf(symbol)
        if (index >= 0) notifyItemChanged(index)
    }

    /**
     * Changes only the list and the view; saving the watchlist is left to the caller. Unknown
     * symbols are ignored.
     */
    fun removeStock(symbol: String) {
        val index = symbols.indexOf(symbol)
        if (index < 0) return
        symbols.removeAt(index)
        notifyItemRemoved(index)
    }

    /**
     * Does removeAt and then add at the target index, so moving 0 to 2 in [AAPL, MSFT, GOOGL]
     * gives [MSFT, GOOGL, AAPL], matching notifyItemMoved.
     */
    fun moveStock(from: Int, to: Int) {
        symbols.add(to, symbols.removeAt(from))
        notifyItemMoved(from, to)
    }
}
