/*
 * Click handler that asks LibraryExtras to mark this entry's uri as a favorite and reports a
 * failure through the shared error state.
 */
package io.github.lordezo.pandora

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.MutableState

internal class FavoriteAction(
    private val scope: LazyGridItemScope,
    private val item: LibraryEntry,
    private val errorState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Any exception is caught here and replaced by a fixed Japanese message in errorState, so
        // it never reaches the caller.
        runCatching { LibraryExtras.favorite(item.uri) }.onFailure { errorState.value = "お気に入りを保存できませんでした。" }
    }
}
