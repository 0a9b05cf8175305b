/*
 * Tests MediaService with Robolectric: the car-facing browse tree built from the stored watchlist,
 * and spoken playback through MediaSessionCallback. Speech is made ready by firing the
 * TextToSpeech init listener through its shadow. Each play is awaited by polling service.speakJob
 * until it completes. The shadow AudioManager records focus requests and abandons, so the tests
 * can check that focus is taken for speaking and given back afterwards.
 */
package com.project.carstocks

import android.speech.tts.TextToSpeech
import android.support.v4.media.session.PlaybackStateCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stocks.MediaSessionCallback

@RunWith(RobolectricTestRunner::class)
class MediaServiceTest : QuoteTestBase() {

    private fun createService(): MediaService = Robolectric.buildService(MediaService::class.java).create().get()

    @Test
    fun carBrowserListsStoredStocksWithPrices() {
        store("AAPL", "GOOGL")
        val (root, items) = browseCar(createService())
        // The browse root id is stock_root, and each stock is one playable item titled with symbol
        // and price, in stored order.
        assertEquals("stock_root", root)
        assertEquals(listOf("AAPL: \$155.16", "GOOGL: \$190.23"), items.map { it.description.title.toString() })
        assertEquals(
            "Day: \uD83D\uDFE2 +1.52%  Week: \uD83D\uDFE2 +1.67%  Month: \uD83D\uDD34 -7.02%",
            items[0].description.subtitle.toString()
        )
        assertEquals(listOf(true, true), items.map { it.isPlayable })
    }

    @Test
    fun playingAnItemSpeaksItWithAudioFocus() {
        val service = createService()
        // Without this call the service does not count speech as ready, and nothing would be
        // spoken, as the next test shows.
        shadowOf(service.textToSpeech).onInitListener.onInit(TextToSpeech.SUCCESS)
        MediaSessionCallback(service, service.mediaSession).onPlayFromMediaId("AAPL", null)
        // The assertions below expect focus to be already abandoned and the state STOPPED once the
        // job has completed.
        idleUntil { service.speakJob!!.isCompleted }
        assertEquals(
            "Apple, 155.16 dollars, up 1.52 percent today, up 1.67 percent this week, down 7.02 percent this month",
            shadowOf(service.textToSpeech).lastSpokenText
        )
        val audio = shadowOf(service.audioManager)
        // The same request object must be both the one requested and the one abandoned.
        assertEquals(service.audioFocusRequest, audio.lastAudioFocusRequest.audioFocusRequest)
        assertEquals(service.audioFocusRequest, audio.lastAbandonedAudioFocusRequest)
        assertEquals(PlaybackStateCompat.STATE_STOPPED, service.mediaSession.controller.playbackState.state)
    }

    @Test
    fun nothingIsSpokenBeforeSpeechIsReadyOrWithoutFocus() {
        val service = createService()
        val callback = MediaSessionCallback(service, service.mediaSession)
        // Before init, the call returns without speaking.
        callback.onPlayFromMediaId("AAPL", null)
        idleUntil { service.speakJob!!.isCompleted }
        assertNull(shadowOf(service.textToSpeech).lastSpokenText)

        shadowOf(service.textToSpeech).onInitListener.onInit(TextToSpeech.SUCCESS)
        // With speech ready but focus refused, nothing is spoken either.
        shadowOf(service.audioManager).setNextFocusRequestResponse(android.media.AudioManager.AUDIOFOCUS_REQUEST_FAILED)
        callback.onPlayFromMediaId("AAPL", null)
        idleUntil { service.speakJob!!.isCompleted }
        assertNull(shadowOf(service.textToSpeech).lastSpokenText)
    }
}
