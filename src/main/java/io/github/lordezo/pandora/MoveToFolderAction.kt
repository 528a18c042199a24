package io.github.lordezo.pandora

import androidx.compose.runtime.MutableState

internal class MoveToFolderAction(
    private val item: LibraryEntry,
    private val moveToFolderDelegate: MutableState<List<String>>,
) : () -> Unit {
    /**
     * The delegate is typed as List but receives a one-element ArrayList of this uri.
     */
    override fun invoke() = libraryScreenSetMoveToFolder(moveToFolderDelegate, arrayListOf(item.uri))
}
