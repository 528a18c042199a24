package io.github.lordezo.pandora

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController

/**
 * Opens the album as a collection by its id, using the same navigation call and argument order as
 * folder tiles.
 */
internal class NavigateAlbumAction(
    private val album: MusicAlbum,
    private val focusManager: FocusManager,
    private val keyboard: SoftwareKeyboardController?,
    private val collectionDelegate: MutableState<String>,
    private val selectedDelegate: MutableState<ArrayList<String>>,
    private val selectingDelegate: MutableState<Boolean>,
    private val controlsExpandedDelegate: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() = libraryScreenNavigateCollection(focusManager, keyboard, collectionDelegate, selectedDelegate, selectingDelegate, controlsExpandedDelegate, album.id)
}
