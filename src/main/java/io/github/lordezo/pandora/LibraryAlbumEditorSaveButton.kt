/*
 * Renders the save button of the album editor, with the caller's composable lambda as the button
 * content. A click passes the existing album id (null for a new album), the current name and the
 * selected URIs to LibraryExtras.saveAlbum. Its result goes to onSaved; a thrown exception sets
 * the error message state instead.
 */
package io.github.lordezo.pandora

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun (@Composable () -> Unit).LibraryAlbumEditorSaveButton(
    existing: UserPlaylist?,
    nameState: MutableState<String>,
    audio: List<LibraryEntry>,
    selectedState: MutableState<List<String>>,
    onSaved: (String) -> Unit,
    errorState: MutableState<String>
) {
    val selected = selectedState.value
    TextButton(
        enabled = nameState.value.isNotBlank() && (existing != null || selected.isNotEmpty()),
        onClick = remember(existing, nameState, audio, selectedState, onSaved) {
            {
                runCatching {
                    LibraryExtras.saveAlbum(
                        existing?.id,
                        nameState.value,
                        audio.filter { it.uri in selectedState.value }.map { it.uri }
                    )
                }.onSuccess(onSaved)
                    .onFailure { errorState.value = "アルバムを保存できませんでした。" }
            }
        }) {
        this@LibraryAlbumEditorSaveButton()
    }
}
