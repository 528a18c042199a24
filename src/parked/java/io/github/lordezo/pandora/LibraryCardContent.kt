package io.github.lordezo.pandora

import android.graphics.Bitmap
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color

/**
 * Builds a card by giving LibraryCardBody three slots: selection, menu and seek bar. It takes
 * every menu callback only to pass it on unchanged.
 */
internal class LibraryCardContent(
    private val entry: LibraryEntry,
    private val palette: LibraryPalette,
    private val layout: LibraryLayout,
    private val bitmap: State<Bitmap>,
    private val selectionMode: Boolean,
    private val selected: Boolean,
    private val onClick: () -> Unit,
    private val playback: LibraryPlayback,
    private val menu: MutableState<Boolean>,
    private val favorite: Boolean,
    private val onArtwork: () -> Unit,
    private val onFavorite: () -> Unit,
    private val onFolder: () -> Unit,
    private val onPlaylist: () -> Unit,
    private val onNext: () -> Unit,
    private val onLongClick: () -> Unit,
    private val onRemoveFromList: () -> Unit,
    private val onDelete: () -> Unit,
    private val source: Color,
    private val backdrop: LibraryBackdrop
) {
    /**
     * The slot lambdas build a fresh wrapper on each composition and call it right away with `()`.
     * Without that call, nothing would be drawn.
     */
    @Composable
    operator fun invoke() {
        // Reading `bitmap.value` here ties this scope to that State, so a new bitmap recomposes
        // the card.
        LibraryCardBody(
            entry = entry,
            bitmap = bitmap.value,
            palette = palette,
            layout = layout,
            selection = {
                LibraryCardSelectionContent(
                    selectionMode,
                    selected,
                    onClick,
                    entry,
                    playback,
                    palette,
                    layout
                )
            },
            menu = {
                LibraryCardOverflowMenu(
                    entry = entry,
                    menu = menu,
                    favorite = favorite,
                    palette = palette,
                    onArtwork = onArtwork,
                    onFavorite = onFavorite,
                    onFolder = onFolder,
                    onPlaylist = onPlaylist,
                    onNext = onNext,
                    onLongClick = onLongClick,
                    onRemoveFromList = onRemoveFromList,
                    onDelete = onDelete
                )()
            },
            seek = {
                LibraryCardSeekBar(
                    selectionMode,
                    playback,
                    entry,
                    palette,
                    source,
                    backdrop,
                    layout
                )()
            }
        )
    }
}
