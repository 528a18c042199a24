/*
 * Renders a single-line text field bound to the shared album name state, truncating each edit
 * before storing it.
 */
package io.github.lordezo.pandora

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun LazyItemScope.LibraryAlbumEditorNameField(
    nameState: MutableState<String>,
    label: @Composable () -> Unit
) {
    val name = nameState.value
    OutlinedTextField(
        value = name,
        onValueChange = remember(nameState) {
            // Album names are capped at 60 characters.
            { it: String -> nameState.value = it.take(60) }
        },
        label = label,
        singleLine = true
    )
}
