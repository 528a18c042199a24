/*
 * Robolectric tests of how Store persists its queue and settings, and of AppLog together with the
 * crash handler. Store keeps its state in a shared object and saves it to the pandora
 * SharedPreferences file. restart() therefore clears the in-memory state and calls Store.init
 * again, so only what was saved comes back, as at a new process start. Tests mix Store calls with
 * direct writes to the preferences file to check how stored data is read back, repaired or
 * dropped. The log test renders LogDialog inside LogDialogActivity and inspects it with
 * ScreenNodes.
 */
package io.github.lordezo.pandora

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import org.json.JSONArray
import org.json.JSONObject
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

/**
 * Hosts LogDialog alone with an empty dismiss callback, so the test can build it as an ordinary
 * activity and read its texts.
 */
class LogDialogActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) { super.onCreate(savedInstanceState); setContent { LogDialog {} } }
}

@RunWith(RobolectricTestRunner::class)
class CoreTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use fetches the pandora preferences file that Store reads its queue and
     * preferences from.
     */
    private val prefs get() = context.getSharedPreferences("pandora", Context.MODE_PRIVATE)

    @After fun close() = TestHost.end()

    /**
     * State is emptied before init, so only what init loads from storage is present.
     */
    @Before fun start() { TestHost.begin(); Store.state.value = ScreenState(); Store.init(context) }

    private fun restart() { Store.state.value = ScreenState(); Store.init(context) }

    @Test fun sharedLinksJoinTheQueueOnce() {
        // Two of the links are http or https; the ftp link and the plain words are skipped. The
        // return value is the number of links added.
        assertEquals(2, Store.receiveShare("見て https://a.example/v1 と http://b.example/v2 ftp://c.example/x"))
        assertEquals(listOf("https://a.example/v1", "http://b.example/v2"), Store.state.value.videos.map { it.url })
        assertTrue(Store.state.value.videos.none { it.resolved })
        // Both links are already queued, so nothing is added and the message reports that.
        assertEquals(0, Store.receiveShare("https://a.example/v1\nhttp://b.example/v2"))
        assertEquals("追加できる新しいURLはありません。", Store.state.value.message)
        restart()
        // After the restart the two videos are read back from storage.
        assertEquals(2, Store.state.value.videos.size)
    }

    @Test fun queueAndSettingsSurviveARestart() {
        Store.preferences(Preferences(format = "MP3", quality = "720p以下", glass = 0.5f, preferJapaneseAudio = true))
        restart()
        val p = Store.state.value.preferences
        assertEquals(listOf("MP3", "720p以下", true), listOf(p.format, p.quality, p.preferJapaneseAudio))
        assertEquals(0.5f, p.glass)
        val queue = JSONArray()
            .put(JSONObject().put("key", "a").put("url", "https://a.example/1").put("title", "A").put("status", "変換中"))
            .put(JSONObject().put("key", "b").put("url", "https://a.example/2").put("title", "B").put("status", "謎"))
        // Writes a queue with one in-progress status and one unknown status, plus preferences with
        // out-of-range or unknown values. commit writes synchronously, so the restart reads them.
        prefs.edit().putString("queue", queue.toString())
            .putString("preferences", JSONObject().put("opacity", 7).put("blur", -3).put("artworkMode", "x").put("libraryLayout", "nope").toString())
            .commit()
        restart()
        val s = Store.state.value
        // The in-progress entry becomes failed with an interrupted-run error, and the unknown
        // status falls back to waiting.
        assertEquals(listOf("失敗", "待機中"), s.videos.map { it.status })
        assertTrue(s.videos[0].error.startsWith("前回の処理中にアプリが終了しました。"))
        assertEquals("前回の処理が中断されています。ログを確認し、再試行してください。", s.message)
        // opacity 7 is clamped to 1 and blur -3 to 0. The unknown artwork mode and layout fall
        // back to サムネイル and standard.
        assertEquals(listOf(1f, 0f), listOf(s.preferences.opacity, s.preferences.blur))
        assertEquals("サムネイル", s.preferences.artworkMode)
        assertEquals("standard", s.preferences.libraryLayout)
        // The in-progress status was rewritten, so the next start finds nothing interrupted.
        assertEquals("失敗", JSONArray(prefs.getString("queue", "[]")).getJSONObject(0).getString("status"))
        // A queue entry without its key drops the whole stored queue.
        prefs.edit().putString("queue", JSONArray().put(JSONObject().put("url", "u").put("title", "t")).toString()).commit()
        restart()
        assertTrue(Store.state.value.videos.isEmpty())
    }

    @Test fun queueEditsArePersisted() {
        Store.receiveShare("https://a.example/1 https://a.example/2 https://a.example/3")
        val keys = Store.state.value.videos.map { it.key }
        // Deselecting the first video leaves two selected, which removeSelected deletes.
        // removeQueueVideo then deletes the first, emptying the queue.
        Store.edit(keys[0]) { it.copy(selected = false) }
        Store.removeSelected()
        assertEquals("2件を一覧から削除しました。", Store.state.value.message)
        Store.removeQueueVideo(keys[0])
        Store.downloadFormat("MP3")
        // WAV is not accepted, so the format is still MP3 after the restart.
        Store.downloadFormat("WAV")
        restart()
        assertTrue(Store.state.value.videos.isEmpty())
        assertEquals("MP3", Store.state.value.preferences.format)
        // Nothing changes while busy.
        Store.receiveShare("https://a.example/4")
        // receiveShare ran before busy was set, so one video is queued. With busy set,
        // removeSelected and downloadFormat change nothing.
        Store.state.value = Store.state.value.copy(busy = true)
        Store.removeSelected(); Store.downloadFormat("MP4")
        assertEquals(1, Store.state.value.videos.size)
        assertEquals("MP3", Store.state.value.preferences.format)
    }

    @Test fun theLogListsEntriesSharesItsFileAndKeepsACrash() {
        // The app's crash handler hands on to the one before it: here one that keeps the test JVM alive.
        Thread.setDefaultUncaughtExceptionHandler { _, _ -> }
        CrashDiagnostics.install(context)
        // The message carries a URL with a path and query. The dialog must show the stage but not
        // that path.
        AppLog.errorMessage("テスト段階", "失敗の詳細 https://secret.example/path?token=abc")
        ScreenNodes.waitFor("log entry") { AppLog.state.value.entries.any { it.stage == "テスト段階" } }
        val activity = Robolectric.buildActivity(LogDialogActivity::class.java).setup().get()
        val shown = ScreenNodes.texts(activity)
        assertTrue(shown.toString(), shown.any { it.contains("テスト段階") && !it.contains("secret.example/path") })
        // Exactly one error entry is counted in the dialog's summary text.
        assertTrue(shown.contains("記録内のエラー 1 件"))
        ScreenNodes.click(activity, "共有")
        // The share starts asynchronously, so the test polls until an activity start is queued.
        ScreenNodes.waitFor("share") { shadowOf(activity).peekNextStartedActivity() != null }
        val chooser = shadowOf(activity).nextStartedActivity
        // The started intent is a chooser wrapping the send intent. The send intent's stream extra
        // is the log file's content URI under the logs authority.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, android.net.Uri::class.java)!!
        assertEquals("io.github.lordezo.pandora.logs", uri.authority)
        // Reading the URI through the content resolver returns the log text, including the entry
        // written above.
        assertTrue(context.contentResolver.openInputStream(uri)!!.reader().readText().contains("テスト段階"))
        // An uncaught exception is kept by the crash handler and joins the log at the next start.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("落ちた"))
        // Calling AppLog.init again acts as the next start that picks up the kept crash.
        AppLog.init(context)
        ScreenNodes.waitFor("crash entry") { AppLog.state.value.entries.any { it.message.contains("落ちた") } }
        assertFalse(AppLog.text(errorsOnly = true).isBlank())
    }
}
