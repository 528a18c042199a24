/*
 * Shows how many selected URIs still match an entry in audio, followed by a fixed label.
 */
package io.github.lordezo.pandora

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun LazyItemScope.LibraryAlbumEditorSelectedCount(
    selectedState: MutableState<List<String>>,
    audio: List<LibraryEntry>
) {
    val selected = selectedState.value
    // Stale URIs are not counted: selected [a, b, x] with audio holding a and b shows 2.
    Text("${selected.count { uri -> audio.any { it.uri == uri } }}曲を選択")
}
