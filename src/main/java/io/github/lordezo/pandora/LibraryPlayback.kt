package io.github.lordezo.pandora

import android.content.ComponentName
import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.ListenableFuture

/**
 * The library screen's link to PlaybackService: a MediaController and the state of what it plays.
 * The actions apply only while the given uri is the current item.
 */
@Stable
class LibraryPlayback internal constructor(private val context: Context) {
    private var future: ListenableFuture<MediaController>? = null
    var controller by mutableStateOf<MediaController?>(null)
        private set
    var error by mutableStateOf("")
        private set
    internal var music by mutableStateOf(MusicPlayback(null))

    val panel: LibraryPlayerState
        get() = music.state.let {
            LibraryPlayerState(
                it.uri, controller?.mediaMetadata?.title?.toString().orEmpty(), it.artist, it.playing,
                it.position, it.duration, it.seekable, it.canPlay, it.canPrevious, it.canNext, it.advancing,
            )
        }
    val uri get() = music.state.uri
    val playing get() = music.state.playing
    val position get() = music.state.position
    val duration get() = music.state.duration
    val seekable get() = music.state.seekable

    internal fun connect() {
        if (future != null) return
        val pending = MediaController.Builder(context, SessionToken(context, ComponentName(context, PlaybackService::class.java))).buildAsync()
        future = pending
        pending.addListener({
            if (future !== pending) return@addListener
            runCatching { controller = pending.get(); error = "" }.onFailure {
                error = "再生サービスに接続できませんでした。"
                AppLog.error("ライブラリー再生", it)
            }
        }, ContextCompat.getMainExecutor(context))
    }

    internal fun release() {
        future?.let(MediaController::releaseFuture)
        future = null
        controller = null
    }

    /** PlayerActivity takes the session over; the library connects again when it is shown. */
    fun handOffToPlayer() = release()

    fun toggle(uri: String) {
        if (uri == this.uri) music.toggle()
    }

    fun previous(uri: String) {
        if (uri == this.uri) music.previous()
    }

    fun next(uri: String) {
        if (uri == this.uri) music.next()
    }

    fun seek(uri: String, fraction: Float) = music.seek(uri, fraction)
}

@Composable
fun rememberLibraryPlayback(): LibraryPlayback {
    val context = LocalContext.current.applicationContext
    val playback = remember { LibraryPlayback(context) }
    val owner = LocalLifecycleOwner.current
    DisposableEffect(owner, playback) {
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_START) playback.connect() }
        owner.lifecycle.addObserver(observer)
        onDispose {
            owner.lifecycle.removeObserver(observer)
            playback.release()
        }
    }
    playback.music = rememberMusicPlayback(playback.controller)
    return playback
}
