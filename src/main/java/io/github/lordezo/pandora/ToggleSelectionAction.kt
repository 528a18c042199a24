package io.github.lordezo.pandora

import androidx.compose.runtime.MutableState

internal class ToggleSelectionAction(
    private val item: LibraryEntry,
    private val controlsExpandedDelegate: MutableState<Boolean>,
    private val selectingDelegate: MutableState<Boolean>,
    private val selectedDelegate: MutableState<ArrayList<String>>,
) : () -> Unit {
    /**
     * Only the entry's uri is passed, so the selection list holds uris.
     */
    override fun invoke() = libraryScreenToggleSelection(controlsExpandedDelegate, selectingDelegate, selectedDelegate, item.uri)
}
