/*
 * Hosts the media player screen. It connects a Media3 MediaController to PlaybackService
 * asynchronously, then either keeps the restored queue or loads the requested library file
 * together with its same-category siblings as the queue. Every batch of player events runs
 * updatePlayer, which refreshes the Compose-observed fields (title, video flag, error), the
 * system-bar mode, the artwork with its accent color, and the picture-in-picture parameters. The
 * requested uri and the playback position survive recreation through the saved instance state.
 * onDestroy cancels the jobs and releases the controller future.
 */
package io.github.lordezo.pandora

import android.app.PictureInPictureParams
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Rational
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.addCallback
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.annotation.OptIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import androidx.media3.ui.PlayerView
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.CancellationException
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PlayerActivity : ComponentActivity() {
    private var future: ListenableFuture<MediaController>? = null
    /**
     * Held in Compose state so the screen recomposes once the connection completes; it is null
     * before the future resolves and again after onDestroy.
     */
    internal var controller by mutableStateOf<MediaController?>(null)
    /**
     * updatePlayer starts an artwork load only when begin returns a non-null token. It applies the
     * result only if accepts still holds for that token, and onDestroy invalidates it.
     */
    internal val artworkRequest = ArtworkRequest()
    internal var playerView: PlayerView? = null
    internal var artworkColor by mutableStateOf<Color?>(null)
    internal var artwork by mutableStateOf<Bitmap?>(null)
    private var artJob: Job? = null
    private var loadJob: Job? = null
    /**
     * Placeholder title shown until updatePlayer sets one from the current item.
     */
    internal var title by mutableStateOf("読み込み中…")
    internal var video by mutableStateOf(false)
    internal var inPip by mutableStateOf(false)
    private var landscape by mutableStateOf(false)
    /**
     * Last system-bar mode actually applied. null means none is recorded, so the next
     * updateWindowMode call always applies one.
     */
    private var appliedFullscreen: Boolean? = null
    private var requestedUri: String? = null
    private var restorePosition = 0L
    /**
     * True when the activity was recreated from saved state. loadRequested then uses
     * restorePosition instead of the intent's startPosition and does not seek or auto-play an
     * already-loaded file.
     */
    private var restoring = false
    internal var error by mutableStateOf("")
    internal var connected by mutableStateOf(false)

    private val listener = object : Player.Listener {
        override fun onEvents(player: Player, events: Player.Events) = updatePlayer()
    }

    /**
     * System bars are hidden only for video in landscape while not in picture-in-picture.
     */
    internal val videoFullscreen get() = video && landscape && inPip.not()

    internal val supportsPip
        get() = packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)

    @OptIn(UnstableApi::class)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // The initial orientation is read here because onConfigurationChanged reports only later
        // changes.
        landscape = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        WindowCompat.getInsetsController(window, window.decorView).apply {
            isAppearanceLightStatusBars = false
            isAppearanceLightNavigationBars = false
        }
        // Saved state takes priority over the intent, and the saved uri is the current mediaId, so
        // a recreated activity reopens what was playing rather than what was first requested.
        requestedUri = savedInstanceState?.getString("uri") ?: intent.getStringExtra("uri")
        restorePosition = savedInstanceState?.getLong("position") ?: 0L
        restoring = savedInstanceState != null
        // Back goes through closePlayerScreen so auto-enter picture-in-picture is switched off
        // before finishing.
        onBackPressedDispatcher.addCallback(this) { closePlayerScreen() }
        setContent {
            MaterialTheme(colorScheme = darkColorScheme()) {
                PlayerScreenContent(this@PlayerActivity).Content()
            }
        }
        // distinctUntilChanged on the album lists means changes to other extras do not recombine
        // the playlists.
        lifecycleScope.launch {
            combine(
                LibraryArtwork.state,
                LibraryExtras.state.map { it.albums }.distinctUntilChanged(),
                ::combinePlaylists,
            ).collect(PlaylistsCollector(this@PlayerActivity))
        }

        val token = SessionToken(this, ComponentName(this, PlaybackService::class.java))
        val future = MediaController.Builder(this, token).buildAsync()
        this.future = future
        // The callback runs on the main executor, so all state writes happen on the main thread.
        // It bails out if the activity is already gone when the connection completes.
        future.addListener({
            if (isDestroyed || isFinishing) return@addListener
            // future.get() throws if the connection failed; that failure, and any failure in the
            // setup below, becomes the user-facing error and a log entry.
            runCatching {
                controller = future.get()
                controller!!.addListener(listener)
                playerView?.player = controller
                connected = true
                // A recreated activity whose service still holds a queue only refreshes the UI.
                // Otherwise the requested file is loaded.
                if (restoring && controller!!.mediaItemCount > 0) updatePlayer() else loadRequested()
            }.onFailure {
                error = "再生を開始できませんでした。一度戻って再度お試しください。"
                AppLog.error("プレーヤー接続", it)
            }
        }, ContextCompat.getMainExecutor(this))
    }

    /**
     * Reusing the activity for a new file drops restore mode and the saved position so the new
     * intent's extras apply. If not yet connected, the connection callback calls loadRequested
     * itself, because restoring is now false.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        requestedUri = intent.getStringExtra("uri")
        restoring = false
        restorePosition = 0L
        if (controller != null) loadRequested()
    }

    @OptIn(UnstableApi::class)
    private fun loadRequested() {
        // Cancelling any in-flight load keeps an older request from replacing the queue after a
        // newer one.
        loadJob?.cancel()
        val player = controller ?: return
        val target = requestedUri
        // With no uri, the current queue is just shown. If that queue is empty, the screen prompts
        // the user to pick a file.
        if (target.isNullOrBlank()) {
            updatePlayer()
            if (player.mediaItemCount == 0) {
                title = "再生するファイルを選んでください"
                error = "ライブラリーに戻って動画・音楽を選んでください。"
            }
            return
        }
        // A non-null result forces a queue rebuild even for the same file. It also becomes the
        // fallback start position when the intent has no startPosition. The current position is
        // passed as 0 once playback has ended.
        val queuePosition = albumQueueResumePosition(
            player.currentMediaItem?.mediaId,
            target,
            intent.getStringExtra("collection") ?: "",
            restoring,
            if (player.playbackState == Player.STATE_ENDED) 0L else player.currentPosition
        )
        val sameFile = player.currentMediaItem?.mediaId == target
        // Same file already loaded and no rebuild needed: a fresh request seeks to the intent's
        // startPosition (clamped at 0), or restarts from 0 after the end. It prepares the player
        // if idle and plays only while the activity is at least started.
        if (sameFile && queuePosition == null) {
            if (!restoring) {
                when {
                    intent.hasExtra("startPosition") ->
                        player.seekTo(intent.getLongExtra("startPosition", 0L).coerceAtLeast(0L))
                    player.playbackState == Player.STATE_ENDED -> player.seekTo(0)
                }
                if (player.playbackState == Player.STATE_IDLE) player.prepare()
                if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) player.play()
            }
            updatePlayer()
            return
        }
        loadJob = lifecycleScope.launch {
            try {
                // The previous error is cleared before the new attempt.
                error = ""
                // The entry must exist in the library; otherwise the thrown exception ends in the
                // generic open-failure message below.
                val all = LibraryRepository.load(this@PlayerActivity)
                val entry = all.firstOrNull { entry -> entry.uri == target }
                    ?: throw IllegalStateException("保存先にファイルが見つかりません。")
                val collection = intent.getStringExtra("collection") ?: ""
                // A missing or unknown sort name makes valueOf throw, so the queue falls back to
                // NEWEST.
                val sort = runCatching {
                    LibrarySort.valueOf(intent.getStringExtra("librarySort") ?: "")
                }.getOrElse { LibrarySort.NEWEST }
                // The queue follows the collection, sort and dubbed-only filter carried in the
                // intent.
                val filtered = organizedLibrary(
                    all,
                    LibraryExtras.state.value,
                    collection,
                    sort,
                    intent.getBooleanExtra("dubbedOnly", false)
                )
                val category = entry.category
                val categoryItems = filtered.filter { item -> item.category == category }
                // If the filters exclude the entry, it is prepended so it still plays first. For
                // example, categoryItems [B, C] with entry A gives [A, B, C] and start index 0.
                val siblings = if (entry in categoryItems) categoryItems else listOf(entry) + categoryItems
                // Restored activities resume at the saved position. Otherwise the intent's
                // startPosition wins, then queuePosition, then 0.
                val startAt = if (restoring) restorePosition
                else intent.getLongExtra("startPosition", queuePosition ?: 0L)
                // The start position is clamped to [0, duration]. A negative duration becomes 0,
                // so the range stays valid (0..0) instead of making coerceIn throw.
                player.setMediaItems(
                    siblings.map(::mediaItem),
                    // startIndex: the current file's index within the queue
                    siblings.indexOf(entry),
                    startAt.coerceIn(0L, entry.durationMs.coerceAtLeast(0L))
                )
                player.prepare()
                if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) player.play()
                updatePlayer()
            } catch (failure: CancellationException) {
                throw failure
            } catch (failure: Exception) {
                error = "ファイルを開けません。移動・削除した場合はライブラリーから追加し直してください。"
                AppLog.error("ライブラリー再生", failure)
            }
        }
    }

    /**
     * Derives all screen state from the current item. With no item, a blank audio placeholder
     * entry is used, so the title falls back to the player's metadata title or a generic label and
     * video is false.
     */
    internal fun updatePlayer() {
        val player = controller ?: return
        val entry = player.currentMediaItem?.let(::artworkEntry) ?: LibraryEntry("", "", "audio/mpeg")
        title = entry.title.ifBlank { player.mediaMetadata.title?.toString() ?: "プレーヤー" }
        video = entry.video
        updateWindowMode()
        error = if (player.playerError != null) "再生できません。ファイルの場所・アクセス権、対応形式を確認してください。" else ""
        // The screen stays on only while a video is actually playing.
        playerView?.keepScreenOn = video && player.isPlaying
        // A non-null token means this entry needs new artwork. The old art and tint are cleared at
        // once and the controls are restyled with the default accent, so the previous item's look
        // never lingers.
        val art = artworkRequest.begin(entry)
        if (art != null) {
            artJob?.cancel()
            playerView?.defaultArtwork = null
            artworkColor = null
            artwork = null
            playerView?.let { stylePlaybackControls(it, null) }
            // The blank placeholder entry gets no artwork load.
            if (entry.uri.isNotBlank()) {
                artJob = lifecycleScope.launch {
                    val next = LibraryRepository.artwork(this@PlayerActivity, entry)
                    // The color is computed off the main thread from the loaded bitmap; a null
                    // bitmap gives a null color.
                    val color = withContext(Dispatchers.Default) { PlayerActivityThumbnailColor(next)(this) }
                    // The result is dropped if another item has begun an artwork load in the
                    // meantime.
                    if (artworkRequest.accepts(art)) {
                        artworkColor = color
                        artwork = next
                        playerView?.let { stylePlaybackControls(it, artworkColor) }
                    }
                }
            }
        }
        // PiP parameters are refreshed on every event so auto-enter follows the current play
        // state.
        updatePip()
    }

    private fun pipParams(autoEnter: Boolean): PictureInPictureParams {
        val size = controller?.videoSize
        // Example: a 1920×1080 video with square pixels gives 1.7778, so the Rational is
        // 17778/10000. An unknown size gives 16:9. The clamp keeps the ratio between 0.4185 and
        // 2.39.
        val aspect = pipAspect(
            size?.width ?: 0,
            size?.height ?: 0,
            size?.pixelWidthHeightRatio ?: 1f
        )
        val params = PictureInPictureParams.Builder()
            .setAspectRatio(
                Rational(
                    ((aspect * 10_000).roundToInt()).coerceIn(4185, 23_900),
                    10_000
                )
            )
        // A source-rect hint is set only when the player view is visible on screen with a
        // non-empty area.
        val visible = Rect()
        if (playerView?.getGlobalVisibleRect(visible) == true && visible.isEmpty.not()) {
            params.setSourceRectHint(visible)
        }
        // Auto-enter and seamless resize exist only from Android 12 (S).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            params.setAutoEnterEnabled(autoEnter).setSeamlessResizeEnabled(true)
        }
        return params.build()
    }

    internal fun updatePip() {
        if (supportsPip.not() || isFinishing || isDestroyed) return
        val player = controller
        // Auto-enter is armed only for video that is set to play and is ready or buffering. Any
        // failure while setting the parameters is ignored.
        val active = video && player != null && player.playWhenReady &&
            player.playbackState in listOf(Player.STATE_READY, Player.STATE_BUFFERING)
        runCatching { setPictureInPictureParams(pipParams(active)) }
    }

    internal fun enterPip() {
        if (video && supportsPip) {
            // A false result or an exception both show the toast asking the user to allow
            // picture-in-picture in Android settings.
            if (!runCatching { enterPictureInPictureMode(pipParams(false)) }.getOrDefault(false)) {
                Toast.makeText(
                    this,
                    "Androidの設定でピクチャーインピクチャーを許可してください。",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    @Suppress("DEPRECATION")
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // Below Android 12 there is no auto-enter, so leaving the app while a video plays enters
        // picture-in-picture here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S && video && controller?.isPlaying == true) enterPip()
    }

    override fun onPictureInPictureModeChanged(
        isInPictureInPictureMode: Boolean,
        newConfig: Configuration
    ) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        inPip = isInPictureInPictureMode
        landscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE
        updateWindowMode()
        // BubbleRuntime is left while in picture-in-picture and entered again on returning to full
        // window, if the activity is started. This mirrors onStart and onStop.
        if (isInPictureInPictureMode) BubbleRuntime.leave(this)
        else if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) BubbleRuntime.enter(this)
    }

    override fun onConfigurationChanged(
        newConfig: Configuration
    ) {
        super.onConfigurationChanged(newConfig)
        landscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE
        updateWindowMode()
    }

    private fun updateWindowMode(force: Boolean = false) {
        // While in picture-in-picture no bar mode is applied. Clearing the record forces
        // reapplying after leaving.
        if (inPip) { appliedFullscreen = null; return }
        val fullscreen = videoFullscreen
        // Unchanged modes are skipped unless forced.
        if (force.not() && appliedFullscreen == fullscreen) return
        appliedFullscreen = fullscreen
        WindowCompat.getInsetsController(window, window.decorView).apply {
            // A swipe reveals the hidden bars temporarily.
            systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            when {
                fullscreen -> hide(WindowInsetsCompat.Type.systemBars())
                else -> show(WindowInsetsCompat.Type.systemBars())
            }
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Bars revealed transiently, or changed while another window had focus, leave
        // appliedFullscreen unchanged. Regaining focus therefore forces the mode to be reapplied.
        if (hasFocus) updateWindowMode(true)
    }

    internal fun closePlayerScreen() {
        // Auto-enter is disabled first so finishing does not shrink the screen into
        // picture-in-picture.
        if (supportsPip) runCatching { setPictureInPictureParams(pipParams(false)) }
        finish()
    }

    override fun onStart() {
        super.onStart()
        if (isInPictureInPictureMode.not()) BubbleRuntime.enter(this)
    }

    override fun onResume() {
        super.onResume()
        BubbleRuntime.sync(this)
    }

    override fun onStop() {
        // Video pauses when the screen stops, except during a configuration change such as
        // rotation. Audio keeps playing. The flag is the "video" extra written by mediaItem.
        if (controller?.currentMediaItem?.mediaMetadata?.extras?.getBoolean("video") == true &&
            isChangingConfigurations.not()
        ) {
            controller?.pause()
        }
        super.onStop()
        BubbleRuntime.leave(this)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Falls back to the requested uri when nothing is loaded yet. Both values are read back in
        // onCreate.
        outState.putString("uri", controller?.currentMediaItem?.mediaId ?: requestedUri)
        outState.putLong("position", controller?.currentPosition ?: 0L)
        super.onSaveInstanceState(outState)
    }

    override fun onDestroy() {
        // Artwork tokens and jobs are stopped first so nothing writes state after teardown. The
        // view and listener are then detached, and releaseFuture releases the controller or
        // cancels a pending connection.
        artworkRequest.invalidate()
        loadJob?.cancel()
        artJob?.cancel()
        playerView?.player = null
        controller?.removeListener(listener)
        future?.let(MediaController::releaseFuture)
        controller = null
        super.onDestroy()
    }
}

/** Minimal library entry built from the item's metadata, enough to look up its artwork. */
fun artworkEntry(item: MediaItem): LibraryEntry {
    // Only the "video" extra decides the MIME type; other LibraryEntry fields keep their defaults.
    val m = item.mediaMetadata
    return LibraryEntry(
        uri = item.mediaId,
        title = m.title?.toString() ?: "",
        mime = if (m.extras?.getBoolean("video") == true) "video/mp4" else "audio/mpeg",
        album = m.albumTitle?.toString() ?: "",
        artist = m.artist?.toString() ?: "",
    )
}

/** Reconstruct a full [MediaItem] from a library entry, playable and tagged with its album metadata. */
fun mediaItem(entry: LibraryEntry): MediaItem = with(entry) {
    // Blank artist, album and album-artist values, and non-positive track or disc numbers, become
    // null so they stay unset. The extras carry the video flag, category and duration, which are
    // read back elsewhere in this file.
    MediaItem.Builder()
        .setMediaId(uri).setUri(uri).setMimeType(mime)
        .setMediaMetadata(
            MediaMetadata.Builder()
                .setTitle(title).setArtist(artist.ifBlank { null }).setAlbumTitle(album.ifBlank { null })
                .setArtworkUri(LibraryArtwork.file(entry)?.let { Uri.fromFile(it) })
                .setAlbumArtist(albumArtist.ifBlank { null })
                .setTrackNumber(track.takeIf { it > 0 }).setDiscNumber(disc.takeIf { it > 0 })
                .setExtras(Bundle().apply {
                    putBoolean("video", video); putString("category", category)
                    putLong("durationMs", durationMs)
                })
                .build(),
        )
        .build()
}

/** Width to height of the video as shown, 16:9 while the size is still unknown. */
internal fun pipAspect(width: Int, height: Int, pixelWidthHeightRatio: Float): Float =
    if (width <= 0 || height <= 0) 16f / 9f else width * pixelWidthHeightRatio / height
