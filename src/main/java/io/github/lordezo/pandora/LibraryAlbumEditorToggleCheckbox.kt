/*
 * Checkbox callback that passes its entry's URI and the selection state to
 * libraryAlbumEditorToggle.
 */
package io.github.lordezo.pandora

import androidx.compose.runtime.MutableState

internal class LibraryAlbumEditorToggleCheckbox(
    private val entry: LibraryEntry,
    private val selectedState: MutableState<List<String>>
) : (Boolean) -> Unit {
    /**
     * The checked argument is not read.
     */
    override fun invoke(checked: Boolean) {
        libraryAlbumEditorToggle(selectedState, entry.uri)
    }
}
