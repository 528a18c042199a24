/*
 * Robolectric tests for the floating progress bubble and its panel, driven through the shared
 * Store object. Each test resets Store, the overlay permission and BubbleRuntime.foreground. It
 * then either clicks a button in MainActivity or starts BubbleService directly. The helpers read
 * views from WindowManagerGlobal's window list: the ProgressBubble window is the bubble, and every
 * other window is treated as the panel. The panel's views are flattened so buttons and texts can
 * be found by label. Started services and activities are checked through the application shadow's
 * queue, and each nextStarted call consumes one entry from it.
 */
package io.github.lordezo.pandora

import android.content.Intent
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSettings

/**
 * Every test in the class runs on a 420dp wide, 4000dp tall configuration, far taller than a phone
 * screen.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w420dp-h4000dp")
class BubbleTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * TestHost.end runs after every test, paired with the TestHost.begin call that opens clean().
     */
    @After fun close() = TestHost.end()

    /**
     * Store is an object shared by all tests, so its queue, busy flag, operation and pause flag
     * are reset here along with the preferences. Otherwise one test's queue or running operation
     * would carry into the next.
     */
    @Before fun clean() {
        TestHost.begin()
        // Overlay permission is granted by default; quickAddStartsTheBubbleOnlyWithThePermission
        // revokes it itself partway through.
        ShadowSettings.setCanDrawOverlays(true)
        Store.state.value = Store.state.value.copy(videos = emptyList(), busy = false, operation = "", paused = false)
        Store.preferences(Preferences())
        // With foreground false the app counts as in the background, the condition under which the
        // tests expect the bubble to show.
        BubbleRuntime.foreground.value = false
    }

    /**
     * Idling the main looper first runs any posted window adds or removals, so the returned list
     * reflects the latest state change.
     */
    private fun windows(): List<View> { ShadowLooper.idleMainLooper(); return WindowManagerGlobal.getInstance().windowViews }
    private fun bubble() = windows().firstOrNull { it is ProgressBubble }
    /**
     * Depth-first flattening with each parent before its children; a plain View yields a list of
     * just itself.
     */
    private fun views(root: View): List<View> = listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else emptyList()
    private fun panelViews() = windows().filter { it !is ProgressBubble }.flatMap(::views)
    /**
     * Matches the label inside either the visible text or the content description. first throws
     * when nothing matches, which fails the test.
     */
    private fun button(label: String) = panelViews().filterIsInstance<Button>().first { it.text.contains(label) || it.contentDescription?.contains(label) == true }
    private fun panelTexts() = panelViews().filterIsInstance<TextView>().joinToString("\n") { it.text.toString() }
    /**
     * create then startCommand with flags 0 and start id 1, the same calls a fresh service start
     * delivers.
     */
    private fun service(): ServiceController<BubbleService> = Robolectric.buildService(BubbleService::class.java).create().startCommand(0, 1)
    /**
     * The !! fails the test with a NullPointerException when no bubble window exists.
     */
    private fun openPanel() { bubble()!!.performClick(); ShadowLooper.idleMainLooper() }

    @Test fun quickAddStartsTheBubbleOnlyWithThePermission() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ScreenNodes.click(main, "クイック追加")
        // With the permission granted, the click starts BubbleService and moves the task to the
        // back.
        assertEquals(BubbleService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertTrue(shadowOf(main).isTaskMovedToBack)
        // Each nextStartedService call removes one entry, so this drains the queue. The later
        // assertNull then sees only what the second click started.
        while (shadowOf(app).nextStartedService != null) Unit
        ShadowSettings.setCanDrawOverlays(false)
        ScreenNodes.click(main, "クイック追加")
        // Without overlay permission no service is started; the main screen shows a hint text
        // instead.
        assertNull(shadowOf(app).nextStartedService)
        assertTrue(ScreenNodes.texts(main).any { it.contains("最小化するとバブルを表示") })
    }

    @Test fun theBubbleShowsInTheBackgroundAndGoesWhenTheAppReturnsOrTheSettingIsOff() {
        // The bubble appears as soon as the service starts, because clean() left foreground false.
        val controller = service()
        assertNotNull(bubble())
        BubbleRuntime.foreground.value = true
        assertNull(bubble())
        BubbleRuntime.foreground.value = false
        assertNotNull(bubble())
        // Turning the bubble preference off removes the bubble window and makes the service stop
        // itself.
        Store.preferences(Store.state.value.preferences.copy(bubble = false))
        assertNull(bubble())
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
    }

    @Test fun thePanelShowsProgressPagesTheQueueAndDeletesRowsWhenIdle() {
        // Ten distinct links queue ten videos, which the panel splits over two pages.
        Store.receiveShare((1..10).joinToString(" ") { "https://a.example/$it" })
        service()
        openPanel()
        assertTrue(panelTexts().contains("キュー 10 件 · 1 / 2 ページ"))
        button("次の8件").performClick(); ShadowLooper.idleMainLooper()
        assertTrue(panelTexts().contains("2 / 2 ページ"))
        // A progress of 0.42f is shown as 42%. With busy set, the delete button must also be
        // disabled.
        Store.state.value = Store.state.value.copy(busy = true, operation = "DOWNLOAD", progress = 0.42f, done = 1, total = 10, message = "ダウンロード中")
        ShadowLooper.idleMainLooper()
        assertTrue(panelTexts(), panelTexts().contains("進捗 42%"))
        assertFalse(button("キューから削除").isEnabled)
        // Back to idle, deletion is enabled again; one click removes a row, leaving nine.
        Store.state.value = Store.state.value.copy(busy = false, operation = "")
        ShadowLooper.idleMainLooper()
        button("キューから削除").performClick(); ShadowLooper.idleMainLooper()
        assertEquals(9, Store.state.value.videos.size)
    }

    /**
     * Each button's effect is read from the next queued start: a service action for the download
     * controls, and an activity action for the two dialogs.
     */
    @Test fun panelButtonsCommandTheDownloadAndOpenTheDialogs() {
        Store.receiveShare("https://a.example/1")
        service()
        openPanel()
        button("待機キューをMP4でダウンロード").performClick()
        assertEquals("DOWNLOAD", shadowOf(app).nextStartedService.action)
        // The format button changes the stored preference directly instead of starting anything.
        button("MP3 音声").performClick(); ShadowLooper.idleMainLooper()
        assertEquals("MP3", Store.state.value.preferences.format)
        // busy and operation are set by hand so the panel shows the running controls.
        Store.state.value = Store.state.value.copy(busy = true, operation = "DOWNLOAD")
        ShadowLooper.idleMainLooper()
        button("一時停止").performClick()
        assertEquals("PAUSE", shadowOf(app).nextStartedService.action)
        // paused = true switches the panel to the resume control, which sends RESUME.
        Store.state.value = Store.state.value.copy(paused = true)
        ShadowLooper.idleMainLooper()
        button("再開").performClick()
        assertEquals("RESUME", shadowOf(app).nextStartedService.action)
        button("キャンセル").performClick()
        assertEquals("CANCEL", shadowOf(app).nextStartedService.action)
        // The dialog buttons are pressed with the panel idle again. For the artwork one, the test
        // also checks that the intent targets MainActivity.
        Store.state.value = Store.state.value.copy(busy = false, paused = false, operation = "")
        ShadowLooper.idleMainLooper()
        button("保存範囲").performClick()
        assertEquals("io.github.lordezo.pandora.OPEN_SAVE_RANGE", shadowOf(app).nextStartedActivity.action)
        button("アルバムアート").performClick()
        val open: Intent = shadowOf(app).nextStartedActivity
        assertEquals("io.github.lordezo.pandora.OPEN_ARTWORK", open.action)
        assertEquals(MainActivity::class.java.name, open.component!!.className)
    }
}
