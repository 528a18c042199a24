/*
 * Lazy-grid item that draws a fixed caption for the case with no unsorted files, styled by the
 * captured dark flag and backdrop.
 */
package io.github.lordezo.pandora

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

internal class NoUnsortedFilesItem(private val dark: Boolean, private val backdrop: LibraryBackdrop) : @Composable (LazyGridItemScope) -> Unit {
  @Composable override fun invoke(scope: LazyGridItemScope) {
    LibraryFolderCaption("未分類のファイルはありません。", dark, backdrop)
  }

}
