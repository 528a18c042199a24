/*
 * Shows the saved media library with wallpaper-tinted glass cards. LibraryActivity themes itself
 * from Store preferences and hosts LibraryScreen, which keeps browsing, selection and dialog state
 * as Compose states. LibraryScreen reloads entries from LibraryRepository whenever a refresh
 * counter or saved metadata changes. Chains of remember blocks then derive the section, album,
 * folder, visible and index lists, and pass them with the state holders to LibraryBodyContent and
 * the dialogs. The top-level helpers read and write those same holders to navigate collections,
 * open the player, toggle selection, import picked files and watch Downloads. LibraryCard draws
 * one entry with its art, metadata and action menu.
 */
package io.github.lordezo.pandora

import android.content.Context
import android.content.Intent
import android.database.ContentObserver
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.DriveFileMove
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Widgets
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Hosts LibraryScreen and brackets each visible period with BubbleRuntime: enter on start, sync on
 * each resume, leave on stop.
 */
class LibraryActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            // Collected with the lifecycle, so preference changes such as dark mode recompose the
            // theme while the activity is started.
            val state by Store.state.collectAsStateWithLifecycle()
            // Keyed on the whole state, so the lambda is rebuilt on any state change; SideEffect
            // then reapplies it after every successful composition.
            val updateBars = remember(this, state) {
                {
                    val controller = WindowCompat.getInsetsController(window, window.decorView)
                    // Light-appearance bars are requested only in the light theme, so the system
                    // draws dark bar icons on the light background and light icons in dark mode.
                    controller.isAppearanceLightStatusBars = !state.preferences.dark
                    controller.isAppearanceLightNavigationBars = !state.preferences.dark
                }
            }
            SideEffect(updateBars)
            MaterialTheme(colorScheme = if (state.preferences.dark) darkColorScheme() else lightColorScheme()) {
                // Passing finish as onBack means back at the top level, outside folders and
                // albums, closes the activity.
                LibraryScreen(state.preferences, ::finish)
            }
        }
    }

    override fun onStart() {
        super.onStart()
        BubbleRuntime.enter(this)
    }

    override fun onResume() {
        super.onResume()
        BubbleRuntime.sync(this)
    }

    override fun onStop() {
        super.onStop()
        BubbleRuntime.leave(this)
    }
}

// Library screen: loads the saved entries, keeps the browsing state and hosts the library dialogs.
@Composable
fun LibraryScreen(preferences: Preferences, onBack: () -> Unit) {
    val dark = preferences.dark
    val layout = LibraryLayout.fromId(preferences.libraryLayout)
    val gridState = rememberLazyGridState()
    val wallpaperState = rememberWallpaper(preferences.wallpaper)
    val wallpaper by wallpaperState
    // The accent comes from the wallpaper when one is loaded, else from the fixed fallback colour,
    // and readableBadgeColor adjusts either; it is recomputed only when the wallpaper or dark mode
    // changes.
    val targetAccent = remember(wallpaper, dark) {
        readableBadgeColor(wallpaper?.let { accentColor(it, dark) } ?: Color(0xFF4388FF))
    }
    // Animated, so a new wallpaper fades the header accent toward the new colour instead of
    // jumping.
    val headerAccentState = animateColorAsState(targetAccent, label = "library-header-accent")
    val headerAccent by headerAccentState
    // Written by onGloballyPositioned on the root box in window coordinates; the backdrop uses it
    // so card glass can line up with the wallpaper behind it.
    var wallpaperBounds by remember { mutableStateOf(Rect.Zero) }
    // Blurred copy of the wallpaper; stays unblurred when blur is off.
    val frostedWallpaper by produceState(initialValue = null as Bitmap?, wallpaper, preferences.libraryBlur) {
        val bitmap = wallpaper
        // The blur setting is clamped to 0..20: a stored 35 blurs at 20, and -3 becomes 0, which
        // keeps the unblurred bitmap.
        val radius = preferences.libraryBlur.coerceIn(0, 20)
        value = if (bitmap != null && radius != 0) {
            // The blur runs on the Default dispatcher; produceState cancels an unfinished run when
            // the wallpaper or blur key changes, and the value stays null until the first result
            // arrives.
            withContext(Dispatchers.Default) { frostedWallpaperBlur(bitmap, radius) }
        } else {
            bitmap
        }
    }
    // Rebuilt only when one of the five inputs changes, so cards share one backdrop object between
    // those changes.
    val backdrop = remember(frostedWallpaper, wallpaperBounds, preferences.opacity, dark, preferences.libraryGlass) {
        LibraryBackdrop(
            frostedWallpaper,
            wallpaperBounds,
            preferences.opacity,
            appBackgroundColor(dark),
            preferences.libraryGlass,
        )
    }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Most screen state is kept as a holder plus a delegated variable. The holder goes to
    // LibraryBodyContent and the helpers below so they write the values this function reads.
    // remember versus rememberSaveable decides what survives recreation: entries, loading and
    // import progress do not, while navigation, search and dialogs do.
    val entriesState = remember { mutableStateOf(emptyList<LibraryEntry>()) }
    var entries by entriesState
    val refreshState = remember { mutableIntStateOf(0) }
    var refresh by refreshState
    val loadingState = remember { mutableStateOf(true) }
    var loading by loadingState
    val importingState = remember { mutableStateOf(false) }
    val importing by importingState
    // Saveable, so an open import menu reopens after rotation even though the entries are
    // reloaded.
    val importMenuState = rememberSaveable { mutableStateOf(false) }
    val importMenu by importMenuState
    val importNoticeState = remember { mutableStateOf("") }
    val importedCountState = remember { mutableIntStateOf(0) }
    val errorState = remember { mutableStateOf("") }
    var error by errorState
    val filterState = rememberSaveable { mutableStateOf("すべて") }
    val filter by filterState
    // Stored as a name so it can be saved; LibrarySection.valueOf throws for any string that is
    // not a constant name, so the default must stay one.
    val sectionNameState = rememberSaveable { mutableStateOf("VIDEO") }
    val sectionName by sectionNameState
    val section = LibrarySection.valueOf(sectionName)
    // Seeded from the section only on first composition; afterwards it changes only through its
    // holder, and the file-picker import reads it.
    val pickerSectionState = rememberSaveable { mutableStateOf(sectionName) }
    val albumEditorState = rememberSaveable { mutableStateOf(false) }
    var albumEditor by albumEditorState
    // A blank target means the artwork editor is closed; any non-blank key opens it, as checked
    // further down.
    val artworkTargetState = rememberSaveable { mutableStateOf("") }
    var artworkTarget by artworkTargetState
    val artworkTitleState = rememberSaveable { mutableStateOf("") }
    val artworkTitle by artworkTitleState
    val artworkAlbumState = rememberSaveable { mutableStateOf<String?>(null) }
    val artworkAlbum by artworkAlbumState
    val artworkTrackState = rememberSaveable { mutableStateOf<String?>(null) }
    val artworkTrack by artworkTrackState
    val editingAlbumState = rememberSaveable { mutableStateOf("") }
    val editingAlbum by editingAlbumState
    val searchState = rememberSaveable { mutableStateOf("") }
    val search by searchState
    val searchExpandedState = rememberSaveable { mutableStateOf(false) }
    val controlsExpandedState = rememberSaveable { mutableStateOf(false) }
    val searchFocus = remember { FocusRequester() }
    val focusManager = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current
    val appearanceState = rememberSaveable { mutableStateOf(false) }
    var appearance by appearanceState
    // Saved with LibraryEntrySaver, so a pending delete dialog survives recreation; null means no
    // dialog.
    val deletionState = rememberSaveable(stateSaver = LibraryEntrySaver) { mutableStateOf<LibraryEntry?>(null) }
    var deletion by deletionState
    val playbackState = PlaybackRuntime.state.collectAsStateWithLifecycle()
    val playback by playbackState
    val transport = rememberLibraryPlayback()
    val collectionsState = LibraryExtras.state.collectAsStateWithLifecycle()
    val collections by collectionsState
    val batch by LibraryBatchDeletion.state.collectAsStateWithLifecycle()
    val folderDialogState = rememberSaveable { mutableStateOf(false) }
    var folderDialog by folderDialogState
    // A non-empty list both opens the move dialog and names the items to move.
    val moveToFolderState = rememberSaveable { mutableStateOf<List<String>>(ArrayList()) }
    var moveToFolder by moveToFolderState
    // Collection encodes the place being browsed: the empty string is the top level, albums is the
    // album list, LIBRARY_FOLDER_ROOT is the folder root, and ids starting with folder: are single
    // folders.
    val collectionState = rememberSaveable { mutableStateOf("") }
    var collection by collectionState
    val folderBrowsing = isFolderCollection(collection)
    val folderRoot = collection == LIBRARY_FOLDER_ROOT
    val albumBrowsing = isAlbumCollection(collection)
    val albumRoot = collection == "albums"
    val sortNameState = rememberSaveable { mutableStateOf("NEWEST") }
    var sortName by sortNameState
    // Plain remember: a chosen index letter is not restored after recreation.
    val indexLabelState = remember { mutableStateOf<String?>(null) }
    val indexLabel by indexLabelState
    val sort = LibrarySort.valueOf(sortName)
    val dubbedOnlyState = rememberSaveable { mutableStateOf(false) }
    var dubbedOnly by dubbedOnlyState
    val organizeState = rememberSaveable { mutableStateOf(false) }
    var organize by organizeState
    // Selection lists are always replaced by new lists, never mutated in place, so the state write
    // is what triggers recomposition.
    val selectedState = rememberSaveable { mutableStateOf(ArrayList<String>()) }
    var selected by selectedState
    val selectingState = rememberSaveable { mutableStateOf(false) }
    var selecting by selectingState
    val addToListState = rememberSaveable { mutableStateOf(ArrayList<String>()) }
    var addToList by addToListState
    val confirmBatchState = rememberSaveable { mutableStateOf(false) }
    var confirmBatch by confirmBatchState
    val resumeEntryState = rememberSaveable(stateSaver = LibraryEntrySaver) { mutableStateOf<LibraryEntry?>(null) }
    var resumeEntry by resumeEntryState

    // Back leaves folder and album browsing only while no dialog is open.
    val handleBack = (folderBrowsing || albumBrowsing) && artworkTarget.isBlank() && !importMenu && !albumEditor &&
        !folderDialog && moveToFolder.isEmpty() && !organize && !appearance && deletion == null &&
        !confirmBatch && resumeEntry == null && addToList.isEmpty()

    // When handleBack is false, back reaches the open dialog or the activity's own handling, which
    // finishes it.
    BackHandler(enabled = handleBack) {
        libraryScreenNavigateBack(folderBrowsing, albumBrowsing, albumRoot, onBack, collectionState, focusManager, keyboard, selectedState, selectingState, controlsExpandedState)
    }
    // Each change of collection starts the new list from the top.
    LaunchedEffect(collection) { gridState.scrollToItem(0) }
    LaunchedEffect(collection, collections.folders) {
        // If the folder being shown no longer exists, for example after it was deleted, the screen
        // falls back to the folder root; keying on the folder list makes a deletion trigger this
        // check.
        if (collection.startsWith("folder:") && collections.folders.none { it.id == collection }) {
            libraryScreenNavigateCollection(focusManager, keyboard, collectionState, selectedState, selectingState, controlsExpandedState, LIBRARY_FOLDER_ROOT)
        }
    }
    LaunchedEffect(batch?.deleted) {
        // Items removed by a batch deletion leave the list and the selection at once, without
        // waiting for the next reload.
        val deleted = batch?.deleted.orEmpty()
        if (deleted.isNotEmpty()) {
            entries = entries.filterNot { it.uri in deleted }
            selected = ArrayList(selected.filterNot { it in deleted })
        }
    }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // A cancelled picker returns an empty list, which libraryScreenOnFilesPicked ignores.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        libraryScreenOnFilesPicked(scope, context, importingState, importedCountState, importNoticeState, errorState, pickerSectionState, refreshState, uris)
    }
    val folderPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        libraryScreenOnFolderPicked(scope, context, importingState, importedCountState, importNoticeState, errorState, refreshState, uri)
    }
    // A Downloads change or each ON_START bumps refresh, which reloads the entries. The observers
    // are removed on dispose so a replaced lifecycle or context is not held.
    DisposableEffect(lifecycle, context) {
        libraryScreenObserveLibrary(context, lifecycle, refreshState)
    }
    // Metadata changes also trigger a reload, alongside the refresh counter.
    val metadata by SavedAudioMetadata.changes.collectAsStateWithLifecycle()
    LaunchedEffect(refresh, metadata) {
        loading = true
        // CancellationException is rethrown so a newer refresh can cancel an older load without an
        // error message; any other failure sets the message and logs it while the previous entries
        // stay shown.
        try {
            entries = LibraryRepository.load(context)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error = "一覧を読み込めませんでした。「更新」で再試行してください。"
            AppLog.error("ライブラリー", e)
        } finally {
            loading = false
        }
    }
    val sectionItems = remember(entries, section) {
        sectionEntries(entries, section)
    }
    val albums = remember(entries, collections) {
        libraryAlbums(entries, collections)
    }
    val shownAlbums = remember(albums, search) {
        // Case-insensitive match on album name, artist, or any track's title or artist; an empty
        // search matches every album because every string contains the empty string.
        albums.filter { album ->
            album.name.contains(search, true) ||
                album.artist.contains(search, true) ||
                album.tracks.any { it.title.contains(search, true) || it.artist.contains(search, true) }
        }.sortedBy { libraryTitleKey(it.name) }
    }
    val currentAlbum = albums.firstOrNull { it.matches(collection) }
    // When the collection matches an album under a value other than its id, the collection is
    // rewritten to that id, so later lookups and saved state use the id form.
    LaunchedEffect(collection, currentAlbum?.id) {
        if (currentAlbum != null && collection != currentAlbum.id) collection = currentAlbum.id
    }
    val filtered = remember(filter, sectionItems, search) {
        // No extra entries are passed in the second argument, so only the section's items are
        // filtered.
        libraryEntries(sectionItems, emptyList(), filter, search)
    }
    val visible = remember(filtered, collections, collection, sort, dubbedOnly) {
        organizedLibrary(filtered, collections, collection, sort, dubbedOnly)
    }
    // Folders stay listed while none of their items are loaded or one of them is in the current section.
    val folderRows = remember(filtered, collections, dubbedOnly, sectionItems, entries, sort) {
        // Sets give constant-time membership tests inside the per-folder checks below.
        val loaded = entries.map { it.uri }.toSet()
        val inSection = sectionItems.map { it.uri }.toSet()
        val rows = libraryFolderRows(filtered, collections, dubbedOnly).filter { row ->
            val playlist = collections.folders.first { it.id == row.id }
            // A folder none of whose items are loaded stays; a folder with at least one item in
            // this section stays; a folder whose loaded items all lie in other sections is hidden.
            playlist.uris.none { it in loaded } || playlist.uris.any { it in inSection }
        }
        // Only the title sort reorders folders; every other sort keeps the order libraryFolderRows
        // returned.
        if (sort == LibrarySort.TITLE) rows.sortedBy { libraryTitleKey(it.name) } else rows
    }
    // The rows must follow the grid's item order, because a row's position becomes the item index
    // used for scrolling. At the folder root, 2 folders and 3 unfiled items give folders at 0 and
    // 1, the heading at 2 and items at 3 to 5. With no folders a single placeholder takes index 0.
    val indexRows = remember(albumRoot, folderRoot, shownAlbums, folderRows, visible) {
        when {
            albumRoot -> shownAlbums.map { LibraryIndexRow("album-row:" + it.id, it.name) }
            folderRoot -> {
                val folderIndex = if (folderRows.isEmpty()) {
                    listOf(LibraryIndexRow("no-folders", ""))
                } else {
                    folderRows.map { LibraryIndexRow("folder-row:" + it.id, it.name) }
                }
                folderIndex + LibraryIndexRow("unfiled-heading", "") + visible.map { LibraryIndexRow(it.uri, it.title) }
            }
            else -> visible.map { LibraryIndexRow(it.uri, it.title) }
        }
    }
    val indexTargets = remember(indexRows) { libraryIndexTargets(indexRows) }
    LaunchedEffect(indexLabel, indexRows) {
        // Keyed on the rows too, so a held index label scrolls again when the list changes;
        // unknown labels do nothing.
        indexLabel?.let { label -> libraryIndexTargets(indexRows)[label]?.let { gridState.scrollToItem(it) } }
    }
    // Null when nothing is playing or the playing item is not among the loaded entries; then the
    // scheme falls back to colours without an artwork tint.
    val playingEntry = entries.firstOrNull { it.uri == playback.uri }
    val playingArtworkState = rememberLibraryArtwork(playingEntry)
    val playingArtwork by playingArtworkState
    // The playing item's artwork colour tints the whole screen's colour scheme below.
    val playingColor = remember(playingArtwork) { playingArtwork?.let { libraryThumbnailColor(it) } }
    val colors = remember(playingColor, dark) {
        libraryColorScheme(playingColor, dark, appBackgroundColor(dark))
    }

    MaterialTheme(colorScheme = colors) {
        Box(
            Modifier.fillMaxSize().onGloballyPositioned {
                val position = it.positionInWindow()
                wallpaperBounds = Rect(position.x, position.y, position.x + it.size.width, position.y + it.size.height)
            },
        ) {
            WallpaperLayer(wallpaper, preferences, Modifier.fillMaxSize())
            // The transparent scaffold lets the wallpaper layer show through; LibraryBodyContent
            // returns the content function, which is called with the scaffold padding.
            Scaffold(containerColor = Color.Transparent) { padding ->
                LibraryBodyContent(
                    dark, colors, gridState, controlsExpandedState, focusManager, keyboard, wallpaperState,
                    preferences, folderBrowsing, collectionState, selectedState, selectingState, albumBrowsing,
                    albumRoot, onBack, section, currentAlbum, folderRoot, folderDialogState, playingEntry, transport,
                    playingColor, resumeEntryState, context, sortNameState, dubbedOnlyState, visible, sectionItems,
                    headerAccentState, loadingState, errorState, refreshState, sectionNameState, filterState,
                    searchState, editingAlbumState, albumEditorState, importingState, collectionsState,
                    searchExpandedState, searchFocus, appearanceState, importMenuState, pickerSectionState, picker,
                    folderPicker, organizeState, layout, playbackState, addToListState, moveToFolderState,
                    confirmBatchState, artworkTargetState, artworkTitleState, artworkAlbumState, artworkTrackState,
                    playingArtworkState, entriesState, importedCountState, importNoticeState, shownAlbums, backdrop,
                    folderRows, deletionState, indexTargets, indexLabelState,
                )(padding)
            }
        }
        if (appearance) {
            // The preview uses the playing item, else the first visible one, and up to six visible
            // items as samples.
            LibraryAppearanceDialog(
                wallpaper,
                preferences,
                playingEntry ?: visible.firstOrNull(),
                headerAccent,
                colors,
                Store::preferences,
                { appearance = false },
                visible.take(6),
            )
        }
        if (artworkTarget.isNotBlank()) {
            // Keying on the target resets the editor's own state whenever another album or track
            // is edited.
            key(artworkTarget) {
                LibraryArtworkEditor(artworkTarget, artworkTitle, entries.firstOrNull { it.uri == artworkTrack }, artworkAlbum) { artworkTarget = "" }
            }
        }
        // The update prompt is shown only while no dialog, import, error, batch deletion or
        // pending resume is on screen.
        UpdatePrompt(
            artworkTarget.isBlank() && !importMenu && !albumEditor && !appearance && deletion == null &&
                !importing && error.isBlank() && !organize && addToList.isEmpty() && !confirmBatch &&
                resumeEntry == null && batch == null && !folderDialog && moveToFolder.isEmpty(),
        )
        if (albumEditor) {
            LibraryAlbumEditor(
                entries,
                collections.albums.firstOrNull { it.id == editingAlbum },
                { id ->
                    albumEditor = false
                    // After saving, the editor closes and browsing moves to the album it returns.
                    libraryScreenNavigateCollection(focusManager, keyboard, collectionState, selectedState, selectingState, controlsExpandedState, id)
                },
            ) { albumEditor = false }
        }
        if (folderDialog) {
            // Browse mode: picking a folder navigates there; the same dialog with a list of uris
            // below moves items instead.
            LibraryFolderDialog(
                collection,
                { id -> libraryScreenNavigateCollection(focusManager, keyboard, collectionState, selectedState, selectingState, controlsExpandedState, id) },
                { folderDialog = false },
            )
        }
        if (moveToFolder.isNotEmpty()) {
            // A completed move closes the dialog and leaves selection mode with an empty
            // selection.
            LibraryFolderDialog(collection, {}, { moveToFolder = ArrayList() }, moveToFolder) {
                moveToFolder = ArrayList()
                selected = ArrayList()
                selecting = false
            }
        }
        if (organize) {
            // The last argument tells the dialog whether the video section is shown.
            LibraryOrganizeDialog(
                collection,
                sort,
                dubbedOnly,
                { id -> libraryScreenNavigateCollection(focusManager, keyboard, collectionState, selectedState, selectingState, controlsExpandedState, id) },
                { sortName = it.name },
                { dubbedOnly = it },
                { organize = false },
                section == LibrarySection.VIDEO,
            )
        }
        if (addToList.isNotEmpty()) {
            // Adding the selection to a playlist clears it and leaves selection mode, as a move
            // does.
            AddToPlaylistDialog(addToList, { addToList = ArrayList() }) {
                addToList = ArrayList()
                selected = ArrayList()
                selecting = false
            }
        }
        resumeEntry?.let { entry ->
            val position = LibraryExtras.position(entry.uri, entry.durationMs)
            // The saved position is read again on each recomposition; choosing a start launches
            // the player and closes the dialog.
            ResumePlaybackDialog(entry, position, { start ->
                resumeEntry = null
                libraryScreenLaunchPlayer(transport, context, collectionState, sortNameState, dubbedOnlyState, entry.uri, start)
            }) { resumeEntry = null }
        }
        if (confirmBatch) {
            AlertDialog(
                onDismissRequest = { confirmBatch = false },
                confirmButton = { BatchDeleteConfirmButton(context, selectedState, confirmBatchState, entriesState) },
                dismissButton = { BatchDeleteDismissButton(confirmBatchState) },
                title = { BatchDeleteTitle(selectedState) },
                text = { BatchDeleteText() },
            )
        }
        // Composed always, regardless of the dialog flags above.
        BatchDeletionProgress()
        deletion?.let { target ->
            key(target.uri) {
                LibraryDeleteDialog(target, { deletion = null }) {
                    // After a confirmed delete, the item is dropped locally at once and the
                    // refresh counter is bumped so a reload confirms the list.
                    entries = entries.filterNot { it.uri == target.uri }
                    refresh++
                }
            }
        }
    }
}

private fun libraryScreenLambda5(state: MutableState<Rect?>) = state.value

private fun libraryScreenEntries(state: MutableState<List<LibraryEntry>>) = state.value

private fun libraryScreenRefresh(state: MutableIntState) = state.intValue

private fun libraryScreenLambda17(state: MutableState<Boolean>) = state.value

private fun libraryScreenLambda18(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun libraryScreenLambda20(state: MutableState<Boolean>) = state.value

private fun libraryScreenLambda21(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun libraryScreenLambda24(state: MutableState<Boolean>) = state.value

private fun libraryScreenLambda25(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun libraryScreenLambda27(state: MutableState<String>) = state.value

private fun libraryScreenLambda30(state: MutableIntState) = state.intValue

private fun libraryScreenLambda33(state: MutableState<String>) = state.value

private fun libraryScreenLambda37(state: MutableState<String>) = state.value

private fun libraryScreenLambda41(state: MutableState<String>) = state.value

private fun libraryScreenLambda45(state: MutableState<String>) = state.value

private fun libraryScreenLambda49(state: MutableState<Boolean>) = state.value

private fun libraryScreenLambda50(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun libraryScreenLambda53(state: MutableState<String>) = state.value

private fun libraryScreenLambda57(state: MutableState<String>) = state.value

private fun libraryScreenLambda61(state: MutableState<String?>) = state.value

private fun libraryScreenLambda65(state: MutableState<String?>) = state.value

/**
 * Setters take the holder itself, so code outside composition, such as observers and callbacks,
 * writes the same state the screen reads.
 */
internal fun libraryScreenSetRefresh(state: MutableIntState, value: Int) {
    state.intValue = value
}

internal fun libraryScreenSetArtworkTarget(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun libraryScreenSetArtworkTitle(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun libraryScreenSetArtworkAlbum(state: MutableState<String?>, value: String?) {
    state.value = value
}

internal fun libraryScreenSetArtworkTrack(state: MutableState<String?>, value: String?) {
    state.value = value
}

internal fun libraryScreenSetCollection(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun libraryScreenSetSelected(state: MutableState<ArrayList<String>>, value: ArrayList<String>) {
    state.value = value
}

internal fun libraryScreenSetResumeEntry(state: MutableState<LibraryEntry?>, value: LibraryEntry?) {
    state.value = value
}

internal fun libraryScreenSetAddToList(state: MutableState<ArrayList<String>>, value: ArrayList<String>) {
    state.value = value
}

internal fun libraryScreenSetMoveToFolder(state: MutableState<List<String>>, value: List<String>) {
    state.value = value
}

internal fun libraryScreenHeaderAccent(state: State<Color>) = state.value

/** Fills the artwork editor's state from an album, or else from a single track. */
internal fun libraryScreenEditArtwork(
    artworkKeyState: MutableState<String>,
    artworkTitleState: MutableState<String>,
    artworkAlbumIdState: MutableState<String?>,
    artworkTrackUriState: MutableState<String?>,
    entry: LibraryEntry?,
    album: MusicAlbum? = null,
) {
    // The key comes from the album when one is given, else from the track, else it is empty, which
    // leaves the editor closed.
    libraryScreenSetArtworkTarget(
        artworkKeyState,
        album?.let { albumArtworkKey(it.id) } ?: entry?.let { trackArtworkKey(it.uri) } ?: "",
    )
    libraryScreenSetArtworkTitle(artworkTitleState, album?.name ?: entry?.title ?: "")
    libraryScreenSetArtworkAlbum(artworkAlbumIdState, album?.id)
    // The track uri is kept even when an album is given, so the editor can still find that track
    // among the entries.
    libraryScreenSetArtworkTrack(artworkTrackUriState, entry?.uri)
}

private fun libraryScreenLambda71(state: MutableState<String>) = state.value

private fun libraryScreenLambda75(state: MutableState<String>) = state.value

private fun libraryScreenLambda79(state: MutableState<Boolean>) = state.value

private fun libraryScreenLambda80(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun libraryScreenLambda83(state: MutableState<Boolean>) = state.value

private fun libraryScreenSetControlsExpanded(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun libraryScreenLambda88(state: MutableState<Boolean>) = state.value

private fun libraryScreenLambda89(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun libraryScreenLambda92(state: MutableState<LibraryEntry?>) = state.value

private fun libraryScreenLambda99(state: MutableState<Boolean>) = state.value

private fun libraryScreenLambda100(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun libraryScreenLambda103(state: MutableState<List<String>>) = state.value

private fun libraryScreenCollection(state: MutableState<String>) = state.value

private fun libraryScreenSortName(state: MutableState<String>) = state.value

private fun libraryScreenLambda114(state: MutableState<String>) = state.value

private fun libraryScreenDubbedOnly(state: MutableState<Boolean>) = state.value

private fun libraryScreenLambda119(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun libraryScreenLambda122(state: MutableState<Boolean>) = state.value

private fun libraryScreenLambda123(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun libraryScreenSelected(state: MutableState<ArrayList<String>>) = state.value

private fun libraryScreenLambda130(state: MutableState<Boolean>) = state.value

private fun libraryScreenSetSelecting(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun libraryScreenLambda134(state: MutableState<ArrayList<String>>) = state.value

private fun libraryScreenLambda138(state: MutableState<Boolean>) = state.value

private fun libraryScreenLambda139(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun libraryScreenLambda142(state: MutableState<LibraryEntry?>) = state.value

/** Switches to another collection, clearing the selection and dismissing focus and keyboard. */
internal fun libraryScreenNavigateCollection(
    focusManager: FocusManager,
    keyboard: SoftwareKeyboardController?,
    collectionState: MutableState<String>,
    selectionState: MutableState<ArrayList<String>>,
    selecting: MutableState<Boolean>,
    controlsExpanded: MutableState<Boolean>,
    target: String,
) {
    libraryScreenSetCollection(collectionState, target)
    // A new empty list, so no item selected in the previous collection stays selected in the next
    // one.
    libraryScreenSetSelected(selectionState, arrayListOf())
    libraryScreenSetSelecting(selecting, false)
    // controlsExpanded is cleared only for folder or album targets; other targets leave it as it
    // was.
    if (isFolderCollection(target) || isAlbumCollection(target)) {
        libraryScreenSetControlsExpanded(controlsExpanded, false)
    }
    // Focus is cleared before the keyboard is hidden so the search field gives up focus; with no
    // keyboard controller only focus is cleared.
    focusManager.clearFocus()
    keyboard?.hide()
}

/** Back is always "up" the tree: out of a folder to its parent, out of an album to the
 * album list, else the caller's back action. */
internal fun libraryScreenNavigateBack(
    inFolders: Boolean,
    inAlbums: Boolean,
    atAlbumList: Boolean,
    onBack: () -> Unit,
    collectionState: MutableState<String>,
    focusManager: FocusManager,
    keyboard: SoftwareKeyboardController?,
    selectionState: MutableState<ArrayList<String>>,
    selecting: MutableState<Boolean>,
    controlsExpanded: MutableState<Boolean>,
) {
    when {
        inFolders -> {
            // The parent is derived from the current collection by folderParent.
            libraryScreenNavigateCollection(
                focusManager, keyboard, collectionState, selectionState, selecting, controlsExpanded,
                folderParent(libraryScreenCollection(collectionState)),
            )
        }
        inAlbums -> {
            // From the album list it is the top level; from an album it is the album list.
            libraryScreenNavigateCollection(
                focusManager, keyboard, collectionState, selectionState, selecting, controlsExpanded,
                if (atAlbumList) "" else "albums",
            )
        }
        else -> onBack()
    }
}

/** Hands playback off and opens PlayerActivity on the given collection. */
internal fun libraryScreenLaunchPlayer(
    playback: LibraryPlayback,
    context: Context,
    collectionState: MutableState<String>,
    librarySortState: MutableState<String>,
    dubbedOnlyState: MutableState<Boolean>,
    uri: String? = null,
    startPositionMs: Long? = null,
    collectionOverride: String = libraryScreenCollection(collectionState),
) {
    // Playback is handed to the player before the activity starts.
    playback.handOffToPlayer()

    val intent = Intent(context, PlayerActivity::class.java)
    if (uri != null) {
        intent.putExtra("uri", uri)
    }
    // The collection, sort name and dubbed-only flag travel with the intent so the player works on
    // the same list the library shows.
    intent.putExtra("collection", collectionOverride)
    intent.putExtra("librarySort", libraryScreenSortName(librarySortState))
    intent.putExtra("dubbedOnly", libraryScreenDubbedOnly(dubbedOnlyState))
    // A start position is only passed when one was given.
    startPositionMs?.let { intent.putExtra("startPosition", it) }
    context.startActivity(intent)
}

/** A video with a remembered position that isn't the one already playing asks whether to
 * resume first; anything else opens the player directly. */
internal fun libraryScreenOpenPlayer(
    playback: LibraryPlayback,
    entries: MutableState<List<LibraryEntry>>,
    pendingResume: MutableState<LibraryEntry?>,
    context: Context,
    collectionState: MutableState<String>,
    librarySortState: MutableState<String>,
    dubbedOnlyState: MutableState<Boolean>,
    uri: String? = null,
) {
    // A null uri finds no entry, so the player opens without a uri extra and without a resume
    // question.
    val entry = libraryScreenEntries(entries).find { it.uri == uri }
    // For example, a video saved at 42,000 ms that is not the current playback asks first; a
    // position of 0, an audio entry or the item already playing launches directly.
    if (entry != null && entry.video && uri != playback.uri &&
        LibraryExtras.position(entry.uri, entry.durationMs) > 0
    ) {
        libraryScreenSetResumeEntry(pendingResume, entry)
    } else {
        libraryScreenLaunchPlayer(
            playback, context, collectionState, librarySortState, dubbedOnlyState, uri,
        )
    }
}

/**
 * Turns on selection mode and shows the controls, then toggles one uri in a copied list. From [a,
 * b], toggling b gives [a] and toggling c gives [a, b, c]; selecting stays on even when the list
 * becomes empty.
 */
internal fun libraryScreenToggleSelection(
    controlsExpanded: MutableState<Boolean>,
    selecting: MutableState<Boolean>,
    selectedTracksState: MutableState<ArrayList<String>>,
    uri: String,
) {
    controlsExpanded.value = true
    selecting.value = true
    val picked = ArrayList(libraryScreenSelected(selectedTracksState))
    if (picked.contains(uri)) picked.remove(uri) else picked.add(uri)
    libraryScreenSetSelected(selectedTracksState, picked)
}

/** Imports the picked files in the background. */
internal fun libraryScreenOnFilesPicked(
    scope: CoroutineScope,
    context: Context,
    importing: MutableState<Boolean>,
    importedCount: MutableIntState,
    importStatus: MutableState<String>,
    importError: MutableState<String>,
    pickerSection: MutableState<String>,
    refreshCounter: MutableIntState,
    uris: List<Uri>,
) {
    // An empty result from a cancelled picker starts no import; the import runs in the screen's
    // scope and is cancelled if the screen leaves composition.
    if (uris.isNotEmpty()) {
        scope.launch {
            filePickerImport(
                context, uris, importing, importedCount, importStatus, importError,
                pickerSection, refreshCounter,
            )
        }
    }
}

/** Imports the picked folder in the background. */
internal fun libraryScreenOnFolderPicked(
    scope: CoroutineScope,
    context: Context,
    importing: MutableState<Boolean>,
    importedCount: MutableIntState,
    importStatus: MutableState<String>,
    importError: MutableState<String>,
    refreshCounter: MutableIntState,
    uri: Uri?,
) {
    // A cancelled folder picker returns null, which starts nothing.
    if (uri != null) {
        scope.launch {
            folderPickerImport(
                context, uri, importing, importedCount, importStatus, importError, refreshCounter,
            )
        }
    }
}

/** Bumps the refresh counter whenever Downloads changes or the screen starts again. */
private fun DisposableEffectScope.libraryScreenObserveLibrary(
    context: Context,
    lifecycle: Lifecycle,
    refreshCounter: MutableIntState,
): DisposableEffectResult {
    // A main-looper handler makes onChange run on the main thread, where the refresh counter is
    // written.
    val handler = Handler(Looper.getMainLooper())
    val contentObserver = object : ContentObserver(handler) {
        override fun onChange(selfChange: Boolean) {
            libraryScreenSetRefresh(refreshCounter, libraryScreenRefresh(refreshCounter) + 1)
        }
    }
    // Descendant notifications are on, so a change to any item under the primary volume's
    // Downloads bumps the counter.
    context.contentResolver.registerContentObserver(
        MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY),
        true,
        contentObserver,
    )
    // Adding the observer to an already started lifecycle replays ON_START, so registration itself
    // triggers one refresh.
    val lifecycleObserver = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_START) {
            libraryScreenSetRefresh(refreshCounter, libraryScreenRefresh(refreshCounter) + 1)
        }
    }
    lifecycle.addObserver(lifecycleObserver)
    // Both registrations are undone together, so nothing keeps calling into a disposed screen.
    return onDispose {
        context.contentResolver.unregisterContentObserver(contentObserver)
        lifecycle.removeObserver(lifecycleObserver)
    }
}

/**
 * One library item as a glass card. The artwork's colour picks the card palette. A tap calls
 * onClick and a long press calls onLongClick. The ⋮ button opens a menu built from the given
 * callbacks. Highlighting dims the art and draws a green checkmark over it.
 */
@Composable
fun LibraryCard(
    entry: LibraryEntry,
    isDark: Boolean,
    backdrop: LibraryBackdrop,
    playback: LibraryPlayback,
    layout: LibraryLayout = LibraryLayout.STANDARD,
    onDelete: () -> Unit,
    isFavorite: Boolean = false,
    isHighlighted: Boolean = false,
    isEnabled: Boolean = false,
    onLongClick: () -> Unit = {},
    onShare: () -> Unit = {},
    onRename: () -> Unit = {},
    onMove: () -> Unit = {},
    onAddToCollection: () -> Unit = {},
    onDetails: () -> Unit = {},
    onOpen: (() -> Unit)? = null,
    onClick: () -> Unit
) {
    val context = LocalContext.current
    val artwork by rememberLibraryArtwork(entry)
    val pageColor = remember(artwork) { artwork?.let(::libraryThumbnailColor) }
    val palette = remember(pageColor, isDark) { libraryPalette(pageColor, isDark) }
    
    var showMenu by remember { mutableStateOf(false) }

    val cardShape = RoundedCornerShape(16.dp)
    
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .libraryCardGlass(palette = palette, backdrop = backdrop)
            .combinedClickable(
                onLongClick = onLongClick,
                onClick = onClick
            ),
        shape = cardShape,
        color = Color.Transparent,
        contentColor = palette.content,
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
        border = if (layout == LibraryLayout.DETAILS && !isHighlighted) null else BorderStroke(if (isHighlighted) 3.dp else 1.dp, palette.content.copy(alpha = if (isHighlighted) 1f else 0.25f))
    ) {
        Row(
            modifier = Modifier.padding(
                when (layout) {
                    LibraryLayout.DETAILS -> 8.dp
                    LibraryLayout.COMPACT -> 10.dp
                    LibraryLayout.STANDARD -> 12.dp
                    LibraryLayout.DETAILS_WORK -> 0.dp
                    else -> 12.dp
                }
            ),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(
                when (layout) {
                    LibraryLayout.DETAILS -> 8.dp
                    LibraryLayout.COMPACT -> 10.dp
                    LibraryLayout.STANDARD -> 12.dp
                    LibraryLayout.DETAILS_WORK -> 0.dp
                    else -> 12.dp
                }
            )
        ) {
            Box(contentAlignment = Alignment.BottomEnd) {
                LibraryArt(
                    artwork = artwork, 
                    size = when (layout) {
                        LibraryLayout.DETAILS_WORK -> 80.dp
                        LibraryLayout.COMPACT -> 76.dp
                        else -> 96.dp
                    },
                    thumbnailPath = entry.thumbnailPath,
                    isDetails = layout == LibraryLayout.DETAILS_WORK,
                    isSquare = layout == LibraryLayout.STANDARD || layout == LibraryLayout.DETAILS_WORK,
                    aspectRatio = if (layout == LibraryLayout.STANDARD) 0.7f else if (layout == LibraryLayout.DETAILS_WORK) 0f else 1f,
                    modifier = if (isHighlighted) {
                        // The art is dimmed to 40% when highlighted so the checkmark stands out.
                        Modifier.alpha(0.4f) 
                    } else Modifier
                )
                
                // Thin line + checkmark
                if (isHighlighted) {
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(if (layout == LibraryLayout.STANDARD || layout == LibraryLayout.COMPACT) 0.dp else 4.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        // Solid very light white background for visibility
                        if (layout == LibraryLayout.STANDARD || layout == LibraryLayout.COMPACT) {
                            Box(
                                Modifier
                                    .size(44.dp)
                                    .background(Color.White.copy(alpha = 0.95f), CircleShape)
                            )
                        }
                        
                        // Checkmark path
                        Canvas(modifier = Modifier.size(if (layout == LibraryLayout.STANDARD || layout == LibraryLayout.COMPACT) 18.dp else 12.dp)) {
                            val w = size.width
                            val h = size.height
                            val path = Path().apply {
                                // The tick runs from the left middle (10%, 50%) down to (40%, 80%)
                                // and up to (90%, 20%) of an 18 dp canvas in standard and compact
                                // layouts, or 12 dp otherwise.
                                moveTo(w * 0.1f, h * 0.5f)
                                lineTo(w * 0.4f, h * 0.8f)
                                lineTo(w * 0.9f, h * 0.2f)
                            }
                            drawPath(
                                path = path,
                                color = Color(0xFF00C853),
                                style = Stroke(
                                    width = 2.5.dp.toPx(),
                                    cap = StrokeCap.Round,
                                    join = StrokeJoin.Round
                                )
                            )
                        }
                    }
                }
            }
            // Weight 1 gives the text column all the width the art does not use.
            LibraryMetadata(
                entry, 
                palette, 
                playback, 
                layout = layout,
                isFavorite = isFavorite,
                onMoreClick = { showMenu = true },
                modifier = Modifier.weight(1f)
            )
        }

        if (showMenu) {
            val menuPalette = libraryPalette(pageColor, isDark)
            LibraryDropdownMenu(
                expanded = showMenu, 
                onDismissRequest = { showMenu = false }, 
                palette = menuPalette
            ) {
                // isUnfiled is true exactly when collectionIdOf is null, so one of these two lines
                // applies and the add item appears once either way.
                if (isUnfiled(entry)) LibraryMenuItem(text = { Text(stringResource(R.string.action_add_to_collections)) }, leadingIcon = { Icon(Icons.Default.Widgets, null) }, onClick = { showMenu = false; onAddToCollection() })
                if (collectionIdOf(entry) != null) LibraryMenuItem(text = { Text(stringResource(R.string.action_add_to_collections)) }, leadingIcon = { Icon(Icons.Default.Widgets, null) }, onClick = { showMenu = false; onAddToCollection() })
                LibraryMenuItem(text = { Text(stringResource(R.string.action_details)) }, leadingIcon = { Icon(Icons.Default.Info, null) }, onClick = { showMenu = false; onDetails() })
                // Open is listed only when the caller supplies an action for it.
                if (onOpen != null) LibraryMenuItem(text = { Text(stringResource(R.string.action_open)) }, leadingIcon = { Icon(Icons.Default.FolderOpen, null) }, onClick = { showMenu = false; onOpen() })
                LibraryMenuItem(text = { Text(stringResource(R.string.action_share)) }, leadingIcon = { Icon(Icons.Default.Share, null) }, onClick = { showMenu = false; onShare() })
                LibraryMenuItem(text = { Text(stringResource(R.string.action_move)) }, leadingIcon = { Icon(Icons.Default.DriveFileMove, null) }, onClick = { showMenu = false; onMove() })
                LibraryMenuItem(text = { Text(stringResource(R.string.action_rename)) }, leadingIcon = { Icon(Icons.Default.Edit, null) }, onClick = { showMenu = false; onRename() })
                HorizontalDivider(color = menuPalette.content.copy(alpha = 0.06f))
                // Every menu action first closes the menu and then calls its callback.
                LibraryMenuItem(text = { Text(stringResource(R.string.action_delete)) }, leadingIcon = { Icon(Icons.Default.Delete, null) }, onClick = { showMenu = false; onDelete() })
            }
        }
    }
}

/** The screens' plain background and surface, behind and under the glass. */
fun appBackgroundColor(dark: Boolean) = if (dark) Color(0xFF101114) else Color(0xFFF4F5F7)

fun appSurfaceColor(dark: Boolean) = if (dark) Color(0xFF1D1F24) else Color.White

/** The entry's own cover file, when one was set. */
private val LibraryEntry.thumbnailPath: String? get() = LibraryArtwork.file(this)?.path

/** The folder that holds the entry, if any. */
private fun collectionIdOf(entry: LibraryEntry) =
    LibraryExtras.state.value.folders.firstOrNull { entry.uri in it.uris }?.id

/** An entry in no folder can still be organized into one. */
private fun isUnfiled(entry: LibraryEntry) = collectionIdOf(entry) == null

/** The card's art: the loaded artwork, else the cover file, else a plain tile in the card's colours. */
@Composable
private fun LibraryArt(
    artwork: Bitmap?,
    size: Dp,
    thumbnailPath: String?,
    isDetails: Boolean,
    isSquare: Boolean,
    aspectRatio: Float,
    modifier: Modifier = Modifier,
) {
    // Loaded artwork wins; otherwise the cover file is decoded once per path during composition
    // and cached by remember, and a missing or unreadable file gives the placeholder tile.
    val image = artwork ?: remember(thumbnailPath) { thumbnailPath?.let(BitmapFactory::decodeFile) }
    val shape = RoundedCornerShape(if (isDetails) 0.dp else 12.dp)
    // Width is always size; height equals width when square or when the ratio is 0 or less,
    // otherwise aspectRatio(1 / ratio) sets it, so a ratio of 1 also gives a square.
    val box = modifier.width(size).then(if (isSquare || aspectRatio <= 0f) Modifier.height(size) else Modifier.aspectRatio(1f / aspectRatio)).clip(shape)
    if (image != null) {
        Image(image.asImageBitmap(), null, box, contentScale = ContentScale.Crop)
    } else {
        Box(box.background(MaterialTheme.colorScheme.secondaryContainer), contentAlignment = Alignment.Center) { Text("♪") }
    }
}

/** Title, kind and duration, the playing mark and the menu button beside the card's art. */
@Composable
private fun LibraryMetadata(
    entry: LibraryEntry,
    palette: LibraryPalette,
    playback: LibraryPlayback,
    layout: LibraryLayout,
    isFavorite: Boolean,
    onMoreClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            // Compact cards show one title line, other layouts up to two, with an ellipsis when
            // cut.
            Text(entry.title, color = palette.content, maxLines = if (layout == LibraryLayout.COMPACT) 1 else 2, overflow = TextOverflow.Ellipsis)
            // The duration is shown only when positive, converted from milliseconds to seconds for
            // durationText: 95,000 ms is passed as 95.0.
            val duration = if (entry.durationMs > 0) " · " + durationText(entry.durationMs / 1000.0) else ""
            Text(entry.category + duration, color = palette.detail, fontSize = 12.sp)
        }
        // The play glyph appears only on the card whose uri is the current playback.
        if (playback.uri == entry.uri) LibraryPlayGlyph(playback.playing, palette.content, false)
        // Favourites show a heart before the menu dots.
        TextButton(onClick = onMoreClick) { Text(if (isFavorite) "♥ ⋮" else "⋮", color = palette.content) }
    }
}

@Composable
private fun LibraryDropdownMenu(expanded: Boolean, onDismissRequest: () -> Unit, palette: LibraryPalette, content: @Composable ColumnScope.() -> Unit) {
    // The menu container takes the card palette's surface colour, so it matches the card it opens
    // from.
    DropdownMenu(expanded, onDismissRequest, containerColor = palette.surface, content = content)
}

@Composable
private fun LibraryMenuItem(text: @Composable () -> Unit, leadingIcon: @Composable () -> Unit, onClick: () -> Unit) {
    // Keeps every menu entry on one call shape with text, leading icon and click action.
    DropdownMenuItem(text = text, onClick = onClick, leadingIcon = leadingIcon)
}
