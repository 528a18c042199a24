package io.github.lordezo.pandora

import android.view.WindowManagerGlobal
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.core.content.FileProvider
import java.util.concurrent.TimeUnit
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.EmptyCoroutineContext
import org.robolectric.shadows.ShadowLooper

/**
 * What one JVM keeps from one Robolectric test to the next, which a device starting the app afresh
 * would not: each test class calls [begin] before and [end] after each test.
 */
object TestHost {
    /**
     * Compose's UI dispatcher is one for the JVM. Robolectric empties the main looper between tests:
     * when a test ends while the dispatcher's call waits there, the dispatcher still believes it is
     * posted and never posts again, and later screens get no frames. This posts it anew. FileProvider
     * keeps each authority's folders, but each test has a data folder of its own: they are forgotten.
     */
    fun begin() {
        val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        listOf("scheduledTrampolineDispatch", "scheduledFrameDispatch").forEach {
            AndroidUiDispatcher::class.java.getDeclaredField(it).apply { isAccessible = true }.setBoolean(dispatcher, false)
        }
        dispatcher.dispatch(EmptyCoroutineContext, Runnable {})
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }

    /**
     * Closes every window, as a device does when its activities end, so that their compositions end
     * too: Robolectric forgets the windows but not what they compose, and an endless animation left
     * there (an indeterminate progress bar) would keep later tests' looper busy for ever.
     */
    fun end() {
        val global = WindowManagerGlobal.getInstance()
        global.windowViews.toList().forEach { runCatching { global.removeView(it, true) } }
        repeat(3) { ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS) }
    }
}
