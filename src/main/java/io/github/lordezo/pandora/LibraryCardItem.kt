/*
 * Acts as the item content of a lazy grid: for each index it reads the entry, works out its
 * favourite and selection marks, and draws one card. Every card action is an object built from the
 * entry and the shared MutableState holders the screen owns. The actions change the screen by
 * writing those holders, for example the pending deletion, the selection or the artwork target,
 * and the screen reacts to the writes. The card colours come from its artwork through
 * libraryThumbnailColor and libraryPalette. The only state a card keeps itself is its remembered
 * menu flag.
 */
package io.github.lordezo.pandora

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Draws one library card per grid index and builds that card's callbacks from the shared screen
 * state.
 */
class LibraryCardItem(
    private val items: List<Any?>,
    private val collectionState: MutableState<String>,
    private val dark: Boolean,
    private val backdrop: LibraryBackdrop,
    private val playback: LibraryPlayback,
    private val layout: LibraryLayout,
    private val deletionState: MutableState<LibraryEntry?>,
    private val controlsExpandedState: MutableState<Boolean>,
    private val selectingState: MutableState<Boolean>,
    private val selectedState: MutableState<ArrayList<String>>,
    private val addToListState: MutableState<ArrayList<String>>,
    private val moveToFolderState: MutableState<List<String>>,
    private val artworkTargetState: MutableState<String>,
    private val artworkTitleState: MutableState<String>,
    private val artworkAlbumState: MutableState<String?>,
    private val artworkTrackState: MutableState<String?>,
    private val resumeEntryState: MutableState<LibraryEntry?>,
    private val context: Context,
    private val sortNameState: MutableState<String>,
    private val dubbedOnlyState: MutableState<Boolean>,
    private val collectionsState: State<LibraryCollections>,
    private val errorState: MutableState<String>,
    private val importingState: MutableState<Boolean>,
    private val entriesState: MutableState<List<LibraryEntry>>,
) : @Composable (LazyGridItemScope, Int) -> Unit {
    /**
     * The grid calls this once per card with its item scope and index. The scope is passed into
     * the actions that take it, and it is also a key of their remember calls.
     */
    @Composable
    override fun invoke(inGrid: LazyGridItemScope, index: Int) {
        // Every item in this list must be a LibraryEntry; any other element fails this cast.
        val entry = items[index] as LibraryEntry
        // Favorites and selection are matched by uri, so entries sharing a uri show the same
        // marks.
        val favorite = entry.uri in collectionsState.value.favorites
        // Selection is a list of uris, so the check scans it, and a card shows as selected while
        // its uri is anywhere in that list.
        val selected = entry.uri in selectedState.value
        // Reading the state here makes each card recompose when selection mode turns on or off.
        val selecting = selectingState.value
        // Stays null when no playlist id equals the open collection id.
        val collection = collectionsState.value.playlists.find { playlist ->
            playlist.id == collectionState.value
        }
        // Only offered while one of the user's playlists is open
        val removeFromList = collection
            ?.let {
                // The remember keys decide when the action is rebuilt; a new entry or scope gives
                // a fresh lambda.
                remember(inGrid, collectionState, entry) {
                    RemoveFromCollectionAction(inGrid, entry, collectionState, errorState)
                }
            }
        // The delete action is rebuilt only when the entry or the deletion holder changes.
        val delete = remember(deletionState, entry) {
            DeleteEntryAction(entry, importingState, deletionState)
        }
        val select = remember(
            controlsExpandedState,
            selectingState,
            selectedState,
            entry,
        ) {
            // The same select object serves the card's long click and the content's onLongClick,
            // so both enter or toggle selection the same way.
            ToggleSelectionAction(entry, controlsExpandedState, selectingState, selectedState)
        }
        // The favourite action reports problems through errorState and is rebuilt when the grid
        // scope or entry changes.
        val toggleFavorite = remember(inGrid, entry) {
            FavoriteAction(inGrid, entry, errorState)
        }
        val addToList = remember(addToListState, entry) {
            // Adding to a list only hands the entry to addToListState, the holder the screen
            // reads.
            AddToListAction(entry, addToListState)
        }
        val playNext = remember(inGrid, playback, entry) {
            // Play-next is built against the playback passed in, so a different playback object
            // gives a new action.
            PlayNextAction(inGrid, playback, entry, errorState)
        }
        val moveToFolder = remember(moveToFolderState, entry) {
            // Moving to a folder only hands the entry to moveToFolderState, the holder the screen
            // reads.
            MoveToFolderAction(entry, moveToFolderState)
        }
        val editArtwork = remember(
            artworkTargetState,
            artworkTitleState,
            artworkAlbumState,
            artworkTrackState,
            entry,
        ) {
            // The artwork action receives all four artwork holders, which describe the target to
            // the artwork editor.
            EditArtworkAction(
                entry,
                artworkTargetState,
                artworkTitleState,
                artworkAlbumState,
                artworkTrackState,
            )
        }
        // The click action is recreated only when one of these keys changes, not on every
        // recomposition.
        val click = remember(
            selectingState,
            controlsExpandedState,
            selectedState,
            entry,
            playback,
            resumeEntryState,
            collectionState,
            context,
            sortNameState,
            dubbedOnlyState,
        ) {
            // This one click object is passed both to combinedClickable and to the content's
            // onClick, so a tap anywhere on the card runs the same action.
            ItemClickAction(
                entry,
                selectingState,
                controlsExpandedState,
                selectedState,
                playback,
                entriesState,
                resumeEntryState,
                context,
                collectionState,
                sortNameState,
                dubbedOnlyState,
            )
        }
        // The card's colours follow its artwork, as the appearance preview's do.
        val artwork = rememberLibraryArtwork(entry)
        // The colour source is recomputed only when the artwork bitmap changes. It stays null
        // until artwork exists, and libraryPalette then receives null.
        val source = remember(artwork.value) { artwork.value?.let(::libraryThumbnailColor) }
        // The palette is rebuilt when the source colour or the dark theme flag changes.
        val palette = remember(source, dark) { libraryPalette(source, dark) }
        // Each card keeps its own menu flag, and the content opens and closes the menu through it.
        val menu = remember { mutableStateOf(false) }
        // In DETAILS an unselected card has no border. A selected card gets a 3dp border at full
        // alpha. Every other card gets 1dp at 0.25 alpha.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .libraryCardGlass(palette = palette, backdrop = backdrop)
                .combinedClickable(onLongClick = select, onClick = click),
            shape = RoundedCornerShape(16.dp),
            color = Color.Transparent,
            contentColor = palette.content,
            border = if (layout == LibraryLayout.DETAILS && !selected) null else BorderStroke(if (selected) 3.dp else 1.dp, palette.content.copy(alpha = if (selected) 1f else 0.25f)),
        ) {
            // The call builds the content and the trailing () draws it. Without an open playlist,
            // removeFromList is null and becomes a no-op.
            LibraryCardContent(
                entry = entry,
                palette = palette,
                layout = layout,
                bitmap = artwork,
                selectionMode = selecting,
                selected = selected,
                onClick = click,
                playback = playback,
                menu = menu,
                favorite = favorite,
                onArtwork = editArtwork,
                onFavorite = toggleFavorite,
                onFolder = moveToFolder,
                onPlaylist = addToList,
                onNext = playNext,
                onLongClick = select,
                onRemoveFromList = removeFromList ?: {},
                onDelete = delete,
                source = source,
                backdrop = backdrop,
            )()
        }
    }
}
