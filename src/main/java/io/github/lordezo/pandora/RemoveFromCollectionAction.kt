/*
 * Callback that removes one entry, given by its uri, from the collection currently named in
 * collectionState.
 */
package io.github.lordezo.pandora

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.MutableState

internal class RemoveFromCollectionAction(
  private val scope: LazyGridItemScope,
  private val item: LibraryEntry,
  private val collectionState: MutableState<String>,
  private val errorState: MutableState<String>,
) : () -> Unit {
  override fun invoke() {
    // Any exception from the removal is caught and replaced by a message in errorState, so it
    // never reaches the caller.
    runCatching { LibraryExtras.removeFrom(collectionState.value, setOf(item.uri)) }
      .onFailure { errorState.value = "リストを更新できませんでした。" }
  }

}
