/*
 * Drives MainActivity through Robolectric against the quote server started by QuoteTestBase. The
 * tests check the shown rows, the refresh-interval switch, confirmed removal, drag reordering,
 * adding a stock and the ten-stock limit. Most tests store a watchlist first, launch the activity
 * and wait with idleUntil until no row says Loading, because quotes arrive from background
 * fetches. Results are read both from the screen and from StockManager, so each check covers
 * display and storage.
 */
package com.project.carstocks

import android.app.AlertDialog
import android.content.DialogInterface
import android.support.v4.media.RefreshRateManager
import android.widget.Button
import android.widget.EditText
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.ditdots.carstocks.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import storage.StockManager

@RunWith(RobolectricTestRunner::class)
class MainActivityTest : QuoteTestBase() {

    /**
     * ItemTouchHelper keeps its callback in a private field, which is read by reflection so the
     * tests can call onMove, clearView and onSwiped directly.
     */
    private fun MainActivity.callback() = ItemTouchHelper::class.java.getDeclaredField("mCallback")
        .apply { isAccessible = true }.get(itemTouchHelper) as ItemTouchHelper.Callback

    /**
     * The !! fails the test if the row has no bound view at that position.
     */
    private fun MainActivity.holder(i: Int): RecyclerView.ViewHolder = recyclerView.findViewHolderForAdapterPosition(i)!!

    /**
     * Clicks a button on the latest dialog, then runs the main looper once so the click's effects
     * apply before any assertion.
     */
    private fun answer(button: Int) {
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
        idleUntil { true }
    }

    /**
     * The watchlist is stored before setup, so it is in place when the activity starts.
     */
    private fun launch(vararg symbols: String) = Robolectric.buildActivity(MainActivity::class.java).also {
        store(*symbols)
        it.setup()
        idleUntil { it.get().rows().none { row -> "Loading" in row } }
    }

    @Test
    fun listShowsStoredStocksWithPricesFromTheQuoteServer() {
        val activity = launch("AAPL", "MSFT", "GOOGL").get()
        // The expected figures come from the price file served by QuoteServer.
        assertEquals(
            listOf(
                "AAPL \$155.16 Day: +1.52%  Week: +1.67%  Month: -7.02%",
                "MSFT \$381.93 Day: +0.35%  Week: +0.69%  Month: -6.54%",
                "GOOGL \$190.23 Day: -0.06%  Week: +3.54%  Month: +7.92%"
            ),
            activity.rows()
        )
    }

    @Test
    fun switchStoresRefreshIntervalAndShowsIt() {
        val activity = launch("AAPL").get()
        // 60s shows before any switch; each click toggles between 60 and 30 seconds and writes the
        // value under refresh_interval_seconds, in preferences that QuoteTestBase resets to null
        // before each test.
        assertEquals("60s", activity.tvRefreshRate.text)
        activity.switchRefreshRate.performClick()
        assertEquals(30, RefreshRateManager.preferences!!.getInt("refresh_interval_seconds", 0))
        assertEquals("30s", activity.tvRefreshRate.text)
        assertEquals("Refresh rate: 30s", ShadowToast.getTextOfLatestToast())
        activity.switchRefreshRate.performClick()
        assertEquals(60, RefreshRateManager.preferences!!.getInt("refresh_interval_seconds", 0))
        assertEquals("60s", activity.tvRefreshRate.text)
    }

    @Test
    fun removeAsksFirstAndCancelKeepsTheStock() {
        val activity = launch("AAPL", "MSFT", "GOOGL").get()
        activity.holder(1).itemView.findViewById<android.view.View>(R.id.btnRemove).performClick()
        // Cancel must leave both the adapter and the stored list untouched.
        answer(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(3, activity.adapter.itemCount)
        assertEquals(listOf("AAPL", "MSFT", "GOOGL"), StockManager.getStocks())

        // A swipe goes through the same confirmation as the remove button; only the positive
        // answer drops MSFT from the adapter and storage and shows a toast.
        activity.callback().onSwiped(activity.holder(1), ItemTouchHelper.LEFT)
        answer(DialogInterface.BUTTON_POSITIVE)
        assertEquals(listOf("AAPL", "GOOGL"), activity.adapter.symbols)
        assertEquals(listOf("AAPL", "GOOGL"), StockManager.getStocks())
        assertEquals("MSFT removed", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun dragAndDropSavesTheNewOrder() {
        val activity = launch("AAPL", "MSFT", "GOOGL").get()
        val callback = activity.callback()
        // Moving row 0 onto row 2 reorders the adapter at once, but the order is saved only when
        // clearView ends the drag, so clearView is called before storage is checked.
        callback.onMove(activity.recyclerView, activity.holder(0), activity.holder(2))
        callback.clearView(activity.recyclerView, activity.holder(0))
        idleUntil { true }
        assertEquals(listOf("MSFT", "GOOGL", "AAPL"), StockManager.getStocks())
        assertTrue(activity.rows()[2].startsWith("AAPL"))
    }

    @Test
    fun addedSymbolIsStoredUpperCaseAndShownOnReturn() {
        val main = launch("AAPL")
        main.get().fab.performClick()
        val intent = shadowOf(main.get()).nextStartedActivity
        // The main activity is paused and stopped as it would be under AddStockActivity, so the
        // restart and resume below reproduce the return.
        main.pause().stop()
        val add = Robolectric.buildActivity(AddStockActivity::class.java, intent).setup().get()
        val field = add.findViewById<EditText>(R.id.etSymbol)
        val button = add.findViewById<Button>(R.id.btnAdd)

        button.performClick()
        // An empty field and an existing symbol, even one typed in lower case, both set an error
        // and leave storage unchanged.
        assertEquals("Enter a symbol", field.error)
        field.setText("aapl")
        button.performClick()
        assertEquals("Already in your list", field.error)
        assertEquals(listOf("AAPL"), StockManager.getStocks())

        // Surrounding spaces are trimmed and the symbol is upper-cased before saving; success
        // finishes the add screen.
        field.setText(" msft ")
        button.performClick()
        assertTrue(add.isFinishing)
        assertEquals(listOf("AAPL", "MSFT"), StockManager.getStocks())

        main.restart().resume()
        idleUntil { main.get().rows().none { "Loading" in it } }
        // After the return, the new row gets its quote.
        assertTrue(main.get().rows()[1].startsWith("MSFT \$381.93"))
        val rv = main.get().recyclerView
        // After the restart, exactly one ItemTouchHelper must be attached, the activity's own, so
        // returning to the screen does not stack a second helper.
        val helpers = (0 until rv.itemDecorationCount).map { rv.getItemDecorationAt(it) }.filterIsInstance<ItemTouchHelper>()
        assertEquals(listOf(main.get().itemTouchHelper), helpers)
    }

    @Test
    fun fabIsDisabledAtTenStocks() {
        // With ten stored symbols, the add button must be disabled and dimmed to half opacity.
        store("A", "B", "C", "D", "E", "F", "G", "H", "I", "J")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertFalse(activity.fab.isEnabled)
        assertEquals(0.5f, activity.fab.alpha)
    }
}
