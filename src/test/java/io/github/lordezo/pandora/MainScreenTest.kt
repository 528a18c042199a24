/*
 * Robolectric tests drive MainActivity's Compose screen through ScreenNodes by visible labels and
 * check the outcome in three places: the screen's text, the process-wide Store state, and the
 * "pandora" shared preferences, where preferences are saved as JSON under "preferences". Because
 * Store outlives each test, every test starts from an emptied, saved, idle queue, and tests that
 * change preferences put back the defaults at their end. Shares and open actions arrive as
 * intents, either when the activity is built or through newIntent on a live controller. Service
 * starts, toasts, the clipboard and document-picker requests are read back through Robolectric
 * shadows.
 */
package io.github.lordezo.pandora

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.WindowManagerGlobal
import android.net.Uri
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w420dp-h4000dp")
class MainScreenTest {
    /**
     * The application context that the activity under test also uses, so its clipboard, services
     * and preferences are the ones the assertions read.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each read fetches the preferences file again and sees what the code under test
     * has just written.
     */
    private val prefs get() = app.getSharedPreferences("pandora", Context.MODE_PRIVATE)

    @After fun close() = TestHost.end()

    /**
     * Runs before each test and before any activity is built, so every screen opens on an empty
     * queue.
     */
    @Before fun clean() {
        // Store is a shared singleton, so videos, the busy flag and the message left by an earlier
        // test are cleared here.
        Store.state.value = Store.state.value.copy(videos = emptyList(), busy = false, message = "")
        // Persists the emptied state so a newly created activity that reloads from storage also
        // starts empty.
        Store.save()
        TestHost.begin()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    /**
     * setup() takes the activity through create, start, resume and visible, so the Compose tree
     * exists when the test reads it.
     */
    private fun open(intent: Intent? = null): ActivityController<MainActivity> =
        (if (intent == null) Robolectric.buildActivity(MainActivity::class.java) else Robolectric.buildActivity(MainActivity::class.java, intent)).setup()

    /**
     * All node texts are joined with newlines, so contains() can find a label wherever it sits on
     * the screen.
     */
    private fun texts(a: Activity) = ScreenNodes.texts(a).joinToString("\n")

    /**
     * A plain-text ACTION_SEND aimed at MainActivity, as the system share sheet would deliver it.
     */
    private fun share(text: String) = Intent(app, MainActivity::class.java).setAction(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)

    @Test fun startShowsHeaderUrlPanelSettingsAndQueue() {
        val shown = texts(open().get())
        listOf("クイック追加", "ダウンロード", "縦スクロール / LocalDrop", "情報を取得", "保存設定", "形式", "保存範囲", "保存する動画 (0)", "動画を追加すると、サムネイルと時間を表示します。")
            .forEach { assertTrue("$it in $shown", shown.contains(it)) }
    }

    @Test fun shareAddsLinksOnceAndSaysSo() {
        // One shared text holding two URLs amid other words yields two queue entries, as the toast
        // count of 2 confirms.
        val c = open(share("https://a.example/1 と https://b.example/2"))
        val a = c.get()
        assertEquals("2 件をDLキューに追加しました。", ShadowToast.getTextOfLatestToast())
        val shown = texts(a)
        assertTrue(shown, shown.contains("https://a.example/1") && shown.contains("https://b.example/2"))
        // Sharing a URL that is already queued adds nothing, and the toast says so instead of
        // reporting zero added.
        c.newIntent(share("https://a.example/1"))
        assertEquals("追加できる新しいURLはありません。", ShadowToast.getTextOfLatestToast())
    }

    @Test fun urlPanelPastesClearsAndFetches() {
        val a = open().get()
        // The clipboard is filled before the paste button is pressed, because the paste reads it
        // at click time.
        app.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(ClipData.newPlainText("", "https://c.example/3"))
        ScreenNodes.click(a, "貼り付け")
        assertTrue(texts(a).contains("https://c.example/3"))
        ScreenNodes.click(a, "クリア")
        assertFalse(texts(a).contains("https://c.example/3"))
        // With the field emptied by the clear button, fetching shows an error text on the screen
        // instead of starting a service.
        ScreenNodes.click(a, "情報を取得")
        assertTrue(texts(a).contains("URLを入力してください。"))
        ScreenNodes.type(a, "URLを1行に1つ入力", "https://c.example/3\nhttps://d.example/4")
        ScreenNodes.click(a, "情報を取得")
        // Two typed lines lead to one FETCH start of DownloadService carrying the text unchanged
        // in "urls", newlines included.
        val started = shadowOf(app).nextStartedService
        assertEquals("FETCH", started.action)
        assertEquals(DownloadService::class.java.name, started.component!!.className)
        assertEquals("https://c.example/3\nhttps://d.example/4", started.getStringExtra("urls"))
    }

    @Test fun saveSettingsChangeTheStoreAndPersistUnlessBusy() {
        val a = open().get()
        ScreenNodes.click(a, "720p以下")
        ScreenNodes.click(a, "60fps（フレーム補間）")
        ScreenNodes.click(a, "オートダビング版を優先")
        ScreenNodes.click(a, "MP3")
        ScreenNodes.click(a, "320kbps")
        // Each click is saved at once, so the JSON read back here already reflects all five
        // choices.
        val saved = org.json.JSONObject(prefs.getString("preferences", "{}")!!)
        assertEquals(listOf("MP3", "720p以下", "60fps（フレーム補間）", "320kbps", true),
            listOf(saved.getString("format"), saved.getString("quality"), saved.getString("fps"), saved.getString("audio"), saved.getBoolean("preferJapaneseAudio")))
        // Setting busy directly on the Store disables the format and range controls on the live
        // screen without any further action.
        Store.state.value = Store.state.value.copy(busy = true)
        assertFalse(ScreenNodes.enabled(a, "MP4"))
        assertFalse(ScreenNodes.enabled(a, "保存範囲を変更"))
        // Puts back default preferences, since the shared Store would carry these choices into
        // later tests.
        Store.preferences(Preferences())
    }

    @Test fun queueHeaderSelectsRemovesAndExcludesSaved() {
        // Both URLs come in one share, so the queue starts with two entries before the screen
        // opens.
        Store.receiveShare("https://a.example/1 https://a.example/2")
        val a = open().get()
        ScreenNodes.click(a, "全解除")
        assertTrue(Store.state.value.videos.none { it.selected })
        assertFalse(ScreenNodes.enabled(a, "選択項目を削除"))
        ScreenNodes.click(a, "全選択")
        assertTrue(Store.state.value.videos.all { it.selected })
        // Neither entry has been downloaded, so excluding downloaded ones leaves both still
        // selected.
        ScreenNodes.click(a, "ダウンロード済除外")
        assertTrue(Store.state.value.videos.all { it.selected })
        ScreenNodes.click(a, "選択項目を削除")
        assertTrue(Store.state.value.videos.isEmpty())
        assertTrue(texts(a).contains("保存する動画 (0)"))
    }

    @Test fun videoDetailCopiesTheErrorAndReportsAFolderItCannotOpen() {
        Store.receiveShare("https://a.example/1")
        val key = Store.state.value.videos.single().key
        // The entry is marked failed with an error and a saved content URI that no provider in the
        // test serves.
        Store.edit(key) { it.copy(status = "失敗", error = "403 Forbidden", savedUri = "content://nowhere/1") }
        val a = open().get()
        ScreenNodes.click(a, "https://a.example/1")
        assertTrue(texts(a).contains("403 Forbidden"))
        ScreenNodes.click(a, "エラーをコピー")
        // The copied text is the app name and version on the first line, followed by the error
        // message.
        assertEquals("Youtube Pandora! Android 0.4.36\n403 Forbidden",
            app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString())
        // With activity checking on, Robolectric makes startActivity throw when nothing resolves
        // the intent, which is what brings up the not-found message.
        shadowOf(app).checkActivities(true) // no app on this device opens the saved file
        ScreenNodes.click(a, "フォルダを開く")
        assertTrue(texts(a).contains("ファイルを開くアプリが見つかりません。"))
    }

    /**
     * Writes a 64x48 PNG filled with one colour, answers the activity's pending open-document
     * request with it, and returns its file URI.
     */
    private fun pick(a: Activity): Uri {
        val file = File(app.cacheDir, "pick.png")
        file.outputStream().use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF3366CC.toInt()) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Takes the newest activity-for-result request, so the caller must have pressed a picker
        // button just before.
        val request = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
        shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        return Uri.fromFile(file)
    }

    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the picked image is decoded and saved for real
    @Test fun backgroundAndAlbumArtArePickedAdjustedAndCleared() {
        val a = open().get()
        ScreenNodes.click(a, "⚙")
        ScreenNodes.click(a, "背景を設定")
        ScreenNodes.click(a, "画像を選択")
        pick(a)
        // The chosen image is decoded and stored off the main thread, so the test polls until the
        // wallpaper path is filled.
        ScreenNodes.waitFor("wallpaper") { Store.state.value.preferences.wallpaper.isNotBlank() }
        // The opacity slider counts as ready once its Disabled semantics property is gone.
        ScreenNodes.waitFor("the sliders take the image") { ScreenNodes.tagged(a, "background-opacity").config.getOrNull(SemanticsProperties.Disabled) == null }
        ScreenNodes.slide(a, "background-opacity", 0.8f)
        ScreenNodes.slide(a, "background-blur", 5f)
        // The slider values are saved as they move, so the JSON is read right after the two
        // slides.
        val p = org.json.JSONObject(prefs.getString("preferences", "{}")!!)
        assertEquals(0.8, p.getDouble("opacity"), 0.01)
        assertEquals(5.0, p.getDouble("blur"), 0.01)
        ScreenNodes.click(a, "画像を解除")
        assertEquals("", Store.state.value.preferences.wallpaper)
        // Recreates the first activity before a second one is opened for the album-art action.
        a.recreate()
        // The format is switched to MP3 in the Store before the artwork activity is built, so it
        // opens with that format already in place.
        Store.preferences(Store.state.value.preferences.copy(format = "MP3"))
        val b = open(Intent(app, MainActivity::class.java).setAction("io.github.lordezo.pandora.OPEN_ARTWORK")).get()
        ScreenNodes.click(b, "ギャラリー")
        pick(b)
        ScreenNodes.waitFor("crop dialog") { texts(b).contains("保存する") && ScreenNodes.enabled(b, "保存する") }
        // The frame is the square that is saved: at zoom 1 the 64x48 image's middle 48x48 fills
        // it, with no band above or below.
        val preview = ScreenNodes.tagged(b, "artwork-crop-preview").boundsInWindow
        // The preview's width and height must match within 1 pixel, since the saved crop is
        // square.
        assertEquals(preview.width, preview.height, 1f)
        // The crop dialog is its own window, taken here as the last one registered, and is drawn
        // into a bitmap so pixels can be sampled.
        val dialog = WindowManagerGlobal.getInstance().windowViews.last()
        val shot = Bitmap.createBitmap(dialog.width, dialog.height, Bitmap.Config.ARGB_8888).also { dialog.draw(Canvas(it)) }
        // Points 0.45 of the width above and below the centre lie just inside the square's top and
        // bottom edges, so both must show the image's colour rather than a background band.
        for (dy in listOf(-0.45f, 0.45f)) assertEquals(0xFF3366CC.toInt(), shot.getPixel(preview.center.x.toInt(), (preview.center.y + dy * preview.width).toInt()))
        ScreenNodes.click(b, "保存する")
        // Saving the crop runs in the background, and the artwork mode changes only once the file
        // has been written.
        ScreenNodes.waitFor("artwork saved") { Store.state.value.preferences.artworkMode == "ギャラリー" }
        assertTrue(File(Store.state.value.preferences.artworkImage).isFile)
        ScreenNodes.click(b, "サムネイル")
        assertEquals("サムネイル", Store.state.value.preferences.artworkMode)
        Store.preferences(Preferences())
    }

    @Test fun theOpenIntentsRaiseTheirDialogsThatSurviveRecreationAndTheRangeIsSaved() {
        // A queued video with no known length is what makes the range dialog start a REFRESH.
        Store.receiveShare("https://a.example/1") // its length is not known yet
        val controller = open()
        controller.newIntent(Intent(app, MainActivity::class.java).setAction("io.github.lordezo.pandora.OPEN_ARTWORK"))
        // The range bar measures itself anew in every frame: frames come only as the clock moves.
        ShadowChoreographer.setPaused(true)
        // Both open actions reach the same live activity, and the recreate that follows checks
        // that both dialogs come back.
        controller.newIntent(Intent(app, MainActivity::class.java).setAction("io.github.lordezo.pandora.OPEN_SAVE_RANGE"))
        controller.recreate()
        val a = controller.get()
        // The artwork dialog, opened first, is still on screen after recreation.
        assertTrue(texts(a).contains("アルバムアート · 選択中"))
        // The range dialog asks for the length of the video that has none.
        val refresh = shadowOf(app).nextStartedService
        assertEquals(listOf("REFRESH", "https://a.example/1"), listOf(refresh.action, refresh.getStringExtra("urls")))
        ScreenNodes.click(a, "保存範囲を指定")
        // Start "30" is read as 30 seconds and end "1:30" as minutes and seconds, 1 × 60 + 30 = 90
        // seconds.
        ScreenNodes.type(a, "開始", "30")
        ScreenNodes.type(a, "終了", "1:30")
        ScreenNodes.click(a, "保存する")
        assertEquals(SaveRange(true, 30L, 90L), Store.state.value.preferences.saveRange)
        // The saved JSON keeps the range end in seconds, so 1:30 is stored as 90.
        assertEquals(90, org.json.JSONObject(prefs.getString("preferences", "{}")!!).getJSONObject("saveRange").getInt("end"))
        assertFalse(texts(a).contains("時間を指定"))
        // Resets preferences so the saved range does not leak into other tests.
        Store.preferences(Preferences())
    }
}
