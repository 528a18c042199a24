package io.github.lordezo.pandora

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import java.io.File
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
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w420dp-h4000dp")
class MainScreenTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs get() = app.getSharedPreferences("pandora", Context.MODE_PRIVATE)

    @Before fun clean() {
        Store.state.value = Store.state.value.copy(videos = emptyList(), busy = false, message = "")
        Store.save()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    private fun open(intent: Intent? = null): ActivityController<MainActivity> =
        (if (intent == null) Robolectric.buildActivity(MainActivity::class.java) else Robolectric.buildActivity(MainActivity::class.java, intent)).setup()

    private fun texts(a: Activity) = ScreenNodes.texts(a).joinToString("\n")
    private fun shows(a: Activity, text: String) = ScreenNodes.waitFor("\"$text\" shown") { texts(a).contains(text) }

    private fun share(text: String) = Intent(app, MainActivity::class.java).setAction(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)

    @Test fun startShowsHeaderUrlPanelSettingsAndQueue() {
        val a = open().get()
        listOf("クイック追加", "ダウンロード", "縦スクロール / LocalDrop", "情報を取得", "保存設定", "形式", "保存範囲", "保存する動画 (0)", "動画を追加すると、サムネイルと時間を表示します。")
            .forEach { shows(a, it) }
    }

    @Test fun shareAddsLinksOnceAndSaysSo() {
        val c = open(share("https://a.example/1 と https://b.example/2"))
        val a = c.get()
        assertEquals("2 件をDLキューに追加しました。", ShadowToast.getTextOfLatestToast())
        shows(a, "https://a.example/1")
        shows(a, "https://b.example/2")
        c.newIntent(share("https://a.example/1"))
        assertEquals("追加できる新しいURLはありません。", ShadowToast.getTextOfLatestToast())
    }
}
