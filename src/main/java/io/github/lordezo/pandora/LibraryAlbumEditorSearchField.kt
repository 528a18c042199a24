/*
 * Renders a single-line text field that writes every edit, unchanged, into the shared search
 * state.
 */
package io.github.lordezo.pandora

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun LazyItemScope.LibraryAlbumEditorSearchField(
    searchState: MutableState<String>,
    label: @Composable () -> Unit
) {
    val search = searchState.value
    OutlinedTextField(
        value = search,
        onValueChange = remember(searchState) { { it: String -> searchState.value = it } },
        label = label,
        singleLine = true
    )
}
