/*
 * Click handler that queues this entry to play next on the current playback controller and reports
 * any failure through the error state.
 */
package io.github.lordezo.pandora

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.MutableState

internal class PlayNextAction(
    private val scope: LazyGridItemScope,
    private val playback: LibraryPlayback,
    private val item: LibraryEntry,
    private val errorState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Exceptions from either step reach onFailure, which shows their message or, if the
        // message is null, a fixed fallback.
        runCatching {
            // If there is no controller yet, checkNotNull throws an IllegalStateException whose
            // Japanese message becomes the error text.
            val controller = checkNotNull(playback.controller) { "先に再生を開始してください。" }
            enqueueNext(controller, item)
        }.onFailure { errorState.value = it.message ?: "再生順を変更できませんでした。" }
    }
}
