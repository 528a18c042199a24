/*
 * Lazy-grid item that shows a caption with the number of visible unsorted entries.
 */
package io.github.lordezo.pandora

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

internal class UnsortedCountItem(
  private val visible: List<LibraryEntry>,
  private val dark: Boolean,
  private val backdrop: LibraryBackdrop
) : @Composable (LazyGridItemScope) -> Unit {
  @Composable override fun invoke(scope: LazyGridItemScope) {
    // The number is the size of the list captured at construction. With three entries, 3 appears
    // between the separator and the counter suffix.
    LibraryFolderCaption("未分類 · " + visible.size + "件", dark, backdrop)
  }

}
