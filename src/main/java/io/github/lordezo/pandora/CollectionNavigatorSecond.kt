/*
 * Wraps libraryScreenNavigateCollection as a plain (String) -> Unit, with the focus manager,
 * keyboard controller and four mutable states fixed at construction. Each call sends the same
 * bound values along, and only the target changes between calls.
 */
package io.github.lordezo.pandora

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import java.util.ArrayList

internal class CollectionNavigatorSecond(
    private val focusManager: FocusManager,
    private val keyboard: SoftwareKeyboardController,
    private val collection: MutableState<String>,
    private val selected: MutableState<ArrayList<String>>,
    private val selecting: MutableState<Boolean>,
    private val controlsExpanded: MutableState<Boolean>
) : (String) -> Unit {
    /**
     * The incoming string becomes the target, and the held states are handed over for the
     * navigation call to update.
     */
    override fun invoke(value: String) {
        libraryScreenNavigateCollection(
            focusManager = focusManager,
            keyboard = keyboard,
            collectionState = collection,
            selectionState = selected,
            selecting = selecting,
            controlsExpanded = controlsExpanded,
            target = value
        )
    }
}
