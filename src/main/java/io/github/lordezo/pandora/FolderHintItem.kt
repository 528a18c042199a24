/*
 * Lazy-grid item that draws a fixed folder-management hint through LibraryFolderCaption, styled by
 * the captured dark flag and backdrop.
 */
package io.github.lordezo.pandora

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

internal class FolderHintItem(private val dark: Boolean, private val backdrop: LibraryBackdrop) : @Composable (LazyGridItemScope) -> Unit {
  @Composable override fun invoke(scope: LazyGridItemScope) {
    LibraryFolderCaption("フォルダー管理からフォルダーを作成できます。", dark, backdrop)
  }

}
