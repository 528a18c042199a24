/*
 * Renders a button that adds the URIs of every currently shown entry to the shared selection,
 * keeping earlier selections.
 */
package io.github.lordezo.pandora

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun LazyItemScope.LibraryAlbumEditorSelectAll(
    selectedState: MutableState<List<String>>,
    shown: List<LibraryEntry>,
    label: @Composable () -> Unit
) {
    TextButton(
        onClick = remember(selectedState, shown) {
            {
                // distinct keeps first occurrences, so order is preserved: selected [a, b] plus
                // shown [b, c] gives [a, b, c].
                selectedState.value = (selectedState.value + shown.map { it.uri }).distinct()
            }
        }
    ) {
        label()
    }
}
