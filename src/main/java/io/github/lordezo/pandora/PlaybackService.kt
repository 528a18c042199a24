/*
 * Runs the media library service: an ExoPlayer built with BassRenderersFactory, wrapped in a
 * library session whose callback is CarLibraryCallback, plus artwork and tool helpers bound to the
 * same player. A main-thread coroutine copies preference changes into BassRuntime flags. A player
 * listener saves the last non-video media id, logs errors and publishes PlaybackStatus to
 * PlaybackRuntime. onDestroy cancels the coroutine, closes the helpers, releases the player and
 * session, and resets the shared runtime state.
 */
package io.github.lordezo.pandora

import android.app.PendingIntent
import android.content.Intent
import androidx.core.content.edit
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaLibraryService
import androidx.media3.session.MediaSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

class PlaybackService : MediaLibraryService() {
    /**
     * SupervisorJob keeps one failed child from cancelling the scope, and Main.immediate runs
     * collection on the main thread; onDestroy cancels the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var session: MediaLibrarySession? = null
    private var artworkSync: PlaybackArtworkSync? = null
    private var betaTools: PlaybackBetaTools? = null
    private var library: CarLibraryCallback? = null

    override fun onCreate() {
        super.onCreate()
        // Seeds the flags from the current preferences before the player is built, instead of
        // waiting for the collector.
        BassRuntime.enabled = playbackBassEnabled(Store.state.value.preferences)
        BassRuntime.bars = PlaybackEffect.fromId(Store.state.value.preferences.libraryPlayerEffect) == PlaybackEffect.BARS
        scope.launch {
            Store.state
                .map { playbackBassEnabled(it.preferences) to (PlaybackEffect.fromId(it.preferences.libraryPlayerEffect) == PlaybackEffect.BARS) }
                .distinctUntilChanged()
                .collect { (enabled, bars) ->
                    BassRuntime.bars = bars
                    BassRuntime.enabled = enabled
                    BassRuntime.level.value = 0f
                    BassRuntime.spectrum.value = emptyList()
                }
        }
        val player = ExoPlayer.Builder(this, BassRenderersFactory(this))
            .setAudioAttributes(
                AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build(),
                true
            )
            .setHandleAudioBecomingNoisy(true)
            .setWakeMode(C.WAKE_MODE_LOCAL)
            .build()
        player.addListener(object : Player.Listener {
            override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                val item = mediaItem ?: return
                // Video items are skipped, so last_uri only ever holds an audio item's id.
                if (item.mediaMetadata.extras?.getBoolean("video") == true) return
                getSharedPreferences("car_playback", MODE_PRIVATE).edit { putString("last_uri", item.mediaId) }
            }

            override fun onPlayerError(error: PlaybackException) {
                AppLog.error("ライブラリー再生", error)
            }

            override fun onEvents(player: Player, events: Player.Events) {
                // Runs after each batch of player events; when not playing, stale level and
                // spectrum values are cleared.
                if (!player.isPlaying) {
                    BassRuntime.level.value = 0f
                    BassRuntime.spectrum.value = emptyList()
                }
                // Missing item or title becomes an empty string.
                PlaybackRuntime.state.value = PlaybackStatus(
                    uri = player.currentMediaItem?.mediaId ?: "",
                    title = player.mediaMetadata.title?.toString().orEmpty(),
                    playing = player.isPlaying
                )
            }
        })
        val sessionActivity = PendingIntent.getActivity(
            this,
            40,
            Intent(this, PlayerActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        library = CarLibraryCallback(this)
        // The callback is created first because the builder needs it, and it is attached only once
        // the session exists.
        session = MediaLibrarySession.Builder(this, player, library!!)
            .setSessionActivity(sessionActivity)
            .build()
        library!!.attach(session!!)
        artworkSync = PlaybackArtworkSync(this, player)
        betaTools = PlaybackBetaTools(player)
        // Cleared in onDestroy so callers cannot reach the released player.
        PlaybackRuntime.removeLibraryItem = { uri -> removeLibraryMedia(player, uri) }
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaLibrarySession? = session

    override fun onDestroy() {
        scope.cancel()
        BassRuntime.enabled = false
        BassRuntime.bars = false
        BassRuntime.level.value = 0f
        BassRuntime.spectrum.value = emptyList()
        library?.close()
        library = null
        artworkSync?.close()
        artworkSync = null
        betaTools?.close()
        betaTools = null
        PlaybackRuntime.removeLibraryItem = null
        // Releases the player the session holds, then the session itself.
        session?.run { player.release(); release() }
        session = null
        PlaybackRuntime.state.value = PlaybackStatus()
        super.onDestroy()
    }
}

/**
 * Pauses if the current item matches, then removes every item with this id and stops the player
 * once the queue is empty.
 */
fun removeLibraryMedia(player: Player, uri: String) {
    if (player.currentMediaItem?.mediaId == uri) player.pause()
    // Walks from the last index down so each removal leaves the unchecked lower indices in place:
    // with [a, b, a] and uri a, index 2 is removed, then index 0.
    for (index in player.mediaItemCount - 1 downTo 0) {
        if (player.getMediaItemAt(index).mediaId == uri) player.removeMediaItem(index)
    }
    if (player.mediaItemCount == 0) player.stop()
}
