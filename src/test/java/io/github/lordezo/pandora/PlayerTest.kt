/*
 * Tests playback end to end on Robolectric with native graphics: generated sine WAV files are
 * played by a real ExoPlayer built with BassRenderersFactory, through PlayerActivity and the
 * PlaybackService session, through the library mini-player link, and through a MediaBrowser client
 * such as a car would use. Level detectors, the car catalog and the car artwork provider are also
 * exercised directly on synthetic PCM and entry lists. Before each test, Store, LibraryExtras and
 * LibraryArtwork are initialised again and the sleep-timer runtime is cleared. Every player and
 * service a test creates is tracked and released afterwards. Waiting moves the main looper 10 ms
 * per poll until a condition holds, because the player threads only advance as the clock moves.
 */
package io.github.lordezo.pandora

import android.content.Context
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.media3.session.LibraryResult
import androidx.media3.session.MediaBrowser
import androidx.media3.session.SessionToken
import org.json.JSONArray
import org.json.JSONObject
import io.github.lordezo.pandora.host.bindPlayback
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Process
import androidx.compose.ui.semantics.SemanticsActions
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileNotFoundException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.util.concurrent.TimeUnit
import javax.sound.sampled.AudioFileFormat
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioInputStream
import javax.sound.sampled.AudioSystem
import kotlin.math.PI
import kotlin.math.sin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLooper

/** Hosts the library's playback link the way the library screen composes it. */
class LibraryPlaybackActivity : ComponentActivity() {
    /**
     * Assigned during the first composition, so it can be read only after setup() has composed the
     * content.
     */
    lateinit var playback: LibraryPlayback
    override fun onCreate(savedInstanceState: Bundle?) { super.onCreate(savedInstanceState); setContent { playback = rememberLibraryPlayback() } }
}

/** 16-bit mono PCM of a sine at [hz], 8 kHz. */
internal fun pcm(hz: Double, seconds: Double = 1.0): ByteBuffer {
    // Frames at 8 kHz, so one second gives 8000 samples and 16000 bytes of 16-bit mono.
    val frames = (8000 * seconds).toInt()
    val buffer = ByteBuffer.allocate(frames * 2).order(ByteOrder.LITTLE_ENDIAN)
    // An amplitude of 16000 keeps the sine at about half of the 16-bit range, so it never clips.
    repeat(frames) { buffer.putShort((sin(2 * PI * hz * it / 8000) * 16000).toInt().toShort()) }
    // Flipping sets the limit to the written length and the position to 0, so readers start at the
    // first sample.
    return buffer.flip()
}

/** That sine as a WAV file's bytes. */
internal fun wavBytes(hz: Double = 80.0, seconds: Double = 3.0): ByteArray = java.io.ByteArrayOutputStream().also { out ->
    val bytes = pcm(hz, seconds).array()
    // The format matches pcm(): 8 kHz, 16-bit, mono, signed, little-endian, and the length in
    // frames is bytes / 2 because each frame is 2 bytes.
    AudioSystem.write(AudioInputStream(ByteArrayInputStream(bytes), AudioFormat(8000f, 16, 1, true, false), bytes.size / 2L), AudioFileFormat.Type.WAVE, out)
}.toByteArray()

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PlayerTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    // Every player a test builds is collected here so stop() can release it.
    private val players = mutableListOf<ExoPlayer>()
    // Bound services are collected so stop() can destroy them after the test.
    private val services = mutableListOf<PlaybackService>()

    @Before fun start() {
        TestHost.begin()
        // Resets the shared state and reopens the stores on this test's context, so saved
        // positions, albums and artwork start fresh.
        Store.state.value = ScreenState(); Store.init(context); LibraryExtras.init(context); LibraryArtwork.init(context)
        // Clears the timer hook and status that PlaybackBetaTools sets, so a test that closed no
        // tools cannot leak a timer.
        PlaybackBetaRuntime.setTimer = null; PlaybackBetaRuntime.timer.value = SleepTimerStatus()
    }

    @After fun stop() {
        TestHost.end()
        players.forEach { it.release() }
        // A test may already have destroyed its service, so a failure on a second onDestroy is
        // ignored.
        services.forEach { runCatching { it.onDestroy() } }
    }

    // Writes the tone as a WAV file in the cache directory and returns it as a file URI string.
    private fun wav(name: String, hz: Double = 80.0, seconds: Double = 3.0): String =
        File(context.cacheDir, name).apply { writeBytes(wavBytes(hz, seconds)) }.let { Uri.fromFile(it).toString() }

    /** Waits for background work with the clock running, as the player's loopers need. */
    private fun waitFor(what: String, done: () -> Boolean) = ScreenNodes.waitFor(what) {
        // Each poll moves the clock 10 ms before checking, so timed work in the player's loopers
        // can run.
        ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS); done()
    }

    // Builds a real player with the app's renderers, loads the entries and returns it only once it
    // is ready.
    private fun player(vararg entries: LibraryEntry): ExoPlayer = ExoPlayer.Builder(context, BassRenderersFactory(context)).build().also { player ->
        players += player
        player.setMediaItems(entries.map(::mediaItem))
        player.prepare()
        waitFor("ready") { player.playbackState == Player.STATE_READY }
    }

    // The duration is given in milliseconds, so a 3.0 s song is recorded as 3000.
    private fun song(name: String, seconds: Double = 3.0) = LibraryEntry(wav("$name.wav", seconds = seconds), name, "audio/wav", (seconds * 1000).toLong())

    @Test fun bassAndSpectrumDetectorsTurnPcmIntoLevels() {
        // Feeds one second of tone at start time 0 and collects each point the detector emits.
        fun points(detector: PcmLevelDetector, hz: Double) = mutableListOf<BassPoint>().also { detector.read(pcm(hz), 0, it::add) }
        val bass = points(BassDetector(8000, 1, BassPcm.S16), 80.0)
        // One level per 1/20 s, stamped at the end of its window.
        assertEquals(20, bass.size)
        // With 8000 frames split into 20 windows of 400, the last window ends at 1 s, that is
        // 1,000,000 µs.
        assertEquals(1_000_000L, bass.last().timeUs)
        assertTrue(bass.last().level > 0.9f)
        // A 2 kHz tone carries no bass, so its level stays below 0.3.
        assertTrue(points(BassDetector(8000, 1, BassPcm.S16), 2000.0).last().level < 0.3f)
        val bars = points(SpectrumDetector(8000, 1, BassPcm.S16), 1000.0).last().spectrum
        assertEquals(32, bars.size)
        // Pins the bar where a 1 kHz tone peaks, so any change to how bars are laid out shows up
        // here.
        assertEquals(23, bars.indexOf(bars.max()))
        // Samples of every width read to the same scale.
        fun sample(pcm: BassPcm, vararg bytes: Int) = pcm.read(ByteBuffer.wrap(ByteArray(bytes.size) { bytes[it].toByte() }).order(if (pcm.bigEndian) ByteOrder.BIG_ENDIAN else ByteOrder.LITTLE_ENDIAN))
        // Little-endian bytes 00 00 C0 form 0xC00000, which read as signed 24-bit is -0x400000,
        // and -0x400000 / 0x800000 = -0.5.
        assertEquals(-0.5, sample(BassPcm.S24, 0, 0, 0xC0), 1e-9)
        // The same value in big-endian byte order must give the same -0.5.
        assertEquals(-0.5, sample(BassPcm.S24_BE, 0xC0, 0, 0), 1e-9)
        // Unsigned 8-bit is centred on 128, so 192 gives (192 - 128) / 128 = 0.5.
        assertEquals(0.5, sample(BassPcm.U8, 192), 1e-9)
        val timeline = BassTimeline()
        listOf(10L, 20L, 30L).forEach { timeline.add(BassPoint(it, it / 100f)) }
        // Before the first point, at time 10, the test expects level 0.
        assertEquals(0f, timeline.pointAt(5).level)
        // At time 25 the test expects the level of the point at 20, which is 20 / 100 = 0.2.
        assertEquals(0.2f, timeline.pointAt(25).level)
    }

    @Test fun theTrackFollowsTheBassOrTheSpectrumOfWhatPlays() {
        val seen = mutableListOf<Float>()
        val bands = mutableListOf<Int>()
        // Unconfined collectors run as each value is emitted, so the lists fill without a
        // dispatcher being pumped.
        val scope = CoroutineScope(Dispatchers.Unconfined)
        scope.launch { BassRuntime.level.collect { seen += it } }
        scope.launch { BassRuntime.spectrum.collect { bands += it.size } }
        BassRuntime.enabled = true
        val player = player(song("bass"))
        player.play()
        waitFor("end") { player.playbackState == Player.STATE_ENDED }
        assertTrue(seen.max() > 0.9f)
        // With bars off the spectrum flow emits only empty lists, so every recorded size is 0.
        assertTrue(bands.all { it == 0 })
        // The bars effect swaps in the spectrum detector.
        BassRuntime.bars = true
        player.seekTo(0); player.play()
        // The wait also needs a 32-bar spectrum, because the bars can arrive after the player has
        // already ended.
        waitFor("end") { player.playbackState == Player.STATE_ENDED && 32 in bands }
        BassRuntime.enabled = false
        seen.clear()
        player.seekTo(0); player.play()
        waitFor("end") { player.playbackState == Player.STATE_ENDED }
        // Once disabled, every level the detector emits during a full play-through is 0.
        assertTrue(seen.all { it == 0f })
        scope.cancel()
        // Bars is a global flag, so it is turned off again for later tests.
        BassRuntime.bars = false
    }

    @Test fun musicControlsDriveThePlayer() {
        val player = player(song("a"), song("b"), song("c"))
        val music = MusicPlayback(player)
        music.toggle()
        assertTrue(player.playWhenReady)
        music.next()
        assertEquals(1, player.currentMediaItemIndex)
        music.previous()
        assertEquals(0, player.currentMediaItemIndex)
        music.shuffle()
        assertTrue(player.shuffleModeEnabled)
        // Repeat cycles off, all, one, off: two taps from off reach one, and a third goes back to
        // off.
        music.repeat(); music.repeat()
        assertEquals(Player.REPEAT_MODE_ONE, player.repeatMode)
        music.repeat()
        assertEquals(Player.REPEAT_MODE_OFF, player.repeatMode)
        // Half of a 3000 ms song is 1500 ms.
        music.seek(player.currentMediaItem!!.mediaId, 0.5f)
        assertEquals(1500L, player.currentPosition)
        // A seek meant for another item is dropped.
        music.seek("other", 0.9f)
        assertEquals(1500L, player.currentPosition)
        music.toggle()
        assertFalse(player.playWhenReady)
        music.refresh(true)
        // After refresh(true) the state's queue lists the player's items by title, in order.
        assertEquals(listOf("a", "b", "c"), music.state.queue.map { it.title })
    }


    @Test fun thePositionIsBookmarkedWhilePlaying() {
        val long = song("long", 12.0)
        val player = player(long)
        // The tools save the position to LibraryExtras while playback runs.
        val tools = PlaybackBetaTools(player)
        player.seekTo(6_000); player.play()
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        player.pause()
        val saved = LibraryExtras.position(long.uri, 12_000)
        // Playback started at 6000 ms and the clock moved 1 s, so the saved value must fall
        // between the start and a bound that leaves slack.
        assertTrue("$saved", saved in 6_000..9_000)
        // Closing detaches the tools, so they stop affecting the player after the test.
        tools.close()
    }


    @Test fun sleepTimerQueueAndPlayNext() {
        val a = song("a"); val b = song("b"); val c = song("c")
        val player = player(a, b)
        val tools = PlaybackBetaTools(player)
        player.play()
        // The hook exists only while PlaybackBetaTools is open; 15 sets a 15-minute timer.
        PlaybackBetaRuntime.setTimer!!(15)
        assertEquals("残り 15:00", PlaybackBetaRuntime.timer.value.label)
        // At 14 minutes the deadline has not come, so playback continues.
        ShadowLooper.idleMainLooper(14, TimeUnit.MINUTES)
        assertTrue(player.playWhenReady)
        // The deadline is checked once a second.
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS)
        assertFalse(player.playWhenReady)
        assertFalse(PlaybackBetaRuntime.timer.value.active)
        // Where playback got to meanwhile is the host's: the end-of-item timer starts on the first.
        player.seekToDefaultPosition(0)
        // -1 chooses the end-of-item timer, which sets pauseAtEndOfMediaItems on the player.
        PlaybackBetaRuntime.setTimer!!(-1)
        assertTrue(player.pauseAtEndOfMediaItems)
        assertEquals("この曲・動画の終了まで", PlaybackBetaRuntime.timer.value.label)
        // Moving to another item ends an end-of-item timer.
        player.seekToNextMediaItem()
        ShadowLooper.idleMainLooper()
        assertFalse(player.pauseAtEndOfMediaItems)
        player.seekToDefaultPosition(0)
        // With item a current, c is inserted right after it, giving the order a, c, b.
        enqueueNext(player, c)
        assertEquals(listOf(a.uri, c.uri, b.uri), (0 until player.mediaItemCount).map { player.getMediaItemAt(it).mediaId })
        // Moving c by 1 takes it from index 1 to index 2; the second call, already at the end,
        // returns false and changes nothing.
        assertTrue(movePlaybackItem(player, c.uri, 1))
        assertFalse(movePlaybackItem(player, c.uri, 1))
        assertEquals(c.uri, player.getMediaItemAt(2).mediaId)
        val video = LibraryEntry("file:///v.mp4", "v", "video/mp4", 1000)
        // A video cannot join an audio queue, and the call throws with a message that can be shown
        // to the user.
        assertEquals("再生中と同じ種類の項目を選んでください。", assertThrows(IllegalStateException::class.java) { enqueueNext(player, video) }.message)
        player.clearMediaItems()
        // With the queue empty there is nothing to queue after, so the call throws.
        assertEquals("先に動画・音楽を再生してください。", assertThrows(IllegalStateException::class.java) { enqueueNext(player, a) }.message)
        tools.close()
        // Closing the tools removes the timer hook.
        assertEquals(null, PlaybackBetaRuntime.setTimer)
    }

    /** The library's imports, newest first as the library sorts them. */
    private fun library(vararg entries: LibraryEntry) {
        val items = JSONArray()
        // "added" drops by one per entry, so the first argument is the newest and the NEWEST order
        // matches the argument order.
        entries.forEachIndexed { index, it -> items.put(JSONObject().put("uri", it.uri).put("title", it.title).put("mime", it.mime).put("duration", it.durationMs).put("added", 100L - index)) }
        context.getSharedPreferences("library", Context.MODE_PRIVATE).edit().putString("items", items.toString()).commit()
    }

    // Binds the playback service through the host helper and records it for teardown.
    private fun service(): PlaybackService = bindPlayback().also { services += it }

    private fun open(entry: LibraryEntry, extras: Intent.() -> Unit = {}): PlayerActivity {
        // An empty collection with NEWEST sort makes the player build its queue from the whole
        // library in that order.
        val intent = Intent(context, PlayerActivity::class.java).putExtra("uri", entry.uri).putExtra("collection", "").putExtra("librarySort", "NEWEST").apply(extras)
        // Created but not yet started, the player loads the queue without playing, so the test
        // sees each step before the host's instant audio output reaches the end.
        val built = Robolectric.buildActivity(PlayerActivity::class.java, intent).create()
        // Waits until the controller has the requested item current and ready before the activity
        // is started.
        waitFor("queue") { built.get().controller?.currentMediaItem?.mediaId == entry.uri && built.get().controller?.playbackState == Player.STATE_READY }
        return built.start().resume().visible().get()
    }

    private fun queue(player: Player) = (0 until player.mediaItemCount).map { player.getMediaItemAt(it).mediaMetadata.title.toString() }


    @Test fun aLibraryItemOpensAndTheMusicControlsWork() {
        val a = song("a"); val b = song("b"); val c = song("c")
        // The fourth file is a WAV labelled video/mp4, so it is left out of the music queue of a,
        // b and c.
        library(a, b, c, LibraryEntry(wav("v.wav"), "v", "video/mp4", 3000))
        service()
        // Playback of b is asked to start 1000 ms in.
        val activity = open(b) { putExtra("startPosition", 1_000L) }
        val player = activity.controller!!
        // The siblings of the same kind, in the library's order, starting at the given position.
        assertEquals(listOf("a", "b", "c"), queue(player))
        assertTrue(player.currentPosition >= 1_000L)
        assertTrue(ScreenNodes.texts(activity).containsAll(listOf("b", "再生", "次の曲", "前の曲")))
        ScreenNodes.click(activity, "次の曲")
        waitFor("next") { player.currentMediaItem?.mediaId == c.uri }
        ScreenNodes.click(activity, "前の曲")
        waitFor("previous") { player.currentMediaItem?.mediaId == b.uri }
        ScreenNodes.click(activity, "シャッフル")
        waitFor("shuffle") { player.shuffleModeEnabled }
        ScreenNodes.click(activity, "リピート")
        waitFor("repeat") { player.repeatMode == Player.REPEAT_MODE_ALL }
        // While the music plays, the seek bar's wave asks for frame after frame, and while the menu
        // is open its popup checks its place at every frame. Robolectric's running choreographer
        // draws each next frame at once: an idle would never end, or move the clock so far ahead of
        // the player's thread that the player counts as stuck. Here frames wait for the clock.
        ShadowChoreographer.setPaused(true)
        try {
            ScreenNodes.click(activity, "再生")
            waitFor("play") { player.playWhenReady }
            ScreenNodes.click(activity, "一時停止")
            waitFor("pause") { !player.playWhenReady }
            // Setting the seek bar to 0.5 of a 3000 ms song must place the player at 1500 ms.
            ScreenNodes.nodes(activity).first { ScreenNodes.label(it) == "音楽の再生位置" }.config[SemanticsActions.SetProgress].action!!.invoke(0.5f)
            waitFor("seek") { player.currentPosition == 1_500L }
            // Another controller, such as the car's, may queue a track that the queue holds already.
            player.addMediaItem(player.getMediaItemAt(1))
            ScreenNodes.click(activity, "…")
            waitFor("menu") { "再生キュー" in ScreenNodes.texts(activity) }
            ScreenNodes.click(activity, "再生キュー")
            // Three texts of "b": the title of what plays and the two queue rows.
            waitFor("the queue with b twice") { ScreenNodes.texts(activity).count { it == "b" } == 3 }
            ScreenNodes.click(activity, "閉じる")
            ScreenNodes.click(activity, "…")
            waitFor("menu") { "停止" in ScreenNodes.texts(activity) }
            ScreenNodes.click(activity, "停止")
            // Stop both finishes the activity and empties the player's queue.
            waitFor("stop") { activity.isFinishing && player.mediaItemCount == 0 && "スリープタイマー" !in ScreenNodes.texts(activity) }
        } finally {
            // Unpauses the choreographer even if a step failed, so later tests get frames again.
            ShadowChoreographer.setPaused(false)
        }
    }

    @Test fun videoHasThePlayerViewFullscreenInLandscapeAndPip() {
        // Picture-in-picture is declared as supported, so the PiP button attempts to enter it.
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true)
        val video = LibraryEntry(wav("v.wav"), "動画", "video/mp4", 3000)
        library(video)
        service()
        val activity = open(video)
        waitFor("video screen") { activity.playerView != null && ScreenNodes.texts(activity).containsAll(listOf("Close", "PiP", "Stop", "動画")) }
        ScreenNodes.click(activity, "PiP")
        // Either the activity entered PiP or, when the system refuses it, a toast asks the user to
        // allow it in settings.
        assertTrue(activity.isInPictureInPictureMode || ShadowToast.getTextOfLatestToast() == "Androidの設定でピクチャーインピクチャーを許可してください。")
        assertFalse(activity.videoFullscreen)
        // Switching to landscape and passing the new configuration turns the video to fullscreen.
        RuntimeEnvironment.setQualifiers("+land")
        activity.onConfigurationChanged(activity.resources.configuration)
        assertTrue(activity.videoFullscreen)
    }

    @Test fun theLibraryMiniPlayerDrivesTheSameSession() {
        val a = song("a"); val b = song("b")
        library(a, b)
        service()
        // The activity is closed at once, leaving the session playing a for the library link to
        // join.
        open(a).finish()
        val library = Robolectric.buildActivity(LibraryPlaybackActivity::class.java).setup().get().playback
        waitFor("link") { library.controller != null && library.uri == a.uri && library.duration == 3_000L }
        library.seek(a.uri, 0.5f)
        waitFor("seek") { library.position == 1_500L }
        library.next(a.uri)
        waitFor("next") { library.uri == b.uri }
        library.previous(b.uri)
        waitFor("previous") { library.uri == a.uri }
        // Toggle with a uri that is not current is ignored, so the player stays paused.
        library.toggle("other")
        assertFalse(library.controller!!.playWhenReady)
        library.toggle(a.uri)
        waitFor("play") { library.controller!!.playWhenReady }
        // Handing off to the full player drops the library's controller.
        library.handOffToPlayer()
        assertEquals(null, library.controller)
    }

    @Test fun theSessionNotificationCarriesTheCurrentItemsArtwork() {
        val a = song("a"); val b = song("b")
        val cover = File(context.filesDir, "artwork").apply { mkdirs() }.resolve("cover-2.jpg")
        cover.outputStream().use { Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // Artwork is registered only for b, under its track key.
        LibraryArtwork.set(trackArtworkKey(b.uri), cover)
        library(a, b)
        val service = service()
        val player = open(b).controller!!
        player.play()
        // The artwork bytes are attached to the current item's metadata asynchronously, so the
        // test polls for them.
        waitFor("artwork") { player.mediaMetadata.artworkData != null }
        assertTrue(player.mediaMetadata.artworkUri.toString().startsWith("content://${context.packageName}.car-artwork/cover/"))
        // The first queue item, a, carries no artwork bytes in its own metadata.
        assertEquals(null, player.getMediaItemAt(0).mediaMetadata.artworkData)
        waitFor("notification") { context.getSystemService(NotificationManager::class.java)!!.activeNotifications.isNotEmpty() }
        // The runtime state reports b as the item being played.
        assertEquals(b.uri, PlaybackRuntime.state.value.uri)
        service.onDestroy()
    }

    @Test fun androidAutoBrowsesSearchesPlaysAndResumes() {
        // 82 songs, above the 80 that fit one page, so the songs node splits into two pages.
        val songs = (1..82).map { LibraryEntry(content(it), "曲 $it", "audio/mpeg", 60_000) }
        library(*songs.toTypedArray())
        // An album built from the first two songs, so the albums node has one child.
        LibraryExtras.saveAlbum(null, "旅", songs.take(2).map { it.uri })
        service()
        val browser = MediaBrowser.Builder(context, SessionToken(context, ComponentName(context, PlaybackService::class.java))).buildAsync()
            .also { waitFor("browser") { it.isDone } }.get()
        // Fetches up to 100 children of a node on page 0 and waits for the async result.
        fun children(id: String): List<MediaItem> = browser.getChildren(id, 0, 100, null).also { waitFor(id) { it.isDone } }.get().value!!
        assertEquals("Youtube Pandora!", browser.getLibraryRoot(null).also { waitFor("root") { it.isDone } }.get().value!!.mediaMetadata.title)
        assertEquals(listOf("アルバム", "曲", "お気に入り", "プレイリスト"), children(CAR_ROOT).map { it.mediaMetadata.title.toString() })
        assertEquals("旅", children(CAR_ALBUMS).first().mediaMetadata.title)
        val pages = children(CAR_SONGS)
        assertEquals(2, pages.size)
        val track = children(pages[1].mediaId).first()
        browser.search("曲 82", null).also { waitFor("search") { it.isDone } }
        assertEquals(listOf(content(82)), browser.getSearchResult("曲 82", 0, 10, null).also { waitFor("results") { it.isDone } }.get().value!!.map { it.mediaId })
        browser.setMediaItem(track)
        // Choosing one track queues all 82 songs, with the chosen track current.
        waitFor("queue") { browser.mediaItemCount == 82 }
        assertEquals(track.mediaMetadata.title, browser.currentMediaItem!!.mediaMetadata.title)
        // An unknown node id is answered with a bad-value error rather than an empty list.
        assertEquals(LibraryResult.RESULT_ERROR_BAD_VALUE, browser.getChildren("car:nothing", 0, 10, null).also { waitFor("bad") { it.isDone } }.get().resultCode)
        // Play on an empty player resumes the last song heard, with its queue.
        val last = browser.currentMediaItem!!.mediaId
        // The current song is saved as the last one heard, and the wait makes sure it is stored
        // before the queue is cleared.
        waitFor("last") { context.getSharedPreferences("car_playback", Context.MODE_PRIVATE).getString("last_uri", null) == last }
        browser.clearMediaItems()
        waitFor("cleared") { browser.mediaItemCount == 0 }
        // Play on an empty player rebuilds the full 82-song queue and resumes at the last song.
        browser.play()
        waitFor("resumed") { browser.mediaItemCount == 82 && browser.currentMediaItem?.mediaId == last }
        browser.release()
    }

    private fun content(n: Int) = "content://media/external/downloads/$n"

    @Test fun carBrowseTreePagesSearchesAndQueues() {
        val songs = (1..85).map { LibraryEntry(content(it), "曲 $it", "audio/mpeg", 60_000, artist = if (it == 7) "Blue Band" else "") }
        // The video entry is left out of the songs, and the playlist's "gone" entry matches no
        // song.
        val catalog = CarMusicCatalog(songs + LibraryEntry(content(99), "動画", "video/mp4"), LibraryCollections(favorites = setOf(content(3)), playlists = listOf(UserPlaylist("p", "好き", listOf(content(2), "gone")))))
        assertEquals(listOf(CAR_ALBUMS, CAR_SONGS, CAR_FAVORITES, CAR_PLAYLISTS), catalog.children(CAR_ROOT, 0, 10)!!.map { it.id })
        // Over 80 songs split into pages.
        val pages = catalog.children(CAR_SONGS, 0, 100)!!
        // 85 songs give one page of 80 and one of 5, titled by their ranges.
        assertEquals(listOf("1–80", "81–85"), pages.map { it.title })
        assertEquals(5, catalog.children(pages[1].id, 0, 100)!!.size)
        assertEquals(listOf(content(3)), catalog.children(CAR_FAVORITES, 0, 10)!!.map { it.entry!!.uri })
        val playlist = catalog.children(CAR_PLAYLISTS, 0, 10)!!.single()
        // Of the playlist's two entries only content(2) is in the catalog, so it counts as one
        // song.
        assertEquals("1曲", playlist.subtitle)
        // The search is trimmed and case-insensitive, so " blue " finds only song 7 by its artist
        // "Blue Band".
        assertEquals(listOf(content(7)), catalog.search(" blue ").map { it.entry!!.uri })
        val track = catalog.children(pages[1].id, 0, 100)!!.first()
        val queue = catalog.queue(track.id)!!
        // The queue for a track holds all 85 songs, without the video, with the index pointing at
        // that track.
        assertEquals(85, queue.entries.size)
        assertEquals(track.entry, queue.entries[queue.index])
        assertEquals(null, catalog.children("car:nothing", 0, 10))
        // With a two-item list and arguments 1 and 2, the test expects an empty page.
        assertEquals(emptyList<Int>(), carPage(listOf(1, 2), 1, 2))
        // For arguments 90,000 and 60,000 the test expects 60,000.
        assertEquals(60_000L, carStartPosition(90_000, 60_000))
    }

    @Test fun carArtworkIsAScaledJpegAndBadRequestsAreRefused() {
        val cover = File(context.filesDir, "artwork").apply { mkdirs() }.resolve("cover-1.jpg")
        cover.outputStream().use { Bitmap.createBitmap(600, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        val entry = LibraryEntry(content(1), "曲", "audio/mpeg")
        LibraryArtwork.set(trackArtworkKey(entry.uri), cover)
        // Registers the provider under the same authority that carArtworkUri builds URIs for.
        Robolectric.setupContentProvider(CarArtworkProvider::class.java, "${context.packageName}.car-artwork")
        val uri = carArtworkUri(context, entry, null, context.packageName)
        val image = context.contentResolver.openInputStream(uri)!!.use { BitmapFactory.decodeStream(it) }
        // A 600x300 cover is scaled so its long side is 256, keeping 2:1, which gives 256x128.
        assertEquals(listOf(256, 128), listOf(image.width, image.height))
        // A key built from an arbitrary file source is refused with FileNotFoundException, and so
        // is opening a cover for writing.
        val bad = Uri.parse("content://${context.packageName}.car-artwork/cover/${carKey("{\"source\":\"file:///etc/passwd\"}")}")
        assertThrows(FileNotFoundException::class.java) { context.contentResolver.openInputStream(bad) }
        assertThrows(FileNotFoundException::class.java) { context.contentResolver.openOutputStream(uri) }
    }

    @Test fun onlyKnownCarClientsAreAdmitted() {
        // Android Auto is not installed here, so its certificate can't match and it is refused.
        val hashes = carInstalledCertificateHashes(context, CAR_AUTO_PACKAGE)
        assertFalse(carClientAllowed(false, false, true, CAR_AUTO_PACKAGE, hashes))
        assertFalse(carClientAllowed(false, false, true, CAR_AUTO_PACKAGE, setOf("00")))
        // The release hash in upper case is still accepted, so the hash comparison ignores case.
        assertTrue(carClientAllowed(false, false, true, CAR_AUTO_PACKAGE, setOf(carReleaseCertificates.getValue(CAR_AUTO_PACKAGE).uppercase())))
        // With the third flag false, the same matching hash is refused.
        assertFalse(carClientAllowed(false, false, false, CAR_AUTO_PACKAGE, setOf(carReleaseCertificates.getValue(CAR_AUTO_PACKAGE))))
        // With the first flag true, even an unknown package with no hashes is admitted.
        assertTrue(carClientAllowed(Process.myUid() == Process.myUid(), false, false, "x", emptySet()))
    }
}
