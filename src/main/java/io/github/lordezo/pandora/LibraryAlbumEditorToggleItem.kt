/*
 * Parameterless click callback that passes its entry's URI and the selection state to
 * libraryAlbumEditorToggle.
 */
package io.github.lordezo.pandora

import androidx.compose.runtime.MutableState

internal class LibraryAlbumEditorToggleItem(
    private val entry: LibraryEntry,
    private val selectedState: MutableState<List<String>>
) : () -> Unit {
    override fun invoke() {
        libraryAlbumEditorToggle(selectedState, entry.uri)
    }
}
