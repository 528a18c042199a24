package io.github.lordezo.pandora

import androidx.compose.runtime.MutableState

internal class MoveToFolderAction(
    private val item: LibraryEntry,
    private val moveToFolderState: MutableState<List<String>>,
) : () -> Unit {
    /**
     * The state is typed as List but receives a one-element ArrayList of this uri.
     */
    override fun invoke() = libraryScreenSetMoveToFolder(moveToFolderState, arrayListOf(item.uri))
}
