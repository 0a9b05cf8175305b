package stocks

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

/** Drag up or down to reorder (the order is handed on when the row is dropped); swipe to ask for removal. */
class SwipeToDeleteCallback(
    private val adapter: StockAdapter,
    private val onOrderChanged: (List<String>) -> Unit
) : ItemTouchHelper.SimpleCallback(
    ItemTouchHelper.UP or ItemTouchHelper.DOWN,
    ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT
) {
    /**
     * Set by each move step, so the new order is reported once per drag, at the drop.
     */
    private var moved = false

    override fun onMove(
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        target: RecyclerView.ViewHolder
    ): Boolean {
        adapter.moveStock(viewHolder.bindingAdapterPosition, target.bindingAdapterPosition)
        moved = true
        return true
    }

    /**
     * Passes a copy, so later drags do not change the list already handed on.
     */
    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        super.clearView(recyclerView, viewHolder)
        if (moved) {
            moved = false
            onOrderChanged(adapter.symbols.toList())
        }
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        val position = viewHolder.bindingAdapterPosition
        // Shown again at once; a confirmed removal then drops it.
        adapter.notifyItemChanged(position)
        // onRemove only asks for confirmation. The row stays until the removal is confirmed.
        adapter.onRemove(adapter.symbols[position])
    }
}
