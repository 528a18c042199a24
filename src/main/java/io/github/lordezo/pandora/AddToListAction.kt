/*
 * Click handler that marks only this entry's uri, wrapped in a one-element list, for adding to a
 * list.
 */
package io.github.lordezo.pandora

import androidx.compose.runtime.MutableState

internal class AddToListAction(
    private val item: LibraryEntry,
    private val addToListState: MutableState<ArrayList<String>>,
) : () -> Unit {
    override fun invoke() = libraryScreenSetAddToList(addToListState, arrayListOf(item.uri))
}
