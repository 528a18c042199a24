package io.github.lordezo.pandora

import android.app.Application
import android.content.ComponentName
import android.content.ContentValues
import android.content.Intent
import androidx.media3.session.MediaLibraryService
import org.robolectric.Shadows.shadowOf
import android.content.Context
import android.net.Uri
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import io.github.lordezo.pandora.host.DocumentsStandIn
import io.github.lordezo.pandora.host.MediaConsentStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer

@RunWith(RobolectricTestRunner::class)
class LibraryScreenTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private var screen: ActivityController<LibraryActivity>? = null
    private val activity get() = screen!!.get()
    private lateinit var media: MediaConsentStandIn
    private lateinit var documents: DocumentsStandIn
    private val services = mutableListOf<PlaybackService>()

    @Before fun start() {
        TestHost.begin()
        // Menus are popups that ask for a frame on every frame: frames come only as the clock moves.
        ShadowChoreographer.setPaused(true)
        media = MediaConsentStandIn.register()
        documents = DocumentsStandIn.register()
        Store.state.value = ScreenState(); Store.init(context)
        LibraryExtras.state.value = LibraryCollections(); LibraryExtras.init(context)
        LibraryArtwork.state.value = emptyMap(); LibraryArtwork.init(context)
        LibraryBatchDeletion.state.value = null
        // The system binds the screen's MediaController to PlaybackService.
        val service = Robolectric.buildService(PlaybackService::class.java).create().get().also { services += it }
        shadowOf(context as Application).setComponentNameAndServiceForBindService(
            ComponentName(context, PlaybackService::class.java), service.onBind(Intent(MediaLibraryService.SERVICE_INTERFACE)))
    }

    @After fun stop() {
        screen?.pause()?.stop()?.destroy()
        TestHost.end()
        ShadowChoreographer.setPaused(false)
        services.forEach { runCatching { it.onDestroy() } }
    }

    /** A finished download in the media store, as DownloadService leaves it. */
    private fun saved(name: String, format: String = "MP3", durationMs: Long = 0): Uri {
        val resolver = context.contentResolver
        val uri = resolver.insert(MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), ContentValues().apply {
            put(MediaStore.Downloads.DISPLAY_NAME, name)
            put(MediaStore.Downloads.MIME_TYPE, if (format == "MP4") "video/mp4" else "audio/mpeg")
            put(MediaStore.Downloads.RELATIVE_PATH, saveRelativePath(format))
            put(MediaStore.Downloads.IS_PENDING, 1)
            put(MediaStore.Downloads.DURATION, durationMs)
        })!!
        resolver.openOutputStream(uri)!!.use { it.write(ByteArray(64)) }
        resolver.update(uri, ContentValues().apply { put(MediaStore.Downloads.IS_PENDING, 0) }, null, null)
        return uri
    }

    private fun open() {
        screen = Robolectric.buildActivity(LibraryActivity::class.java).setup()
        waitShows("操作を")
    }

    /** Closes the screen and starts it again, as after leaving and coming back. */
    private fun reopen() {
        screen?.pause()?.stop()?.destroy()
        TestHost.end()
        open()
    }

    private fun texts() = ScreenNodes.texts(activity)
    private fun shows(text: String) = texts().any { it.contains(text) }
    private fun click(text: String) = ScreenNodes.click(activity, text)
    private fun waitShows(text: String) = try { ScreenNodes.waitFor("\"$text\" shows", 10) { shows(text) } } catch (e: IllegalStateException) { throw AssertionError("no \"$text\" in ${texts()}") }
    /** Clicks the node whose whole text is [text] (or its clickable parent). */
    private fun tap(text: String) {
        var node: SemanticsNode? = ScreenNodes.nodes(activity).firstOrNull { ScreenNodes.label(it) == text } ?: throw AssertionError("no \"$text\" in ${texts()}")
        while (node != null && node.config.getOrNull(SemanticsActions.OnClick) == null) node = node.parent
        node!!.config[SemanticsActions.OnClick].action!!.invoke()
        texts()
    }
    /** Types into the only text field on screen. */
    private fun type(value: String) {
        ScreenNodes.nodes(activity).first { it.config.getOrNull(SemanticsActions.SetText) != null }
            .config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        texts()
    }
    private fun controls() { if (shows("操作を表示")) click("操作を表示") }

    /** Drags a finger down the A–Z rail to [fraction] of its height. */
    private fun dragRail(fraction: Float) {
        val rail = ScreenNodes.nodes(activity).first { it.config.getOrNull(SemanticsProperties.TestTag) == "library-index-rail" }
        val bounds = rail.boundsInWindow
        val view = activity.window.decorView as View
        val x = bounds.center.x
        val time = SystemClock.uptimeMillis()
        fun send(action: Int, y: Float) = view.dispatchTouchEvent(MotionEvent.obtain(time, SystemClock.uptimeMillis(), action, x, y, 0))
        val target = bounds.top + bounds.height * fraction
        send(MotionEvent.ACTION_DOWN, bounds.center.y)
        listOf(bounds.center.y + (target - bounds.center.y) / 2, target).forEach { send(MotionEvent.ACTION_MOVE, it); texts() }
        send(MotionEvent.ACTION_UP, target)
        texts()
    }

    @Test fun savedFilesShowInTheirSectionsAndSortSearchRailAndLayoutChangeTheScreen() {
        saved("Talk.mp4", "MP4", 61_000)
        saved("Song.mp3", "MP3", 125_000)
        ('A'..'Z').forEach { saved("$it clip.mp4", "MP4", 5_000) }
        open()
        waitShows("clip")
        click("音楽")
        waitShows("Song")
        assertTrue(shows("音楽 · 2:05"))
        assertFalse(shows("clip"))
        click("動画")
        controls()
        click("検索 🔎")
        type("talk")
        waitShows("動画 · 1:01")
        assertFalse(shows("clip"))
        click("検索を閉じる")
        tap("表示: すべて")
        tap("タイトル順")
        tap("完了")
        val titles = texts().filter { it == "Talk" || it.endsWith(" clip") }
        assertEquals(listOf("T clip", "Talk"), titles.takeLast(2))
        click("操作を隠す")
        dragRail(0.02f)
        ScreenNodes.waitFor("the rail jumps") { !shows("Talk") }
        assertTrue(shows(" clip"))
        controls()
        tap("表示")
        tap("2列グリッド")
        assertEquals("grid_two", Store.state.value.preferences.libraryLayout)
        reopen()
        controls()
        tap("表示")
        waitShows("2列グリッド ✓")
    }

    private fun slide(description: String, value: Float) {
        ScreenNodes.nodes(activity).first { ScreenNodes.label(it) == description && it.config.getOrNull(SemanticsActions.SetProgress) != null }
            .config[SemanticsActions.SetProgress].action!!.invoke(value)
        texts()
    }

    @Test fun appearanceChangesTheScreenAndPersists() {
        saved("Talk.mp4", "MP4", 61_000)
        open()
        waitShows("Talk")
        controls()
        tap("外観")
        waitShows("パネルの透過")
        slide("ライブラリーパネルの透過", 0.8f)
        slide("ライブラリーパネルのぼかし", 12f)
        slide("再生パネルの大きさ", 0.8f)
        tap(PlaybackEffect.BARS.label)
        waitShows("パネルの透過 80%")
        assertTrue(shows("パネルのぼかし 12") && shows("大きさ 80%"))
        Store.state.value = ScreenState()
        Store.init(context)
        val p = Store.state.value.preferences
        assertEquals(listOf(0.8f, 12, PlaybackEffect.BARS.id), listOf(p.libraryGlass, p.libraryBlur, p.libraryPlayerEffect))
        assertEquals(0.8f, p.libraryPlayerScale, 0.001f)
    }
}
