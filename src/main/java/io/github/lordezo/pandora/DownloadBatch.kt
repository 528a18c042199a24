/*
 * Decides which videos a download run still handles. `remaining` drops keys already in `attempted`
 * and videos marked complete. It then keeps the selected videos, or on a retry run the videos that
 * had failed at start plus selected ones added later.
 */
package io.github.lordezo.pandora

import java.io.File

class DownloadBatch(val preferences: Preferences, videos: List<Video>, retry: Boolean) {
    // URLリストを再スキャンしても同じ巡回中に重複保存しない。
    val attempted: MutableSet<String> = LinkedHashSet()

    // 再試行時、開始後に追加された動画は選択状態で判断する。
    private val initialKeys = videos.map { it.key }.toSet()
    /**
     * Null means a normal run, where only the selection flag decides.
     */
    private val retryKeys = if (retry) videos.filter { it.status == "失敗" }.map { it.key }.toSet() else null

    var failed = 0

    @Volatile
    var workspace: File? = null

    // 指定巡回で扱う未処理動画を返す。
    fun remaining(videos: List<Video>) = videos.filter { video ->
        !attempted.contains(video.key) && video.status != "完了" && when {
            retryKeys != null -> video.key in retryKeys || (video.key !in initialKeys && video.selected)
            else -> video.selected
        }
    }
}
