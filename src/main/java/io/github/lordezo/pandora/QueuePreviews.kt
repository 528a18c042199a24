/*
 * Runs one app-wide preview loader on the main thread, feeds it the current video list from Store,
 * and merges each fetched preview back into Store, saving it.
 */
package io.github.lordezo.pandora

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * DL待ち動画のプレビュー取得をアプリ全体で一つのローダーにまとめ、
 * 取得結果を Store の状態へ反映する。
 */
object QueuePreviews {
    /**
     * SupervisorJob keeps one failed child from cancelling the scope and the loader's other work.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    internal val loader = SharedPreviewLoader(
        scope = scope,
        fetch = ::fetchSharedPreview,
        apply = { video, preview ->
            Store.state.update { it.withSharedPreview(video, preview) }
            Store.save()
        },
        failed = { AppLog.error("動画プレビュー", it) },
        fetchDuration = ::fetchYoutubeDuration,
    )

    private var started = false

    /** 一度だけ開始する。Store の状態が変わるたびに動画一覧をローダーへ渡す。 */
    fun start() {
        // Prevents a second collector from feeding every video list to the loader twice.
        if (started) return
        started = true
        scope.launch {
            Store.state.collect { loader.update(it.videos) }
        }
    }
}
