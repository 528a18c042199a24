/*
 * Builds one library card from a single holder of every value and callback it needs, and fills
 * LibraryCardBody's three slots. The play slot shows either a check box or a play button, the menu
 * slot an overflow button with its dropdown, and the content slot a seek bar. The menu and seek
 * bar are small classes that are built and invoked at once inside their slot lambdas. The menu's
 * open state is one MutableState shared by the button, the dropdown and every item, so any of them
 * can close it.
 */
package io.github.lordezo.pandora

import android.graphics.Bitmap
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color

internal class LibraryCardContent(
    private val entry: LibraryEntry,
    private val palette: LibraryPalette,
    private val layout: LibraryLayout,
    private val bitmap: State<Bitmap?>,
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
    private val source: Color?,
    private val backdrop: LibraryBackdrop
) {
    @Composable
    operator fun invoke() {
        // Reading bitmap.value here, inside composition, means a later change to the loaded
        // artwork recomposes the card with the new image.
        LibraryCardBody(
            entry = entry,
            bitmap = bitmap.value,
            palette = palette,
            layout = layout,
            play = {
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
            content = {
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

/** The card's play slot: a check box while selecting, else the play button. */
@Composable
internal fun LibraryCardSelectionContent(
    selectionMode: Boolean,
    selected: Boolean,
    onClick: () -> Unit,
    entry: LibraryEntry,
    playback: LibraryPlayback,
    palette: LibraryPalette,
    layout: LibraryLayout,
) {
    if (selectionMode) {
        // The new checked value is ignored: the box always shows selected as passed in and only
        // reports the tap through onClick.
        Checkbox(checked = selected, onCheckedChange = { onClick() })
    } else {
        // outlined depends only on the column count, so columns = 1 passes false and columns = 2
        // or more passes true.
        LibraryPlayButton(entry.uri, playback, palette, onClick, outlined = layout.columns > 1)
    }
}

@Composable
internal fun LibraryCardMenuIcon(favorite: Boolean, palette: LibraryPalette) {
    // A favorite entry shows a heart before the overflow glyph, so its status is visible without
    // opening the menu.
    Text(if (favorite) "♥⋮" else "⋮", color = palette.content)
}

/** The card menu; each item closes the menu first, then acts. */
@Composable
internal fun LibraryCardMenuItems(
    entry: LibraryEntry,
    onArtwork: () -> Unit,
    onFavorite: () -> Unit,
    onFolder: () -> Unit,
    onPlaylist: () -> Unit,
    onNext: () -> Unit,
    onLongClick: () -> Unit,
    onRemoveFromList: () -> Unit,
    onDelete: () -> Unit,
    menu: MutableState<Boolean>,
    favorite: Boolean,
) {
    @Composable
    fun item(label: String, action: () -> Unit) = DropdownMenuItem(text = { Text(label) }, onClick = { menu.value = false; action() })
    // The first label flips with favorite: when true it offers removing from favorites, and when
    // false it offers adding.
    item(if (favorite) "お気に入りから外す" else "お気に入りに追加", onFavorite)
    item("プレイリストに追加", onPlaylist)
    item("フォルダーへ移動", onFolder)
    item("次に再生", onNext)
    item("アートワークを変更", onArtwork)
    // The select item runs the same onLongClick callback that the card receives under that name.
    item("選択", onLongClick)
    item("このリストから外す", onRemoveFromList)
    // Imported entries are labelled as removal from the library and other entries as deletion, but
    // both run onDelete, so telling the two apart is left to that callback's owner.
    item(if (entry.imported) "ライブラリーから外す" else "削除", onDelete)
}
