package com.project.carstocks

import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.support.v4.media.MediaBrowserCompat.MediaItem
import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.RefreshRateManager
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Log

import androidx.media.MediaBrowserServiceCompat
import androidx.media.MediaBrowserServiceCompat.BrowserRoot
import androidx.media.utils.MediaConstants

import com.project.carstocks.data.StockData

import java.util.Locale

import kotlin.math.abs

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import remote.StockFetcher
import stocks.MediaSessionCallback
import storage.StockManager

/**
 * MediaService - Car entertainment system media browser service
 *
 * Provides media items for each stock in the user's watchlist.
 * Each stock appears as an item with:
 * - Title: Stock symbol and current price (e.g., "AAPL: $171.52")
 * - Subtitle: Day, week and month percentage changes
 */
class MediaService : MediaBrowserServiceCompat() {

    lateinit var mediaSession: MediaSessionCompat
    var updateJob: Job? = null
    var textToSpeech: TextToSpeech? = null
    var ttsReady = false
    var speakJob: Job? = null  // Tracks current speech task
    lateinit var audioManager: AudioManager
    var audioFocusRequest: AudioFocusRequest? = null

    val stockFetcher = StockFetcher(6)
    val stockCache = mutableMapOf<String, StockData>()

    // Mapping of stock symbols to company names for voice announcements
    val companyNames = mapOf(
        "AAPL" to "Apple",
        "GOOGL" to "Google",
        "MSFT" to "Microsoft",
        "AMZN" to "Amazon",
        "TSLA" to "Tesla",
        "META" to "Meta",
        "NVDA" to "NVIDIA",
        "NFLX" to "Netflix",
        "AMD" to "AMD",
        "INTC" to "Intel"
    )

    override fun onCreate() {
        super.onCreate()

        Log.d("MediaService", "MediaService onCreate() START")

        try {
            // Initialize StockManager for accessing the user's watchlist.
            Log.d("MediaService", "Initializing StockManager")
            StockManager.init(applicationContext)

            // Initialize RefreshRateManager preferences for stock refresh interval settings.
            Log.d("MediaService", "Initializing RefreshRateManager")
            // Same shared handle as MainActivity; the service may start without the activity ever
            // running.
            if (RefreshRateManager.preferences == null) {
                RefreshRateManager.preferences = applicationContext
                    .getSharedPreferences("refresh_preferences", MODE_PRIVATE)
            }

            // Initialize AudioManager for audio focus management.
            Log.d("MediaService", "Initializing AudioManager")
            audioManager = getSystemService(AUDIO_SERVICE) as AudioManager

            // Initialize TextToSpeech engine for voice announcements.
            // Uses the default TTS engine configured on the device.
            // The OnInitListener receives status (SUCCESS/ERROR) once initialization completes.
            Log.d("MediaService", "Initializing TextToSpeech")
            // The listener runs later, so ttsReady stays false until a successful init and speech
            // must not be attempted before it.
            textToSpeech = TextToSpeech(applicationContext, TextToSpeech.OnInitListener { status ->
                if (status == TextToSpeech.SUCCESS) {
                    // Set language to US English for consistent pronunciation of stock symbols.
                    textToSpeech?.language = Locale.US

                    // Mark the speech output as media content.
                    val audioAttributes = AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build()
                    textToSpeech?.setAudioAttributes(audioAttributes)

                    // Set only after language and audio attributes are applied, so speech always
                    // uses them.
                    ttsReady = true
                    Log.d("MediaService", "TextToSpeech initialized successfully")
                } else {
                    Log.e("MediaService", "TextToSpeech initialization failed with status: $status")
                }
            })

            // Create and configure MediaSession.
            // MediaSession represents this app to the car's media browser and receives its commands.
            Log.d("MediaService", "Creating MediaSession")
            // This block runs before sessionToken is assigned and the update loop starts.
            mediaSession = MediaSessionCompat(this, "MediaService").apply {
                // Initial playback state: nothing playing, only play-from-media-id is offered
                setPlaybackState(
                    PlaybackStateCompat.Builder()
                        .setActions(PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID)
                        .setState(PlaybackStateCompat.STATE_NONE, 0L, 1.0f)
                        .build()
                )
                // Set the callback to handle media session commands
                setCallback(MediaSessionCallback(this@MediaService, this))
                // Set session as active so the car's media center recognizes this app
                isActive = true
            }

            // Assign the session to the service's sessionToken property.
            sessionToken = mediaSession.sessionToken

            // Start periodic stock updates.
            Log.d("MediaService", "Starting stock updates")
            startStockUpdates()

            Log.d("MediaService", "MediaService onCreate() COMPLETE")
        } catch (e: Exception) {
            Log.e("MediaService", "Error in onCreate", e)
            // The error is logged and rethrown so a broken setup still fails service creation.
            throw e
        }
    }

    override fun onDestroy() {
        Log.d("MediaService", "MediaService onDestroy()")
        // Cancel stock update coroutine to prevent memory leaks when the service is destroyed.
        updateJob?.cancel()
        // Cancel speak job to stop any ongoing speech announcements
        speakJob?.cancel()
        // Stop TextToSpeech engine and release audio focus to clean up resources properly.
        textToSpeech?.stop()
        textToSpeech?.shutdown()
        // Focus is released after speech stops so no announcement plays without focus.
        abandonAudioFocus()
        // Release MediaSession to unregister from the system and free resources.
        mediaSession.release()
        super.onDestroy()
    }

    /**
     * Called when the media browser requests the root of the media hierarchy.
     *
     * Returns a single fixed root identifier ("stock_root") as the parent of all media items.
     * All stock items are children of this root, creating a flat, single-level hierarchy.
     *
     * Note: The clientPackageName and clientUid parameters are not used here.
     * The service returns the same root tree to all clients.
     */
    override fun onGetRoot(
        clientPackageName: String,
        clientUid: Int,
        rootHints: Bundle?
    ): BrowserRoot {
        Log.d("MediaService", "onGetRoot() called for package: $clientPackageName")
        // These hint values ask for grid tiles for playable items and list rows for browsable
        // ones.
        val extras = Bundle().apply {
            // Set content style to grid (shows items as cards/tiles)
            putInt("android.media.browse.CONTENT_STYLE_SUPPORTED", MediaConstants.DESCRIPTION_EXTRAS_VALUE_CONTENT_STYLE_GRID_ITEM)
            putInt("android.media.browse.CONTENT_STYLE_BROWSABLE_HINT", MediaConstants.DESCRIPTION_EXTRAS_VALUE_CONTENT_STYLE_LIST_ITEM)
            putInt("android.media.browse.CONTENT_STYLE_PLAYABLE_HINT", MediaConstants.DESCRIPTION_EXTRAS_VALUE_CONTENT_STYLE_GRID_ITEM)
        }
        // Every client gets this same root; onLoadChildren answers only for this id.
        return BrowserRoot("stock_root", extras)
    }

    /**
     * Called when the media browser requests the children of a specific parent ID.
     *
     * Returns a list of MediaItem objects, one per stock in the user's watchlist (from StockManager).
     *
     * If cached data exists, it is used immediately; otherwise the result is detached and
     * fresh data is fetched asynchronously before it is sent.
     */
    override fun onLoadChildren(
        parentId: String,
        result: MediaBrowserServiceCompat.Result<List<MediaItem>>
    ) {
        Log.d("MediaService", "onLoadChildren() called for parentId: $parentId")
        when (parentId) {
            // Only return stock items when the root is requested.
            "stock_root" -> {
                val watchlistSymbols = StockManager.getStocks()

                // If cache is empty, detach the result and send it once the async fetch is done.
                if (stockCache.isEmpty()) {
                    // detach() must be called before returning, or the browser treats the empty
                    // return as the final answer.
                    result.detach() // Detach result to signal async operation
                    // This scope is not tied to the service, so a fetch in progress is not
                    // cancelled by onDestroy.
                    CoroutineScope(Dispatchers.Main).launch {
                        result.sendResult(refreshStocks(watchlistSymbols))
                    }
                    return
                }

                // Cache is populated, build and return MediaItems from cached data.
                val mediaItems = buildMediaItems(watchlistSymbols)

                result.sendResult(mediaItems)
            }

            // Return empty list for unknown parents.
            else -> {
                result.sendResult(emptyList())
            }
        }
    }

    /**
     * Fetches fresh stock data for the given symbols and builds the updated MediaItem list.
     * Updates the stockCache with newly fetched data before building MediaItems.
     */
    private suspend fun refreshStocks(
        watchlistSymbols: List<String>
    ): ArrayList<MediaItem> {
        // Only symbols present in the result overwrite cache entries; entries for removed symbols
        // stay but are not shown because items follow the watchlist.
        val stocks = stockFetcher.fetchStocks(watchlistSymbols)

        // Update cache with fresh data
        stocks.forEach { stockData ->
            stockCache[stockData.symbol] = stockData
        }

        // Build MediaItems from fresh cached data.
        return buildMediaItems(watchlistSymbols)
    }

    /**
     * Builds MediaItem list from current stockCache.
     * Each cached stock becomes a MediaItem with:
     * - Media id: Stock symbol (e.g., "AAPL")
     * - Title: Stock symbol and current price
     * - Subtitle: Day, week and month percentage changes
     *
     * Symbols without cached data get a loading placeholder.
     */
    fun buildMediaItems(watchlistSymbols: List<String>): ArrayList<MediaItem> {
        // Items keep watchlist order and length, one per symbol, cached or not.
        return watchlistSymbols.mapTo(ArrayList<MediaItem>()) { symbol ->
            val stockData = stockCache[symbol]
            val description = if (stockData != null) {
                // Two decimals with a dollar sign, e.g. 171.5234 becomes "$171.52".
                val price = String.format(Locale.US, "\$%.2f", stockData.currentPrice)
                val dayChange = formatPercentChange(stockData.dayChange)
                val weekChange = formatPercentChange(stockData.weekChange)
                val monthChange = formatPercentChange(stockData.monthChange)
                MediaDescriptionCompat.Builder()
                    .setMediaId(stockData.symbol)
                    .setTitle("${stockData.symbol}: $price")
                    .setSubtitle("Day: $dayChange  Week: $weekChange  Month: $monthChange")
                    .build()
            } else {
                // Placeholder while loading
                MediaDescriptionCompat.Builder()
                    .setMediaId(symbol)
                    .setTitle("$symbol: Loading...")
                    .setSubtitle("Fetching stock data...")
                    .build()
            }

            // Every item is playable, including placeholders, so its media id is the symbol in
            // either case.
            MediaItem(description, MediaItem.FLAG_PLAYABLE)
        }
    }

    /**
     * Describes a percentage change in words, e.g. "up 2.04 percent".
     */
    fun describeChange(change: Double): String {
        return when {
            // The magnitude is spoken, with direction as the word, e.g. -1.3 becomes "down 1.30
            // percent".
            change > 0 -> "up ${String.format(Locale.US, "%.2f", abs(change))} percent"
            change < 0 -> "down ${String.format(Locale.US, "%.2f", abs(change))} percent"
            else -> "unchanged at ${String.format(Locale.US, "%.2f", abs(change))} percent"
        }
    }

    /**
     * Abandons audio focus, allowing other apps to resume audio playback.
     * Only done when a focus request was made before.
     */
    fun abandonAudioFocus() {
        Log.d("MediaService", "Abandoning audio focus")

        // Nothing is released when no focus request was stored.
        audioFocusRequest?.let {
            audioManager.abandonAudioFocusRequest(it)
        }
    }

    /**
     * Starts a background coroutine that periodically updates stock data.
     *
     * The update interval is read from the refresh preferences (30 or 60 seconds).
     *
     * This loop:
     * - Fetches current stock data for the symbols from StockManager
     * - Updates the stockCache with fresh data
     * - Notifies the car's media browser of changes (triggers UI refresh)
     * - Repeats indefinitely until the job is cancelled in onDestroy()
     */
    private fun startStockUpdates() {
        Log.d("MediaService", "Starting periodic stock updates")
        // Cancel any existing stock update coroutine to prevent multiple loops running simultaneously.
        updateJob?.cancel()
        // Main dispatcher so notifyChildrenChanged and the cache are touched from one thread, the
        // same one onLoadChildren uses.
        updateJob = CoroutineScope(Dispatchers.Main).launch {
            while (true) {
                updateStockData()

                // Get the user's configured refresh interval in milliseconds.
                val refreshInterval =
                    (RefreshRateManager.preferences?.getInt("refresh_interval_seconds", 60) ?: 60) * 1000L

                // Suspend the coroutine for the configured duration before the next update.
                delay(refreshInterval)
            }
        }
    }

    /**
     * Fetches current data from the API and updates the stockCache.
     * Notifies the car's media browser that the children have changed.
     *
     * This triggers the car's media browser to refresh its view and re-call
     * onLoadChildren(), ensuring the car display shows updated prices.
     */
    private suspend fun updateStockData() {
        // Errors are caught here so a failed fetch skips one update rather than ending the loop.
        try {
            val watchlistSymbols = StockManager.getStocks()
            Log.d("MediaService", "Updating stock data for ${watchlistSymbols.size} stocks")
            val stocks = stockFetcher.fetchStocks(watchlistSymbols)

            // Update cache with fresh data
            stocks.forEach { stockData ->
                stockCache[stockData.symbol] = stockData
            }

            // Sent even when nothing was fetched, so the browser reloads and sees the current
            // watchlist.
            notifyChildrenChanged("stock_root")
            Log.d("MediaService", "Stock data updated successfully")
        } catch (e: Exception) {
            Log.e("MediaService", "Error updating stock data", e)
        }
    }


    companion object {
        /**
         * Helper function to format percentage changes for display.
         * Adds a colored circle indicator and sign, rounded to 2 decimal places.
         *
         * @param change The percentage change value (e.g., 2.5 or -1.3)
         * @return Formatted string like "🟢 +2.50%" or "🔴 -1.30%"
         */
        private fun formatPercentChange(change: Double): String {
            // Green, red or white circle for rise, fall or no change.
            val colorIndicator = when {
                change > 0 -> "\uD83D\uDFE2"
                change < 0 -> "\uD83D\uDD34"
                else -> "\u26AA"
            }
            // Zero gets "+", e.g. 0.0 becomes "+0.00%"; negatives carry their own minus from the
            // format.
            val sign = if (change >= 0) "+" else ""
            return "$colorIndicator $sign${String.format(Locale.US, "%.2f%%", change)}"
        }
    }
}
