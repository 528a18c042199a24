package io.github.lordezo.pandora

import android.content.ClipboardManager
import android.content.Context
import android.os.Handler
import android.os.Looper

/**
 * Takes the YouTube links on the clipboard into the queue when the bubble's panel gains focus:
 * the system lets an app read the clipboard only while one of its windows has focus. A clip that
 * was already handled is not added again when the panel is focused once more.
 */
internal class BubbleClipboard(
    private val context: Context,
    private val enabled: () -> Boolean,
    private val report: (String) -> Unit,
) {
    private val handler = Handler(Looper.getMainLooper())
    private val check = Runnable { read() }
    private var handled: String? = null

    /** The read waits for the main thread's turn, so the panel reports its focus first. */
    fun focusChanged(hasFocus: Boolean) {
        handler.removeCallbacks(check)
        if (hasFocus) handler.post(check)
    }

    fun close() = handler.removeCallbacks(check)

    private fun read() {
        if (!enabled()) return
        val text = context.getSystemService(ClipboardManager::class.java)!!.primaryClip
            ?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.coerceToText(context)?.toString().orEmpty()
        if (text == handled) return
        handled = text
        val urls = clipboardYoutubeUrls(text)
        if (urls.isEmpty()) return report("コピーしたYouTube URLはありません。")
        val added = Store.receiveShare(urls.joinToString("\n"))
        report(if (added > 0) "$added 件をキューに追加しました。" else "追加できる新しいURLはありません。")
    }
}
