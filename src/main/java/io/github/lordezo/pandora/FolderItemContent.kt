/*
 * Renders one folder tile for a grid index, taking the row from the captured list. Opening a tile
 * passes that folder's id to libraryScreenNavigateCollection, together with the focus manager, the
 * keyboard controller, and the collection, selection, selecting and controls states. The album
 * navigation action uses the same call with the same states. The accent color comes from
 * headerAccentState through libraryScreenHeaderAccent each time the tile composes.
 */
package io.github.lordezo.pandora

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.SoftwareKeyboardController

internal class FolderItemContent(
    private val items: List<LibraryFolderRow>,
    private val dark: Boolean,
    private val backdrop: LibraryBackdrop,
    private val collectionState: MutableState<String>,
    private val selectedState: MutableState<ArrayList<String>>,
    private val selectingState: MutableState<Boolean>,
    private val controlsExpandedState: MutableState<Boolean>,
    private val focusManager: FocusManager,
    private val keyboard: SoftwareKeyboardController?,
    private val headerAccentState: State<Color>,
) {
    /**
     * i must be a valid index into items, because an out-of-range index throws during the lookup
     * below.
     */
    @Composable operator fun invoke(scope: LazyGridItemScope, i: Int) {
        val row = items[i]
        // The onOpen lambda captures this row, so each tile navigates to its own id even though
        // all tiles share the same items list.
        LibraryFolderTile(
            folder = row,
            accentColor = libraryScreenHeaderAccent(headerAccentState),
            isDark = dark,
            backdrop = backdrop,
            onOpen = { libraryScreenNavigateCollection(focusManager, keyboard, collectionState, selectedState, selectingState, controlsExpandedState, row.id) },
        )
    }
}
