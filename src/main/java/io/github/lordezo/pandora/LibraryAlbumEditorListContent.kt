/*
 * Builds the scrolling body of the album editor as one LazyColumn capped at 480dp. It holds a name
 * field, a search field, a count of selected tracks, a select-all control and one row per shown
 * track, plus an empty note, a delete button and an error line when each applies. The class only
 * holds the editor's state holders and lists, and invoke lays them out. The selection is a list of
 * uris that libraryAlbumEditorToggle replaces with a new list.
 */
package io.github.lordezo.pandora

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private class LibraryAlbumEditorListContent(
    private val name: MutableState<String>,
    private val search: MutableState<String>,
    private val selected: MutableState<List<String>>,
    private val audio: List<LibraryEntry>,
    private val shown: List<LibraryEntry>,
    private val existing: UserPlaylist?,
    private val deleting: MutableState<Boolean>,
    private val error: MutableState<String>
) {
    @Composable operator fun invoke() {
        LazyColumn(modifier = Modifier.heightIn(max = 480.dp), verticalArrangement = Arrangement.spacedBy(8.dp),content = remember<LazyListScope.() -> Unit>(name, search, selected, audio, shown, existing, deleting){{
            item { LibraryAlbumEditorNameField(name) { Text("アルバム名") } }
            item { LibraryAlbumEditorSearchField(search) { Text("曲を検索") } }
            item { LibraryAlbumEditorSelectedCount(selected, audio) }
            item { LibraryAlbumEditorSelectAll(selected, shown) { Text("表示中の曲をすべて選択") } }
            // Rows are keyed by uri, so shown must not contain two entries with the same uri,
            // since LazyColumn rejects duplicate keys.
            items(shown.size, key = { shown[it].uri }, itemContent = { LibraryEntryItem(shown, selected)(this, it) })
            if (audio.isEmpty()) { item(content = {LibraryAlbumEditorEmptyText()}) }
            if (existing != null) { item { LibraryAlbumEditorDeleteButton(deleting) { Text("このアルバムを削除") } } }
            if (error.value.isNotBlank()) { item { LibraryAlbumErrorText(error)(this) } }
        }})
    }
}

/** Shown when the library holds no music to pick from. */
@Composable
private fun LibraryAlbumEditorEmptyText() {
    Text("ライブラリーに音楽がありません。")
}

/** A new list with the uri added, or removed when it was there. */
internal fun libraryAlbumEditorToggle(selectedState: MutableState<List<String>>, uri: String) {
    val current = selectedState.value
    // A new list is assigned rather than mutated so the state registers a change; for example,
    // toggling "b" on ["a"] gives ["a","b"], and toggling it again gives ["a"].
    selectedState.value = if (uri in current) current - uri else current + uri
}
