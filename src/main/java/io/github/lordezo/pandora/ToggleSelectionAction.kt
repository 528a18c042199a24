/*
 * Click handler that toggles this entry's uri in the selection by passing the controls-expanded,
 * selecting and selected states to libraryScreenToggleSelection.
 */
package io.github.lordezo.pandora

import androidx.compose.runtime.MutableState

internal class ToggleSelectionAction(
    private val item: LibraryEntry,
    private val controlsExpandedState: MutableState<Boolean>,
    private val selectingState: MutableState<Boolean>,
    private val selectedState: MutableState<ArrayList<String>>,
) : () -> Unit {
    override fun invoke() = libraryScreenToggleSelection(controlsExpandedState, selectingState, selectedState, item.uri)
}
