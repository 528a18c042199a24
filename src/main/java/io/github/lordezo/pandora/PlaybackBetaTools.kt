/*
 * Tracks playback on an ExoPlayer: it saves the current item's position through LibraryExtras
 * about once a second and on each listener callback, and runs a sleep timer kept in a
 * SleepTimerPlan. Other code starts the timer through the PlaybackBetaRuntime.setTimer hook, which
 * init installs and close clears, and reads its status from PlaybackBetaRuntime.timer. setTimer(0)
 * is the shared way to clear the timer; the loop and the callbacks call it when the plan expires,
 * its item ends or playback leaves its item. The top-level enqueue functions put an item right
 * after the current one and turn shuffle off so that it plays next.
 */
package io.github.lordezo.pandora

import android.os.SystemClock
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class PlaybackBetaTools(
    private val player: ExoPlayer
) : Player.Listener {
    /**
     * Main.immediate keeps the loop and its player calls on the main thread, and close cancels
     * this scope to stop the loop.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var plan = SleepTimerPlan()

    init {
        player.addListener(this)

        // The hook keeps a reference to this instance until close sets it back to null.
        PlaybackBetaRuntime.setTimer = ::setTimer

        // Saves the position every second and enforces the sleep timer deadline.
        scope.launch {
            while (isActive) {
                save()

                // Only a positive deadline is checked, so with no countdown running each pass just
                // saves the position.
                if (plan.deadline > 0L) {
                    val now = SystemClock.elapsedRealtime()

                    if (plan.expired(now)) {
                        // On expiry it pauses first, then clears the plan so the published status
                        // and pauseAtEndOfMediaItems are reset as well.
                        player.pause()
                        setTimer(0)
                    } else {
                        PlaybackBetaRuntime.timer.value = plan.status(now)
                    }
                }

                // Each pass waits a full second after its work, so passes come slightly more than
                // a second apart.
                delay(1_000L)
            }
        }
    }

    private fun save() {
        LibraryExtras.rememberPosition(
            uri = player.currentMediaItem?.mediaId.orEmpty(),
            position = player.currentPosition,
            duration = player.duration
        )
    }

    /**
     * Builds a fresh plan from the current time and the current item's id; every caller in this
     * class passes 0 to cancel. When the plan names an ending item, the player is told to pause at
     * the item's end.
     */
    private fun setTimer(minutes: Int) {
        val now = SystemClock.elapsedRealtime()
        val uri = player.currentMediaItem?.mediaId.orEmpty()
        plan = SleepTimerPlan.start(
            minutes,
            now,
            uri
        )
        player.pauseAtEndOfMediaItems = plan.endingUri.isNotBlank()
        PlaybackBetaRuntime.timer.value = plan.status(now)
    }

    override fun onPositionDiscontinuity(
        oldPosition: Player.PositionInfo,
        newPosition: Player.PositionInfo,
        reason: Int
    ) {
        // By the time this runs the player has moved on, so the old item's position comes from
        // oldPosition, and its duration comes from the "durationMs" extra, or 0 if that is
        // missing.
        oldPosition.mediaItem?.let { item ->
            LibraryExtras.rememberPosition(
                uri = item.mediaId,
                position = oldPosition.positionMs,
                duration = item.mediaMetadata.extras?.getLong("durationMs") ?: 0L
            )
        }

        if (plan.leavesItem(newPosition.mediaItem?.mediaId.orEmpty())) {
            setTimer(0)
        }
    }

    override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
        save()
        // A pause caused by reaching the end of the item means an end-of-item timer has done its
        // job, so it is cleared.
        if (!playWhenReady && reason == Player.PLAY_WHEN_READY_CHANGE_REASON_END_OF_MEDIA_ITEM && plan.endingUri.isNotBlank()) setTimer(0)
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        save()

        // The timer is also cleared when playback ends altogether and the published status is an
        // end-of-item one.
        if (
            playbackState == Player.STATE_ENDED &&
            PlaybackBetaRuntime.timer.value.endOfItem
        ) {
            setTimer(0)
        }
    }

    /**
     * Saves before the loop is cancelled so the last position is kept, then clears the timer so
     * pauseAtEndOfMediaItems and the status are reset before the hook is removed.
     */
    fun close() {
        save()
        scope.cancel()
        player.removeListener(this)
        setTimer(0)
        PlaybackBetaRuntime.setTimer = null
    }
}

fun enqueueNext(player: Player, entry: LibraryEntry) {
    check(player.currentMediaItem != null) { "先に動画・音楽を再生してください。" }
    // Only an entry whose category matches the "category" extra of the playing item may be queued.
    check(player.currentMediaItem?.mediaMetadata?.extras?.getString("category") == entry.category) {
        "再生中と同じ種類の項目を選んでください。"
    }
    enqueueMediaNext(player, mediaItem(entry))
}

fun enqueueMediaNext(player: Player, item: MediaItem) {
    check(player.currentMediaItem != null) { "先に動画・音楽を再生してください。" }
    check(player.isCommandAvailable(Player.COMMAND_CHANGE_MEDIA_ITEMS)) { "再生リストを変更できません。" }
    // Queuing the item that is already playing changes nothing.
    if (player.currentMediaItem?.mediaId == item.mediaId) return
    if (player.shuffleModeEnabled) {
        // If shuffle is on but cannot be switched off, this fails before the playlist is touched.
        check(player.isCommandAvailable(Player.COMMAND_SET_SHUFFLE_MODE)) {
            "シャッフルをオフにしてからお試しください。"
        }
    }
    val existing = (0 until player.mediaItemCount).firstOrNull { player.getMediaItemAt(it).mediaId == item.mediaId }
    val currentIndex = player.currentMediaItemIndex
    if (existing == null) {
        player.addMediaItem(currentIndex + 1, item)
    } else {
        // Moving an earlier item out shifts the current item down by one, so currentIndex becomes
        // the slot right after it. Example: in [A,B,C,D] with C at index 2, A moves to index 2,
        // giving [B,C,A,D]; D at index 3 moves to index 3 and stays after C.
        player.moveMediaItem(existing, if (existing < currentIndex) currentIndex else currentIndex + 1)
    }
    // With shuffle off, the item now right after the current one is the one that plays next.
    if (player.shuffleModeEnabled && player.isCommandAvailable(Player.COMMAND_SET_SHUFFLE_MODE)) player.shuffleModeEnabled = false
}
