/*
 * Draws the library screen body: a padded column with a rounded panel for the library controls on
 * top and a scrolling grid that takes the rest of the height. The grid shows album rows, folder
 * rows, headings and entry cards, with an index rail drawn over its right edge. All screen state
 * arrives as State and MutableState holders that the class reads and writes but does not create. A
 * composable caller must invoke the instance with the scaffold padding. Dragging the grid down at
 * its top expands the controls panel, and the rail's reset callback sets the sort back to title.
 */
package io.github.lordezo.pandora

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.unit.dp
import java.util.ArrayList
import kotlin.math.max

/**
 * Bundles every value the body needs so the composable call takes only the padding; the
 * MutableState fields are shared with the caller, so writes here, such as controlsExpanded or
 * indexLabel, show up wherever else those holders are read.
 */
internal class LibraryBodyContent(
    private val dark: Boolean,
    private val colors: ColorScheme,
    private val gridState: LazyGridState,
    private val controlsExpanded: MutableState<Boolean>,
    private val focusManager: FocusManager,
    private val keyboard: SoftwareKeyboardController?,
    private val wallpaper: State<android.graphics.Bitmap?>,
    private val preferences: Preferences,
    private val folderBrowsing: Boolean,
    private val collection: MutableState<String>,
    private val selected: MutableState<ArrayList<String>>,
    private val selecting: MutableState<Boolean>,
    private val albumBrowsing: Boolean,
    private val albumRoot: Boolean,
    private val onBack: () -> Unit,
    private val section: LibrarySection,
    private val currentAlbum: MusicAlbum?,
    private val folderRoot: Boolean,
    private val folderDialog: MutableState<Boolean>,
    private val playingEntry: LibraryEntry?,
    private val transport: LibraryPlayback,
    private val playingColor: Color?,
    private val resumeEntry: MutableState<LibraryEntry?>,
    private val context: Context,
    private val sortName: MutableState<String>,
    private val dubbedOnly: MutableState<Boolean>,
    private val visible: List<LibraryEntry>,
    private val sectionItems: List<LibraryEntry>,
    private val headerAccent: State<Color>,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val refresh: MutableIntState,
    private val sectionName: MutableState<String>,
    private val filter: MutableState<String>,
    private val search: MutableState<String>,
    private val editingAlbum: MutableState<String>,
    private val albumEditor: MutableState<Boolean>,
    private val importing: MutableState<Boolean>,
    private val collections: State<LibraryCollections>,
    private val searchExpanded: MutableState<Boolean>,
    private val searchFocus: FocusRequester,
    private val appearance: MutableState<Boolean>,
    private val importMenu: MutableState<Boolean>,
    private val pickerSection: MutableState<String>,
    private val picker: androidx.activity.compose.ManagedActivityResultLauncher<Array<String>, List<@JvmWildcard android.net.Uri>>,
    private val folderPicker: androidx.activity.compose.ManagedActivityResultLauncher<android.net.Uri?, android.net.Uri?>,
    private val organize: MutableState<Boolean>,
    private val layout: LibraryLayout,
    private val playback: State<PlaybackStatus>,
    private val addToList: MutableState<ArrayList<String>>,
    private val moveToFolder: MutableState<List<String>>,
    private val confirmBatch: MutableState<Boolean>,
    private val artworkTarget: MutableState<String>,
    private val artworkTitle: MutableState<String>,
    private val artworkAlbum: MutableState<String?>,
    private val artworkTrack: MutableState<String?>,
    private val playingArtwork: State<android.graphics.Bitmap?>,
    private val entries: MutableState<List<LibraryEntry>>,
    private val importedCount: MutableIntState,
    private val importNotice: MutableState<String>,
    private val shownAlbums: List<MusicAlbum>,
    private val backdrop: LibraryBackdrop,
    private val folderRows: List<LibraryFolderRow>,
    private val deletion: MutableState<LibraryEntry?>,
    private val indexTargets: Map<String, Int>,
    private val indexLabel: MutableState<String?>,
) {
    // Must be called from composition, for example as instance(padding) inside a scaffold content
    // lambda; the padding is applied before imePadding so system bars and the keyboard are both
    // kept clear.
    @Composable
    operator fun invoke(padding: PaddingValues) {
        // Children are stacked in order: the controls surface first at its natural height, then
        // the grid box weighted to fill what is left.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .imePadding()
                .padding(horizontal = 16.dp),
        ) {

            // A loaded wallpaper bitmap switches the panel from an opaque theme surface to
            // translucent glass with white content.
            val showWallpaper = wallpaper.value != null
            // The tint is derived from the app surface colour for the current dark or light mode
            // and passed through readableGlassTint.
            val tint = readableGlassTint(appSurfaceColor(dark))
            // The glass alpha is never lower than the tint's own alpha, and it rises as
            // preferences.glass falls: with glass 0.7 the floor is 0.3, so a tint at alpha 0.5
            // stays 0.5, while glass 0.2 lifts it to 0.8.
            val glassColor = tint.copy(
                alpha = max(
                    tint.alpha,
                    1f - preferences.glass,
                ),
            )
            // Without a wallpaper the panel uses the scheme's surface colour and the glass colour
            // is not used.
            val containerColor = if (!showWallpaper) {
                colors.surface
            } else {
                glassColor
            }

            // The rounded surface holds only the controls content; the grid is drawn outside it,
            // below it in the column.
            Surface(
                shape = RoundedCornerShape(20.dp),

                color = containerColor,
                contentColor = if (showWallpaper) {
                    // White is chosen for text and icons because the panel sits over an arbitrary
                    // wallpaper picture.
                    Color.White
                } else {
                    // Without a wallpaper the scheme's onSurface colour pairs with the surface
                    // colour chosen above.
                    colors.onSurface
                },
            ) {
                // The trailing () invokes the constructed content object at once, the same pattern
                // this class follows. The showWallpaper flag is passed first so the content can
                // match the panel's glass or opaque look.
                ThemedLibraryContent(
                    showWallpaper,
                    colors,
                    folderBrowsing,
                    collection,
                    selected,
                    selecting,
                    controlsExpanded,
                    focusManager,
                    keyboard,
                    albumBrowsing,
                    albumRoot,
                    onBack,
                    section,
                    currentAlbum,
                    folderRoot,
                    folderDialog,
                    preferences,
                    playingEntry,
                    transport,
                    playingColor,
                    resumeEntry,
                    context,
                    sortName,
                    dubbedOnly,
                    visible,
                    sectionItems,
                    headerAccent,
                    loading,
                    error,
                    refresh,
                    sectionName,
                    filter,
                    search,
                    editingAlbum,
                    albumEditor,
                    importing,
                    collections,
                    searchExpanded,
                    searchFocus,
                    appearance,
                    importMenu,
                    pickerSection,
                    picker,
                    folderPicker,
                    organize,
                    layout,
                    playback,
                    addToList,
                    moveToFolder,
                    confirmBatch,
                    artworkTarget,
                    artworkTitle,
                    artworkAlbum,
                    artworkTrack,
                    playingArtwork,
                    entries,
                    importedCount,
                    importNotice,
                )()
            }

            // Pulling the grid down at its top reveals the controls panel
            val controlsPull = rememberLibraryControlsPull(
                controlsExpanded.value,
                { gridState.canScrollBackward.not() },
                { controlsExpanded.value = true },
                { dismissSearch(controlsExpanded, focusManager, keyboard) },
            )

            // weight(1f) is available because this Box sits in the Column; it gives the grid all
            // height left under the controls surface, so the grid can scroll inside a bounded
            // area.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
            ) {
                // The column count comes from the layout. Album rows, folder rows and headings
                // ignore it by spanning the whole line, and only entries fill single cells.
                // The 24dp end padding keeps the last column clear of the index rail, which is
                // drawn later in the same Box and so sits on top. The nested scroll hook lets an
                // overscroll at the top open the controls.
                LazyVerticalGrid(
                    columns = GridCells.Fixed(layout.columns),
                    state = gridState,
                    contentPadding = PaddingValues(horizontal = 0.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(end = 24.dp, start = 0.dp)
                        .nestedScroll(controlsPull),
                    content = buildGridItems(
                        albumRoot,
                        shownAlbums,
                        folderRoot,
                        folderRows,
                        visible,
                        dark,
                        backdrop,
                        layout,
                        collection,
                        transport,
                        context,
                        sortName,
                        dubbedOnly,
                        selected,
                        selecting,
                        controlsExpanded,
                        focusManager,
                        keyboard,
                        headerAccent,
                        loading,
                        deletion,
                        addToList,
                        moveToFolder,
                        artworkTarget,
                        artworkTitle,
                        artworkAlbum,
                        artworkTrack,
                        resumeEntry,
                        collections,
                        error,
                        importing,
                        entries,
                    ),
                )
                // The rail receives the index targets and whether the grid is scrolling. Its first
                // callback resets the sort and closes the controls; its second stores the label it
                // reports into indexLabel for other code to read.
                LibraryIndexRail(
                    indexTargets,
                    { resetFilterAndDismiss(sortName, controlsExpanded, focusManager, keyboard) },
                    { label ->
                        indexLabel.value = label
                    },
                    gridState.isScrollInProgress,
                )
            }
        }
    }

    // Closes the controls panel and drops text focus. The pull connection calls this as its
    // collapse callback.
    private fun dismissSearch(
        setControlsExpanded: MutableState<Boolean>,
        manager: FocusManager,
        controller: SoftwareKeyboardController?,
    ) {
        setControlsExpanded.value = false
        // Passing false does not force the clear, so a focused element that has captured focus
        // keeps it.
        manager.clearFocus(false)
        // The keyboard controller can be null, in which case only the panel and focus are changed.
        controller?.hide()
    }

    // Prefixes album ids so their keys cannot clash with folder keys ("folder-row:…") or entry
    // URIs in the same grid, since lazy grid keys must be unique across all items; album id 7
    // becomes "album-row:7".
    private fun albumsKey(): (MusicAlbum) -> Any {
        return { album -> "album-row:${album.id}" }
    }

    // Returns the grid's content lambda rather than emitting items directly. The parameters share
    // names with the class fields and shadow them inside the body. Sections are added in a fixed
    // order: albums when albumRoot is set, folders plus an unfiled heading when folderRoot is set,
    // then the visible entries every time.
    private fun buildGridItems(
        albumRoot: Boolean,
        albums: List<MusicAlbum>,
        folderRoot: Boolean,
        folderRows: List<LibraryFolderRow>,
        visible: List<LibraryEntry>,
        dark: Boolean,
        backdrop: LibraryBackdrop,
        layout: LibraryLayout,
        collection: MutableState<String>,
        transport: LibraryPlayback,
        context: Context,
        sortName: MutableState<String>,
        dubbedOnly: MutableState<Boolean>,
        selected: MutableState<ArrayList<String>>,
        selecting: MutableState<Boolean>,
        controlsExpanded: MutableState<Boolean>,
        focusManager: FocusManager,
        keyboard: SoftwareKeyboardController?,
        headerAccent: State<Color>,
        loading: MutableState<Boolean>,
        deletion: MutableState<LibraryEntry?>,
        addToList: MutableState<ArrayList<String>>,
        moveToFolder: MutableState<List<String>>,
        artworkTarget: MutableState<String>,
        artworkTitle: MutableState<String>,
        artworkAlbum: MutableState<String?>,
        artworkTrack: MutableState<String?>,
        resumeEntry: MutableState<LibraryEntry?>,
        collections: State<LibraryCollections>,
        error: MutableState<String>,
        importing: MutableState<Boolean>,
        entries: MutableState<List<LibraryEntry>>,
    ): LazyGridScope.() -> Unit {
        return {
            // Each album takes a full line whatever the column count; the tile gets one action
            // that opens the album and one that navigates into it.
            if (albumRoot) {
                items(
                    items = albums,
                    key = albumsKey(),
                    span = { GridItemSpan(this.maxLineSpan) },
                ) { album ->
                    LibraryAlbumTile(
                        album,
                        dark,
                        backdrop,
                        layout,
                        OpenAlbumAction(album, transport, context, collection, sortName, dubbedOnly),
                        NavigateAlbumAction(album, focusManager, keyboard, collection, selected, selecting, controlsExpanded),
                    )
                }
                // The empty-albums placeholder depends only on the list being empty; unlike the
                // unfiled note below, the loading flag is not checked.
                if (albums.isEmpty()) {
                    item(
                        key = "albums-empty",
                        span = { GridItemSpan(this.maxLineSpan) },
                    ) {
                        // The item's LazyGridItemScope is passed on explicitly because the
                        // placeholder object is invoked like a function with a receiver argument.
                        AlbumsEmptyItem(dark, backdrop)(this)
                    }
                }
            }
            // Folder rows are built by index so each row's content object can read its own row
            // from the shared folderRows list.
            if (folderRoot) {
                items(
                    count = folderRows.size,
                    key = { i -> "folder-row:${folderRows[i].id}" },
                    span = { GridItemSpan(this.maxLineSpan) },
                ) { i ->
                    FolderItemContent(folderRows, dark, backdrop, collection, selected, selecting, controlsExpanded, focusManager, keyboard, headerAccent)(this, i)
                }
                // The hint row replaces the folder list only when there are no folder rows at all.
                if (folderRows.isEmpty()) {
                    item(
                        key = "no-folders",
                        span = { GridItemSpan(this.maxLineSpan) },
                    ) {
                        FolderHintItem(dark, backdrop)(this)
                    }
                }
                // The unfiled heading is added in folder root even when there are no unfiled
                // entries, so the count it shows can be zero.
                item(
                    key = "unfiled-heading",
                    span = { GridItemSpan(this.maxLineSpan) },
                ) {
                    UnsortedCountItem(visible, dark, backdrop)(this)
                }
                // The empty note is held back while loading is true, so an unfinished load does
                // not show as having no unsorted files.
                if (visible.isEmpty() && !loading.value) {
                    item(
                        key = "unfiled-empty",
                        span = { GridItemSpan(this.maxLineSpan) },
                    ) {
                        NoUnsortedFilesItem(dark, backdrop)(this)
                    }
                }
            }
            // Entries are keyed by URI, so every URI in visible must be distinct or the grid
            // rejects the duplicate key. With no span given each entry fills one cell, giving
            // layout.columns cards per line.
            items(
                count = visible.size,
                key = { i -> visible[i].uri },
            ) { i ->
                LibraryCardItem(
                    visible, collection, dark, backdrop, transport, layout, deletion, controlsExpanded, selecting,
                    selected, addToList, moveToFolder, artworkTarget, artworkTitle, artworkAlbum, artworkTrack,
                    resumeEntry, context, sortName, dubbedOnly, collections, error, importing, entries,
                )(this, i)
            }
        }
    }

    // Same dismissal as dismissSearch, preceded by a sort reset; the index rail's first callback
    // calls this.
    private fun resetFilterAndDismiss(
        sortName: MutableState<String>,
        setControlsExpanded: MutableState<Boolean>,
        manager: FocusManager,
        controller: SoftwareKeyboardController?,
    ) {
        // The sort is set before the panel closes, so the grid is already bound to the new order
        // once the controls have collapsed.
        sortName.value = "TITLE"
        setControlsExpanded.value = false
        manager.clearFocus(false)
        controller?.hide()
    }

}
