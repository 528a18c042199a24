package io.github.lordezo.pandora

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.flow.update

private class PandoraItemContent(
    private val state: State<ScreenState>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    // The count is the size of the whole video list, selected or not.
                    TintBadge("保存する動画 (${state.value.videos.size})", strong = true)
                }
                // Enabled only when not busy and at least one video is selected, so an empty list
                // keeps it disabled.
                Button(
                    onClick = { Store.removeSelected() },
                    enabled = !state.value.busy && state.value.videos.any { it.selected },
                ) { Text("選択項目を削除") }
            }

            // Every button in this row is disabled while busy.
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top,
            ) {
                TextButton({ SavedDownloads.excludeSaved() }, enabled = !state.value.busy) {
                    Text("ダウンロード済除外")
                }
                TextButton({
                    // The update applies the copy to the latest state atomically, and save runs
                    // only after the new selection is in place.
                    Store.state.update { s -> s.copy(videos = s.videos.map { it.copy(selected = true) }) }
                    Store.save()
                }, enabled = !state.value.busy) {
                    Text("全選択")
                }
                TextButton({
                    // Mirrors select-all, with selected set to false.
                    Store.state.update { s -> s.copy(videos = s.videos.map { it.copy(selected = false) }) }
                    Store.save()
                }, enabled = !state.value.busy) {
                    Text("全解除")
                }
            }
        }
    }
}
