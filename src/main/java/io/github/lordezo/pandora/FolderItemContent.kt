package io.github.lordezo.pandora

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.SoftwareKeyboardController

/**
 * Builds one folder tile per grid index, taking its row from items.
 */
internal class FolderItemContent(
    private val items: List<LibraryFolderRow>,
    private val dark: Boolean,
    private val backdrop: LibraryBackdrop,
    private val collectionDelegate: MutableState<String>,
    private val selectedDelegate: MutableState<ArrayList<String>>,
    private val selectingDelegate: MutableState<Boolean>,
    private val controlsExpandedDelegate: MutableState<Boolean>,
    private val focusManager: FocusManager,
    private val keyboard: SoftwareKeyboardController?,
    private val headerAccentDelegate: State<Color>,
) {
    @Composable operator fun invoke(scope: LazyGridItemScope, i: Int) {
        // i must be within items' bounds or this throws.
        val row = items[i]
        LibraryFolderTile(
            folder = row,
            accentColor = libraryScreenHeaderAccent(headerAccentDelegate),
            isDark = dark,
            backdrop = backdrop,
            onOpen = { libraryScreenNavigateCollection(focusManager, keyboard, collectionDelegate, selectedDelegate, selectingDelegate, controlsExpandedDelegate, row.id) },
        )
    }
}
