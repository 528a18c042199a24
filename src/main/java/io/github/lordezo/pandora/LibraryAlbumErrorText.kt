/*
 * Renders the current text of a shared error state, in the theme's error color, as a lazy list
 * item. Reading errorState.value during composition makes the item recompose whenever that state
 * changes.
 */
package io.github.lordezo.pandora

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class LibraryAlbumErrorText(
    private val errorState: MutableState<String>
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope
    ) {
        Text(
            text = errorState.value,
            color = MaterialTheme.colorScheme.error
        )
    }
}
