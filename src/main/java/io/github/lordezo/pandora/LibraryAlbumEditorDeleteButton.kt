/*
 * Renders a text button that only sets the shared deleting flag to true; whatever reads that flag
 * decides how deletion proceeds.
 */
package io.github.lordezo.pandora

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun LazyItemScope.LibraryAlbumEditorDeleteButton(
    deletingState: MutableState<Boolean>,
    label: @Composable () -> Unit
) {
    TextButton(
        onClick = remember(deletingState) { { deletingState.value = true } }) {
        label()
    }
}
