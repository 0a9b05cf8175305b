/*
 * Answers a media session's play request for a stock symbol by speaking a summary through the
 * service's TextToSpeech. onPlayFromMediaId cancels any earlier speaking job. Then, in a
 * main-thread coroutine, it takes the quote from the service cache or fetches it, builds the
 * sentence, gains transient audio focus and speaks. The utterance listener later calls finish,
 * which gives focus back and marks the session stopped. The state goes to PLAYING and then STOPPED
 * only when focus was granted; every earlier exit leaves the playback state unchanged.
 */
package stocks

import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import com.project.carstocks.MediaService
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Plays a stock by reading out its company name, price and changes. */
class MediaSessionCallback(
    private val service: MediaService,
    private val session: MediaSessionCompat
) : MediaSessionCompat.Callback() {

    override fun onPlayFromMediaId(mediaId: String?, extras: Bundle?) {
        val symbol = mediaId ?: return
        // Cancels a previous request that may still be waiting on its fetch, so only the newest
        // play goes on; an utterance already handed to the engine is replaced by QUEUE_FLUSH below
        // instead.
        service.speakJob?.cancel()
        service.speakJob = CoroutineScope(Dispatchers.Main).launch {
            val tts = service.textToSpeech
            // Before the engine reports ready, or without an engine, the request is dropped
            // without a sound; MediaServiceTest checks that nothing is spoken then.
            if (!service.ttsReady || tts == null) return@launch
            // A cached quote avoids a network call; otherwise a failed fetch gives an empty list,
            // firstOrNull gives null and nothing is spoken.
            val data = service.stockCache[symbol]
                ?: service.stockFetcher.fetchStocks(listOf(symbol)).firstOrNull()
                ?: return@launch
            // The company name falls back to the bare symbol; the price is formatted with
            // Locale.US so the decimal separator stays a dot, for example 155.16 dollars.
            val text = "${service.companyNames[symbol] ?: symbol}, " +
                "${String.format(Locale.US, "%.2f", data.currentPrice)} dollars, " +
                "${service.describeChange(data.dayChange)} today, " +
                "${service.describeChange(data.weekChange)} this week, " +
                "${service.describeChange(data.monthChange)} this month"

            val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                .setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build()
                )
                .build()
            // Stored on the service so that finish, through service.abandonAudioFocus, releases
            // this same request, as MediaServiceTest checks.
            service.audioFocusRequest = request
            // If focus is refused, nothing is spoken, no listener is set and the playback state is
            // not touched.
            if (service.audioManager.requestAudioFocus(request) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) return@launch

            // Replaces any listener from an earlier play; onDone and onError both end in finish,
            // so focus is returned whether speech completes or fails.
            tts.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                override fun onStart(utteranceId: String?) {}
                override fun onDone(utteranceId: String?) = finish()
                @Deprecated("Deprecated in Java")
                override fun onError(utteranceId: String?) = finish()
            })
            setState(PlaybackStateCompat.STATE_PLAYING)
            // The symbol doubles as the utterance id.
            tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, symbol)
        }
    }

    private fun finish() {
        service.abandonAudioFocus()
        setState(PlaybackStateCompat.STATE_STOPPED)
    }

    /**
     * Position 0 and speed 1.0 are fixed, and ACTION_PLAY_FROM_MEDIA_ID is the only action
     * advertised in each state set here.
     */
    private fun setState(state: Int) {
        session.setPlaybackState(
            PlaybackStateCompat.Builder()
                .setActions(PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID)
                .setState(state, 0L, 1.0f)
                .build()
        )
    }
}
