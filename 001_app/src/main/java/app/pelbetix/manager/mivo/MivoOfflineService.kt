/*
 * Runs a media session service that plays only downloaded files already recorded in
 * MivoDownloadHistory, through an ExoPlayer limited to content URIs. Access is enforced in three
 * places using playbackAllowed. Media requests resolve to an empty list when access is denied. A
 * play request is paused at once. A repeating main-thread check pauses playback if access lapses.
 * Player events go to the log and to a size-capped file under filesDir.
 */
package app.pelbetix.manager.mivo

import android.app.PendingIntent
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.ContentDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import app.syritix.update.ReleaseGate
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import java.io.File

class MivoOfflineService : MediaSessionService() {
    private var session: MediaSession? = null

    /**
     * True only when the cached release gate allows the build and the offline playback entitlement
     * is granted. It is evaluated afresh on every call.
     */
    private fun playbackAllowed() =
        ReleaseGate.cached(this).allowed &&
            MivoEntitlements.allowed(this, "playback.offline")

    override fun onCreate() {
        super.onCreate()
        // Every source reads through ContentDataSource, so only content-scheme URIs play. Passing
        // true makes the player handle audio focus. It also pauses when output becomes noisy and
        // holds a local wake lock.
        val player = ExoPlayer.Builder(this)
            .setMediaSourceFactory(DefaultMediaSourceFactory(this).setDataSourceFactory {
                ContentDataSource(this)
            })
            .setAudioAttributes(AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                .build(), true)
            .setHandleAudioBecomingNoisy(true)
            .setWakeMode(C.WAKE_MODE_LOCAL)
            .build()
        player.addListener(object : Player.Listener {
            override fun onPlayWhenReadyChanged(
                playWhenReady: Boolean,
                reason: Int
            ) {
                // Catches a play request made while access is denied and pauses right away,
                // without waiting for the periodic check.
                if (playWhenReady && !playbackAllowed()) {
                    player.pause()
                    diagnostic("Local playback denied; current release and signed access required")
                }
            }

            override fun onPlaybackStateChanged(playbackState: Int) {
                diagnostic("state=$playbackState position=${player.currentPosition}")
            }
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                diagnostic("playing=$isPlaying position=${player.currentPosition}")
            }
            override fun onPlayerError(error: PlaybackException) {
                diagnostic("error=${error.errorCodeName}")
            }
        })
        player.addAnalyticsListener(object : AnalyticsListener {
            override fun onAudioUnderrun(
                eventTime: AnalyticsListener.EventTime,
                bufferSize: Int,
                bufferSizeMs: Long,
                elapsedSinceLastFeedMs: Long
            ) {
                diagnostic(
                    "audioUnderrun size=$bufferSize " +
                        "durationMs=$bufferSizeMs " +
                        "sinceFeedMs=$elapsedSinceLastFeedMs"
                )
            }
        })
        val callback = object : MediaSession.Callback {
            override fun onAddMediaItems(
                mediaSession: MediaSession,
                controller: MediaSession.ControllerInfo,
                mediaItems: MutableList<MediaItem>
            ): ListenableFuture<MutableList<MediaItem>> {
                // Denied access resolves to an empty list, so nothing is queued.
                if (!playbackAllowed()) {
                    return Futures.immediateFuture(mutableListOf())
                }
                val byId = MivoDownloadHistory.read(this@MivoOfflineService)
                    .associateBy(MivoDownloadedFile::uri)
                val items = mediaItems.mapNotNull {
                    byId[it.mediaId]
                }.filter {
                    Uri.parse(it.uri).scheme == "content"
                }.map(Companion::mediaItem).toMutableList()
                return Futures.immediateFuture(items)
            }
        }
        session = MediaSession.Builder(this, player)
            .setCallback(callback)
            .setSessionActivity(PendingIntent.getActivity(
                this,
                0,
                Intent(this, MivoOfflineActivity::class.java),
                PendingIntent.FLAG_IMMUTABLE
            ))
            .build()
        accessHandler.post(accessCheck)
    }

    /**
     * Only controllers running under this app's uid, or reported as trusted, get the session. All
     * others receive null and are refused.
     */
    override fun onGetSession(
        controllerInfo: MediaSession.ControllerInfo
    ) = if (
        controllerInfo.uid == applicationInfo.uid ||
        controllerInfo.isTrusted
    ) session else null

    /**
     * Both are created while the service is constructed, before onCreate posts the first check.
     */
    private val accessHandler = Handler(Looper.getMainLooper())
    private val accessCheck = object : Runnable {
        override fun run() {
            session?.player?.let { player ->
                // Losing access only pauses playback; saved files are kept.
                if (player.playWhenReady && !playbackAllowed()) {
                    player.pause()
                    diagnostic(
                        "Local playback access denied; saved files retained"
                    )
                }
            }
            // Reschedules itself, so the check repeats every 5000 ms until onDestroy removes it.
            accessHandler.postDelayed(this, 5000L)
        }
    }

    override fun onDestroy() {
        // Removed first so that a pending check cannot reach the player after it is released.
        accessHandler.removeCallbacks(accessCheck)
        session?.run {
            player.release()
            release()
        }
        session = null
        super.onDestroy()
    }

    private fun diagnostic(text: String) {
        Log.i("MIVOOffline", text)
        // Once the file grows past 128,000 bytes it is emptied before the next append. A missing
        // file reports length 0 and is created by appendText. Each line starts with milliseconds
        // since boot.
        val file = File(filesDir, "mivo/offline-playback.log")
        file.parentFile?.mkdirs()
        if (file.length() > 128_000) file.writeText("")
        file.appendText("${SystemClock.elapsedRealtime()} $text\n")
    }

    companion object {
        /**
         * Builds the playable item from a stored record. The uri doubles as the media id, so later
         * requests carrying that id match the history lookup.
         */
        internal fun mediaItem(
            file: MivoDownloadedFile
        ): MediaItem = MediaItem.Builder()
            .setMediaId(file.uri)
            .setUri(file.uri)
            .setMimeType(file.mime)
            .setRequestMetadata(MediaItem.RequestMetadata.Builder()
                .setMediaUri(Uri.parse(file.uri))
                .build())
            .setMediaMetadata(MediaMetadata.Builder()
                .setTitle(file.title)
                .setArtist("MIVO Tube · Offline")
                .build())
            .build()
    }
}
