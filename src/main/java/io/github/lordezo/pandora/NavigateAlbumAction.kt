/*
 * Click handler that opens an album as a collection. It passes the album's id to
 * libraryScreenNavigateCollection together with the focus manager, the keyboard controller, and
 * the shared collection, selection, selecting and controls states.
 */
package io.github.lordezo.pandora

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController

internal class NavigateAlbumAction(
    private val album: MusicAlbum,
    private val focusManager: FocusManager,
    private val keyboard: SoftwareKeyboardController?,
    private val collectionState: MutableState<String>,
    private val selectedState: MutableState<ArrayList<String>>,
    private val selectingState: MutableState<Boolean>,
    private val controlsExpandedState: MutableState<Boolean>,
) : () -> Unit {
    /**
     * This is the same call that the folder tiles make, with album.id taking the place of the
     * folder row id.
     */
    override fun invoke() = libraryScreenNavigateCollection(focusManager, keyboard, collectionState, selectedState, selectingState, controlsExpandedState, album.id)
}
