package android.support.v4.media

import android.content.SharedPreferences

/** The refresh_preferences handle, opened once and shared by MainActivity and MediaService. */
object RefreshRateManager {
    /**
     * Null until first opened; QuoteTestBase sets it back to null before each test.
     */
    var preferences: SharedPreferences? = null
}
