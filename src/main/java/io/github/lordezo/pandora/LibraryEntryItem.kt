/*
 * Renders one lazy-list row for the entry at a given index in a fixed list: a checkbox, the title
 * and, when present, the artist. A shared list of selected URIs decides whether the checkbox is
 * ticked. The row click and the checkbox change are each handled by an object built from the entry
 * and that shared state.
 */
package io.github.lordezo.pandora

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

internal class LibraryEntryItem(
    private val items: List<LibraryEntry>,
    private val selected: MutableState<List<String>>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val entry = items[index]
        // Keyed on the selection state and the entry, so the handler object is reused across
        // recompositions and rebuilt only when the row shows a different entry.
        val onClick = remember(selected, entry) { LibraryAlbumEditorToggleItem(entry, selected) }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onClick),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Selection is matched by URI, so two entries with the same URI show the same checked
            // state. Reading selected.value here recomposes the row when the selection changes.
            val checked = entry.uri in selected.value
            val onCheckedChange = remember(selected, entry) { LibraryAlbumEditorToggleCheckbox(entry, selected) }
            Checkbox(
                checked = checked,
                onCheckedChange = onCheckedChange
            )
            // weight(1f) gives the text column the width left after the checkbox, so long titles
            // ellipsize instead of overflowing the row.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(vertical = 6.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = entry.title,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2
                )
                // A blank or whitespace-only artist is skipped, leaving just the title.
                if (entry.artist.isNotBlank()) {
                    Text(
                        text = entry.artist,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        }
    }
}
