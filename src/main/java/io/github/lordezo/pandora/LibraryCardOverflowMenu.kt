/*
 * Shows a card's overflow button and its dropdown, tied together through the one menu state.
 * Tapping the button sets the state true, a dismiss request sets it false, and the dropdown's
 * expanded flag simply reads it. The Box holds both so the dropdown anchors to the button. The
 * items get the same state, so picking any of them also closes the menu.
 */
package io.github.lordezo.pandora

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics

internal class LibraryCardOverflowMenu(
    private val entry: LibraryEntry,
    private val menu: MutableState<Boolean>,
    private val favorite: Boolean,
    private val palette: LibraryPalette,
    private val onArtwork: () -> Unit,
    private val onFavorite: () -> Unit,
    private val onFolder: () -> Unit,
    private val onPlaylist: () -> Unit,
    private val onNext: () -> Unit,
    private val onLongClick: () -> Unit,
    private val onRemoveFromList: () -> Unit,
    private val onDelete: () -> Unit
) {

    @Composable
    operator fun invoke() {
        Box {
            IconButton(
                modifier = Modifier.semantics {
                    // The accessibility label is the entry title followed by "のメニュー" ("menu"), so
                    // each card's button is announced with its own title.
                    contentDescription = entry.title + "のメニュー"
                },
                onClick = { menu.value = true }
            ) {
                LibraryCardMenuIcon(
                    favorite,
                    palette
                )
            }

            // Because expanded reads menu.value during composition, any write to the state, from
            // here or from an item, shows or hides the dropdown.
            DropdownMenu(
                expanded = menu.value, onDismissRequest = { menu.value = false }) {
                LibraryCardMenuItems(
                    entry,
                    onArtwork,
                    onFavorite,
                    onFolder,
                    onPlaylist,
                    onNext,
                    onLongClick,
                    onRemoveFromList,
                    onDelete,
                    menu,
                    favorite,
                )
            }
        }
    }
}
