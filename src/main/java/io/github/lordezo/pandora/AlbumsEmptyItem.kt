/*
 * Grid cell shown in place of albums when there are none. It renders a fixed Japanese hint caption
 * in the given dark or light mode over the given backdrop.
 */
package io.github.lordezo.pandora

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

internal class AlbumsEmptyItem(
    private val dark: Boolean,
    private val backdrop: LibraryBackdrop,
) {
    @Composable operator fun invoke(scope: LazyGridItemScope) =
        LibraryFolderCaption("アルバム情報のある曲を取り込むか、「アルバムを追加」で曲をまとめられます。", dark, backdrop)
}
