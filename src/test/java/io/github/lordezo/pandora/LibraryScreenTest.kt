/*
 * Drives LibraryActivity's Compose screen under Robolectric through its semantics nodes. It covers
 * sections, sorting, search, the A–Z rail, layouts, appearance, imports, collections, the playing
 * mark, deletion with consent, and covers. start resets the shared stores (Store, LibraryExtras,
 * LibraryArtwork and the batch) and reloads each from storage, pauses the choreographer and binds
 * a PlaybackService; stop tears the activity, the host and those services down. Helpers find nodes
 * by their label, climb to the nearest clickable ancestor and invoke semantics actions directly,
 * reading the texts after each action. System pickers and delete consents are answered through the
 * shadow activity and the activity result registry.
 */
package io.github.lordezo.pandora

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.media3.common.Player
import io.github.lordezo.pandora.host.DocumentsStandIn
import io.github.lordezo.pandora.host.MediaConsentStandIn
import io.github.lordezo.pandora.host.bindPlayback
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer

@RunWith(RobolectricTestRunner::class)
class LibraryScreenTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * Null until open builds the activity, so activity throws if a test uses it before opening.
     */
    private var screen: ActivityController<LibraryActivity>? = null
    private val activity get() = screen!!.get()
    private lateinit var media: MediaConsentStandIn
    private lateinit var documents: DocumentsStandIn
    /**
     * Kept so that stop can destroy each bound service.
     */
    private val services = mutableListOf<PlaybackService>()

    @Before fun start() {
        TestHost.begin()
        // Menus are popups that ask for a frame on every frame: frames come only as the clock moves.
        ShadowChoreographer.setPaused(true)
        media = MediaConsentStandIn.register()
        documents = DocumentsStandIn.register()
        // Each store is emptied before init, so the screen sees only what init reads from storage.
        Store.state.value = ScreenState(); Store.init(context)
        LibraryExtras.state.value = LibraryCollections(); LibraryExtras.init(context)
        LibraryArtwork.state.value = emptyMap(); LibraryArtwork.init(context)
        LibraryBatchDeletion.state.value = null
        // The system binds the screen's MediaController to PlaybackService.
        services += bindPlayback()
    }

    @After fun stop() {
        // The activity is taken down before the host ends and before the choreographer resumes.
        screen?.pause()?.stop()?.destroy()
        TestHost.end()
        ShadowChoreographer.setPaused(false)
        // Each service is destroyed on its own, so one failure does not stop the rest.
        services.forEach { runCatching { it.onDestroy() } }
    }

    private fun open() {
        screen = Robolectric.buildActivity(LibraryActivity::class.java).setup()
        // "操作を" matches both the show-controls and hide-controls toggles, so the wait ends
        // whichever one the screen composed.
        waitShows("操作を")
    }

    /** Closes the screen and starts it again, as after leaving and coming back. */
    private fun reopen() {
        // The stores are not reset here, so the reopened screen shows what persisted, such as the
        // layout.
        screen?.pause()?.stop()?.destroy()
        TestHost.end()
        open()
    }

    private fun texts() = ScreenNodes.texts(activity)
    private fun shows(text: String) = texts().any { it.contains(text) }
    private fun click(text: String) = ScreenNodes.click(activity, text)
    /**
     * Turns the timeout into an AssertionError that lists what the screen showed.
     */
    private fun until(what: String, done: () -> Boolean) = try { ScreenNodes.waitFor(what, 10, done) } catch (e: IllegalStateException) { throw AssertionError("timed out: $what in ${texts()}") }
    private fun waitShows(text: String) = until("\"$text\" shows") { shows(text) }
    /** Clicks the node whose whole text is [text] (or its clickable parent). */
    private fun tap(text: String) = press(ScreenNodes.nodes(activity).firstOrNull { ScreenNodes.label(it) == text } ?: throw AssertionError("no \"$text\" in ${texts()}"))
    /** Types into the only text field on screen. */
    private fun type(value: String) {
        // The first node with a SetText action; the screens used here show only one.
        ScreenNodes.nodes(activity).first { it.config.getOrNull(SemanticsActions.SetText) != null }
            .config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        texts()
    }
    private fun press(node: SemanticsNode) {
        var at: SemanticsNode? = node
        // Climbs to the nearest ancestor that has OnClick, and fails if there is none.
        while (at != null && at.config.getOrNull(SemanticsActions.OnClick) == null) at = at.parent
        at!!.config[SemanticsActions.OnClick].action!!.invoke()
        texts()
    }
    /** Clicks the last node whose whole text is [text]: a dialog's, over the screen's. */
    private fun tapLast(text: String) = press(ScreenNodes.nodes(activity).lastOrNull { ScreenNodes.label(it) == text } ?: throw AssertionError("no \"$text\" in ${texts()}"))
    /**
     * The node followed by all of its descendants, depth first.
     */
    private fun SemanticsNode.tree(): List<SemanticsNode> = listOf(this) + children.flatMap { it.tree() }
    /** The card titled [title]: the nearest node around its title that holds the card's menu. */
    private fun card(title: String): SemanticsNode {
        var card = ScreenNodes.nodes(activity).firstOrNull { ScreenNodes.label(it) == title } ?: throw AssertionError("no \"$title\" in ${texts()}")
        // Climbs until the subtree holds a label ending in ⋮, the card's menu button, so the card
        // is the smallest ancestor that contains it.
        while (card.tree().none { ScreenNodes.label(it).endsWith("⋮") }) card = card.parent!!
        return card
    }
    /** Opens the menu of the card titled [title] and picks [item]. */
    private fun menu(title: String, item: String) {
        press(card(title).tree().first { ScreenNodes.label(it).endsWith("⋮") })
        // "次に再生" is an item in every card menu, so its absence means the menu has closed.
        choose(item, "次に再生")
    }
    /** Picks [item] from an open menu and waits until the menu, which holds [other] too, has gone. */
    private fun choose(item: String, other: String) {
        tapLast(item)
        until("the menu closes") { other !in texts() }
    }
    /**
     * Only the titles used by these tests, in the order the screen lists them.
     */
    private fun titles() = texts().filter { it in setOf("Alpha", "Beta", "Mine", "Theirs", "Other", "Last", "song", "One", "two") }
    /** The system's picker answers the screen's last request with [result]. */
    private fun pick(result: Intent) {
        // Takes the request the screen started last and answers it as if the picker returned
        // [result].
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, result)
        texts()
    }
    /**
     * The last consent request answered, so the next consent waits for a new one instead of
     * answering the same request again.
     */
    private var answered: Any? = null
    /** The user answers the system's delete consent that the screen asked for. */
    private fun consent(approve: Boolean) {
        until("consent is asked") { shadowOf(activity).lastIntentSenderRequest.let { it != null && it !== answered } }
        val request = shadowOf(activity).lastIntentSenderRequest.also { answered = it }
        // The media store is told the answer before the result is sent, so it matches what the
        // screen sees when it reacts.
        media.answer(approve)
        activity.activityResultRegistry.dispatchResult(request.requestCode, if (approve) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
        texts()
    }
    /**
     * Only when the controls are hidden; otherwise the toggle reads 操作を隠す.
     */
    private fun controls() { if (shows("操作を表示")) click("操作を表示") }

    /** Drags a finger down the A–Z rail to [fraction] of its height. */
    private fun dragRail(fraction: Float) {
        val rail = ScreenNodes.tagged(activity, "library-index-rail")
        val bounds = rail.boundsInWindow
        val view = activity.window.decorView as View
        val x = bounds.center.x
        // One down time for the whole gesture, so the events form a single drag.
        val time = SystemClock.uptimeMillis()
        fun send(action: Int, y: Float) = view.dispatchTouchEvent(MotionEvent.obtain(time, SystemClock.uptimeMillis(), action, x, y, 0))
        // From the top of the rail: 0.02 lands near A.
        val target = bounds.top + bounds.height * fraction
        send(MotionEvent.ACTION_DOWN, bounds.center.y)
        // Two moves, halfway and then at the target, with the screen read after each.
        listOf(bounds.center.y + (target - bounds.center.y) / 2, target).forEach { send(MotionEvent.ACTION_MOVE, it); texts() }
        send(MotionEvent.ACTION_UP, target)
        texts()
    }

    // Native graphics measure the text as a device does.
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "h1400dp")
    @Test fun savedFilesShowInTheirSectionsAndSortSearchRailAndLayoutChangeTheScreen() {
        saved("Talk.mp4", "MP4", 61_000)
        saved("Song.mp3", "MP3", 125_000)
        ('A'..'Z').forEach { saved("$it clip.mp4", "MP4", 5_000) }
        open()
        waitShows("clip")
        click("音楽")
        waitShows("Song")
        // 125_000 ms shows as 2:05 in the music section.
        assertTrue(shows("音楽 · 2:05"))
        // A download that ends while the screen is open shows without 更新.
        saved("Late.mp3", "MP3", 4_000)
        waitShows("Late")
        // The music section holds no videos.
        assertFalse(shows("clip"))
        click("動画")
        controls()
        click("検索 🔎")
        type("talk")
        // The search narrows the list to Talk, whose 61_000 ms shows as 1:01.
        waitShows("動画 · 1:01")
        assertFalse(shows("clip"))
        click("検索を閉じる")
        tap("表示: すべて")
        tap("タイトル順")
        tap("完了")
        val titles = texts().filter { it == "Talk" || it.endsWith(" clip") }
        // Sorted by title, "T clip" comes just before "Talk".
        assertEquals(listOf("T clip", "Talk"), titles.dropWhile { it != "T clip" }.take(2))
        click("操作を隠す")
        dragRail(0.02f)
        // Dragging near A scrolls Talk out of view while clips stay shown.
        until("the rail jumps") { !shows("Talk") }
        assertTrue(shows(" clip"))
        controls()
        tap("表示")
        tap("3列グリッド")
        // The chosen layout is saved to preferences.
        assertEquals("grid_three", Store.state.value.preferences.libraryLayout)
        reopen()
        // Each grid card has room for its title on one line.
        waitShows(" clip")
        val title = ScreenNodes.nodes(activity).first { ScreenNodes.label(it).endsWith(" clip") }.boundsInWindow
        // A title box that is wider than tall fits on one line.
        assertTrue("$title", title.width > title.height)
        controls()
        tap("表示")
        // After reopening, the menu marks the saved layout.
        waitShows("3列グリッド ✓")
    }

    private fun slide(description: String, value: Float) {
        // Finds the slider by its label and sets its value directly.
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
        // 0.8 shows as 80%.
        waitShows("パネルの透過 80%")
        assertTrue(shows("パネルのぼかし 12") && shows("大きさ 80%"))
        Store.state.value = ScreenState()
        // Reloading from storage shows the settings were persisted.
        Store.init(context)
        val p = Store.state.value.preferences
        assertEquals(listOf(0.8f, 12, PlaybackEffect.BARS.id), listOf(p.libraryGlass, p.libraryBlur, p.libraryPlayerEffect))
        // Compared with a tolerance, since the scale is a float.
        assertEquals(0.8f, p.libraryPlayerScale, 0.001f)
    }

    // A tall screen shows every card of these tests at once.
    @Config(qualifiers = "h1400dp")
    @Test fun filesAndAFolderAreImportedAndAnImportIsRemoved() {
        val song = documents.file("Music/song.mp3", "audio/mpeg")
        documents.file("Album/01 - One.mp3", null)
        documents.file("Album/b/two.m4a", "audio/mp4")
        open()
        click("音楽")
        controls()
        click("音楽を追加")
        // "フォルダーを選ぶ" is in the same menu and is gone once the menu closes.
        choose("ファイルを選ぶ", "フォルダーを選ぶ")
        pick(Intent().setData(song))
        waitShows("song")
        click("音楽を追加")
        choose("フォルダーを選ぶ", "ファイルを選ぶ")
        pick(Intent().setData(documents.folder("Album")))
        // The picked file plus the folder's two songs.
        until("the folder is imported") { titles().size == 3 }
        assertTrue(shows("2曲を追加"))
        menu("song", "ライブラリーから外す")
        // Confirms in the dialog over the screen.
        tapLast("ライブラリーから外す")
        until("song leaves") { "song" !in titles() }
        assertEquals(listOf("One", "two"), titles().sorted())
        // The removed import's document is kept.
        assertEquals(64, context.contentResolver.openInputStream(song)!!.use { it.readBytes().size })
    }

    @Config(qualifiers = "h1400dp")
    @Test fun favouritesPlaylistsFoldersAndAlbumsAreMadeOnTheScreenAndPersist() {
        val (a, b) = listOf(saved("Alpha.mp3"), saved("Beta.mp3")).map(Uri::toString)
        open()
        click("音楽")
        waitShows("Beta")
        menu("Alpha", "お気に入りに追加")
        // The card's menu label gains a heart once the song is a favourite.
        waitShows("♥⋮")
        fun data() = LibraryExtras.state.value
        assertEquals(setOf(a), data().favorites)

        menu("Alpha", "プレイリストに追加")
        tapLast("新しいプレイリスト")
        type("通勤")
        tapLast("保存")
        menu("Beta", "プレイリストに追加")
        tapLast("通勤")
        assertEquals(listOf("通勤" to listOf(a, b)), data().playlists.map { it.name to it.uris })
        controls()
        tap("表示: すべて")
        // Opens the options of the playlist in the view chooser.
        tapLast("⋯")
        choose("名前変更", "名前変更")
        type("夜")
        tapLast("保存")
        // Chooses the playlist as the view, so the chooser reads "表示: 夜" afterwards.
        tapLast("夜")
        tapLast("完了")
        // In a playlist view, the menu offers to take the track out of that list.
        menu("Alpha", "このリストから外す")
        assertEquals(listOf("夜" to listOf(b)), data().playlists.map { it.name to it.uris })
        tap("表示: 夜")
        tapLast("⋯")
        choose("削除", "名前変更")
        waitShows("プレイリストを削除")
        tapLast("削除")
        tapLast("完了")
        assertEquals(emptyList<UserPlaylist>(), data().playlists)

        menu("Alpha", "フォルダーへ移動")
        tapLast("＋ フォルダーを作成")
        type("旅")
        tapLast("保存")
        menu("Beta", "フォルダーへ移動")
        tapLast("📁 旅")
        // Opens the folder section, where the folder can be renamed and deleted.
        click("フォルダ")
        tapLast("管理")
        tapLast("⋮")
        choose("名前を変更", "名前を変更")
        type("旅行")
        tapLast("保存")
        assertEquals(listOf("旅行" to listOf(a, b)), data().folders.map { it.name to it.uris })
        tapLast("⋮")
        choose("削除", "名前を変更")
        waitShows("フォルダーを削除")
        tapLast("削除")
        tapLast("閉じる")
        assertEquals(emptyList<UserPlaylist>(), data().folders)

        tap("ファイル")
        click("新規アルバム")
        // Types into the field labelled アルバム名.
        ScreenNodes.type(activity, "アルバム名", "ライブ")
        tapLast("Beta")
        // Picking Beta before Alpha gives the album the order b, a.
        tapLast("Alpha")
        tapLast("保存")
        assertEquals(listOf("ライブ" to listOf(b, a)), data().albums.map { it.name to it.uris })
        tapLast("ライブ")
        tapLast("編集")
        ScreenNodes.type(activity, "アルバム名", "ライブ盤")
        // Tapping Beta again takes it out of the album.
        tapLast("Beta")
        tapLast("保存")
        assertEquals(listOf("ライブ盤" to listOf(a)), data().albums.map { it.name to it.uris })
        val before = data()
        LibraryExtras.state.value = LibraryCollections()
        // Reloading from storage must give back the edited album.
        LibraryExtras.init(context)
        assertEquals(before, data())
        tapLast("ライブ盤")
        tapLast("編集")
        tapLast("削除")
        waitShows("このアルバムを削除しますか？")
        tapLast("削除")
        assertEquals(emptyList<UserPlaylist>(), data().albums)
    }

    @Config(qualifiers = "h1400dp")
    @Test fun thePlayingCardShowsItsMarkWhenTheLibraryIsShownAgain() {
        // Real audio bytes, so that the player can load and play the song.
        val song = saved("Alpha.mp3", bytes = wavBytes(seconds = 0.5))
        saved("Beta.mp3")
        open()
        click("音楽")
        waitShows("Beta")
        press(card("Alpha").tree().first { ScreenNodes.label(it) == "再生" })
        // The player takes the session over and plays the song on (over and over) while it covers
        // the library; then the user comes back.
        val intent = shadowOf(activity).nextStartedActivity
        // The library is covered, as by the player's window.
        screen!!.pause().stop()
        val player = Robolectric.buildActivity(PlayerActivity::class.java, intent).create()
        until("the player loads the song") { player.get().controller?.currentMediaItem?.mediaId == song.toString() }
        player.start().resume()
        val controller = player.get().controller!!
        // Repeats the song, so it is still playing when the library comes back.
        controller.repeatMode = Player.REPEAT_MODE_ONE
        controller.play()
        until("the song plays") { controller.playWhenReady && controller.playbackState == Player.STATE_READY }
        player.pause().stop().destroy()
        screen!!.restart().start().resume()
        // The card shows Ⅱ while its song plays.
        until("the card shows that it plays") { card("Alpha").tree().any { ScreenNodes.label(it) == "Ⅱ" } }
    }

    @Config(qualifiers = "h1400dp")
    @Test fun deletingAsksConsentForEachForeignFileAndABatchShowsItsProgress() {
        val files = listOf("Mine", "Theirs", "Other", "Last").associateWith { saved("$it.mp3") }
        media.foreign(files.getValue("Theirs"))
        media.foreign(files.getValue("Other"))
        open()
        click("音楽")
        waitShows("Last")
        menu("Theirs", "削除")
        tapLast("削除")
        // Declining keeps Theirs; pressing 削除 again in the same dialog asks once more.
        consent(false)
        assertTrue("Theirs" in titles())
        tapLast("削除")
        consent(true)
        until("Theirs leaves") { "Theirs" !in titles() }

        controls()
        tap("選択")
        tap("すべて選択")
        // The batch covers Mine, Other and Last: Mine and Last go at once, and Other needs
        // consent, which is declined.
        tap("削除")
        tapLast("削除")
        consent(false)
        // So 2 are deleted and 1 fails.
        waitShows("削除 2件 / 削除できなかった項目 1件")
        tapLast("OK")
        // Only the declined foreign file remains.
        until("the batch is done") { titles() == listOf("Other") }
    }

    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "h1400dp")
    @Test fun aCoverIsSetAndClearedForAnEntryAndAnAlbum() {
        val song = saved("Alpha.mp3").toString()
        saved("Beta.mp3")
        val album = LibraryExtras.createAlbum("盤", listOf(song))
        // A 40 by 30 red PNG offered to the image picker.
        val png = java.io.ByteArrayOutputStream().also { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        val image = documents.file("cover.png", "image/png", png)
        open()
        click("音楽")
        waitShows("Beta")
        // Cards without a cover show ♪, so one fewer means a cover is shown.
        fun glyphs() = texts().count { it == "♪" }
        val plain = glyphs()
        menu("Alpha", "アートワークを変更")
        tapLast("画像を選んでトリミング")
        pick(Intent().setData(image))
        // The save button is enabled only once the picked image has loaded.
        until("the picked image is loaded") { ScreenNodes.enabled(activity, "保存する") }
        tapLast("保存する")
        until("the cover is saved") { LibraryArtwork.state.value.containsKey(trackArtworkKey(song)) }
        until("the card shows the cover") { glyphs() == plain - 1 }
        tapLast("変更を解除")
        tapLast("閉じる")
        // Clearing the cover brings the glyph back.
        until("the card shows its glyph") { glyphs() == plain }

        click("アルバム")
        waitShows("盤")
        // Album tiles without a cover show ♫.
        val tiles = texts().count { it == "♫" }
        click("盤")
        tapLast("再取得")
        tapLast("画像を選んでトリミング")
        pick(Intent().setData(image))
        until("the picked image is loaded") { ScreenNodes.enabled(activity, "保存する") }
        tapLast("保存する")
        until("the album cover is saved") { LibraryArtwork.file(albumArtworkKey(album)) != null }
        tapLast("閉じる")
        click("アルバム")
        // The album tile now shows the cover instead of ♫.
        until("the tile shows the cover") { texts().count { it == "♫" } == tiles - 1 }
    }
}
