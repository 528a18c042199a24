/*
 * Wraps an optional Media3 Player in a Compose-observable snapshot and sends user controls to it.
 * Each control checks the player command it needs before acting, then calls refresh, which
 * rebuilds the whole state from the player. The queue list is rebuilt only on request, so position
 * updates reuse the previous list. rememberMusicPlayback ties one instance to a player, refreshes
 * on player events, and polls every 300 ms while playing.
 */
package io.github.lordezo.pandora

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.media3.common.Player
import kotlinx.coroutines.delay

internal class MusicPlayback(private val player: Player?) {
    /**
     * Replaced as a whole by refresh; as snapshot state, each reassignment recomposes its readers.
     */
    var state by mutableStateOf(MusicPlaybackState())
        private set

    /**
     * Does nothing without a player. With queueChanged false, the previous queue is kept, so
     * frequent position ticks skip walking every media item.
     */
    fun refresh(queueChanged: Boolean = false) {
        val activePlayer = player ?: return
        // Media3 reports a negative C.TIME_UNSET for an unknown duration; clamping it to 0 also
        // pins position to 0 and turns seeking off.
        val duration = activePlayer.duration.coerceAtLeast(0L)
        val queue = if (queueChanged) {
            (0 until activePlayer.mediaItemCount).map { index ->
                val item = activePlayer.getMediaItemAt(index)
                // A missing or blank title falls back to a fixed label, so each queue row has
                // text.
                MusicQueueItem(item.mediaId, item.mediaMetadata.title?.toString().orEmpty().ifBlank { "音楽" })
            }
        } else {
            state.queue
        }
        // Arguments follow MusicPlaybackState's constructor order.
        state = MusicPlaybackState(
            activePlayer.currentMediaItem?.mediaId.orEmpty(),
            activePlayer.mediaMetadata.artist?.toString().orEmpty(),
            activePlayer.playWhenReady && activePlayer.playbackState !in listOf(Player.STATE_IDLE, Player.STATE_ENDED),
            activePlayer.currentPosition.coerceIn(0L, duration),
            duration,
            duration > 0L && activePlayer.isCurrentMediaItemSeekable && activePlayer.isCommandAvailable(Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM),
            activePlayer.mediaItemCount > 0 && activePlayer.isCommandAvailable(Player.COMMAND_PLAY_PAUSE),
            activePlayer.isCommandAvailable(Player.COMMAND_SEEK_TO_PREVIOUS),
            activePlayer.isCommandAvailable(Player.COMMAND_SEEK_TO_NEXT),
            activePlayer.isCommandAvailable(Player.COMMAND_SET_SHUFFLE_MODE),
            activePlayer.isCommandAvailable(Player.COMMAND_SET_REPEAT_MODE),
            activePlayer.shuffleModeEnabled,
            activePlayer.repeatMode,
            queue,
            activePlayer.isCommandAvailable(Player.COMMAND_SEEK_TO_MEDIA_ITEM),
            activePlayer.isPlaying,
        )
    }

    /**
     * Uses the same playing test as refresh, so the button acts on what it shows.
     */
    fun toggle() {
        val activePlayer = player ?: return
        // Without a current item or play-pause permission, it returns without refreshing.
        if (activePlayer.currentMediaItem == null || !activePlayer.isCommandAvailable(Player.COMMAND_PLAY_PAUSE)) return
        if (activePlayer.playWhenReady && activePlayer.playbackState !in listOf(Player.STATE_IDLE, Player.STATE_ENDED)) {
            activePlayer.pause()
        } else {
            // Calling play on an ended player leaves it ended, so it rewinds to 0 first when
            // seeking is allowed.
            if (activePlayer.playbackState == Player.STATE_ENDED && activePlayer.isCommandAvailable(Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM)) {
                activePlayer.seekTo(0L)
            }
            // An idle player must be prepared before play has any effect.
            if (activePlayer.playbackState == Player.STATE_IDLE && activePlayer.isCommandAvailable(Player.COMMAND_PREPARE)) {
                activePlayer.prepare()
            }
            activePlayer.play()
        }
        refresh()
    }

    /**
     * Ignored, with no refresh, unless the current item still has expectedUri, fraction is finite,
     * duration is known and the item is seekable; the uri check stops a seek aimed at a track that
     * has since changed.
     */
    fun seek(expectedUri: String, fraction: Float) {
        val activePlayer = player ?: return
        val duration = activePlayer.duration
        if (activePlayer.currentMediaItem?.mediaId == expectedUri && fraction.isFinite() && duration > 0L && activePlayer.isCurrentMediaItemSeekable && activePlayer.isCommandAvailable(Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM)) {
            activePlayer.seekTo(playbackPositionMs(duration, fraction))
            refresh()
        }
    }

    /**
     * Refreshes even when the command is unavailable; refresh itself returns early without a
     * player.
     */
    fun previous() {
        player?.takeIf { it.isCommandAvailable(Player.COMMAND_SEEK_TO_PREVIOUS) }?.seekToPrevious()
        refresh()
    }

    fun next() {
        player?.takeIf { it.isCommandAvailable(Player.COMMAND_SEEK_TO_NEXT) }?.seekToNext()
        refresh()
    }

    fun shuffle() {
        player?.takeIf { it.isCommandAvailable(Player.COMMAND_SET_SHUFFLE_MODE) }?.let { it.shuffleModeEnabled = !it.shuffleModeEnabled }
        refresh()
    }

    fun repeat() {
        player?.takeIf { it.isCommandAvailable(Player.COMMAND_SET_REPEAT_MODE) }?.let {
            // Cycles off, all, one, then back to off; any other mode also resets to off.
            it.repeatMode = when (it.repeatMode) {
                Player.REPEAT_MODE_OFF -> Player.REPEAT_MODE_ALL
                Player.REPEAT_MODE_ALL -> Player.REPEAT_MODE_ONE
                else -> Player.REPEAT_MODE_OFF
            }
        }
        refresh()
    }

    /**
     * An unknown uri or a missing command leaves the player untouched and skips refresh.
     */
    fun select(uri: String) {
        player?.takeIf { it.isCommandAvailable(Player.COMMAND_SEEK_TO_MEDIA_ITEM) && it.isCommandAvailable(Player.COMMAND_PLAY_PAUSE) }?.let {
            // Linear scan; with duplicate ids the earliest index wins.
            val index = (0 until it.mediaItemCount).firstOrNull { position -> it.getMediaItemAt(position).mediaId == uri }
            if (index != null) {
                it.seekToDefaultPosition(index)
                if (it.playbackState == Player.STATE_IDLE && it.isCommandAvailable(Player.COMMAND_PREPARE)) it.prepare()
                it.play()
                refresh()
            }
        }
    }
}

/** A [MusicPlayback] for the player that follows its events, and its position while playing. */
@Composable
internal fun rememberMusicPlayback(player: Player?): MusicPlayback {
    // Keyed on player, so a new player gets a new instance that starts from the default state.
    val playback = remember(player) { MusicPlayback(player) }
    DisposableEffect(playback) {
        // The first refresh also builds the queue, because the listener only fires on later
        // events.
        playback.refresh(true)
        val listener = object : Player.Listener {
            // The queue is rebuilt only when the timeline or the current item changed within this
            // batch of events.
            override fun onEvents(player: Player, events: Player.Events) =
                playback.refresh(events.containsAny(Player.EVENT_TIMELINE_CHANGED, Player.EVENT_MEDIA_ITEM_TRANSITION))
        }
        player?.addListener(listener)
        // Detaches when the player changes or the composable leaves, so an old instance stops
        // receiving events.
        onDispose { player?.removeListener(listener) }
    }
    // Restarts whenever playing flips. Player events do not fire for plain progress, so the loop
    // polls the position and stops once a refresh reports that playback is not playing.
    LaunchedEffect(playback, playback.state.playing) {
        while (playback.state.playing) {
            delay(300)
            playback.refresh()
        }
    }
    return playback
}
