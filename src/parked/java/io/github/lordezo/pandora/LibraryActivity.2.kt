package io.github.lordezo.pandora

import android.graphics.Bitmap
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Library screen: loads the saved entries, keeps the browsing state and hosts the library dialogs.
@Composable
fun LibraryScreen(preferences: Preferences, onBack: () -> Unit) {
    val dark = preferences.dark
    val layout = LibraryLayout.fromId(preferences.libraryLayout)
    val gridState = rememberLazyGridState()
    val wallpaperState = rememberWallpaper(preferences.wallpaper)
    val wallpaper by wallpaperState
    val targetAccent = remember(wallpaper, dark) {
        // When there is no wallpaper, the fixed blue is the base accent; either base is passed
        // through readableBadgeColor.
        readableBadgeColor(wallpaper?.let { accentColor(it, dark) } ?: Color(0xFF4388FF))
    }
    val headerAccentState = animateColorAsState(targetAccent, label = "library-header-accent")
    val headerAccent by headerAccentState
    var wallpaperBounds by remember { mutableStateOf(Rect.Zero) }
    // Blurred copy of the wallpaper; stays unblurred when blur is off.
    val frostedWallpaper by produceState(initialValue = null as Bitmap?, wallpaper, preferences.libraryBlur) {
        val bitmap = wallpaper
        // The blur radius is clamped to 0..20, so a stored 35 blurs at 20, and zero or a negative
        // value skips blurring and shows the bitmap as is.
        val radius = preferences.libraryBlur.coerceIn(0, 20)
        value = if (bitmap != null && radius != 0) {
            // Blurring runs on Dispatchers.Default. A new wallpaper or blur setting restarts the
            // producer and cancels a blur still in progress.
            withContext(Dispatchers.Default) { bitmap.frostedBitmap(radius) }
        } else {
            bitmap
        }
    }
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
    val entriesState = remember { mutableStateOf(emptyList<LibraryEntry>()) }
    var entries by entriesState
    val refreshState = remember { mutableIntStateOf(0) }
    var refresh by refreshState
    val loadingState = remember { mutableStateOf(true) }
    var loading by loadingState
    val importingState = remember { mutableStateOf(false) }
    val importing by importingState
    val importMenuState = rememberSaveable { mutableStateOf(false) }
    val importMenu by importMenuState
    val importNoticeState = remember { mutableStateOf("") }
    val importedCountState = remember { mutableIntStateOf(0) }
    val errorState = remember { mutableStateOf("") }
    var error by errorState
    val filterState = rememberSaveable { mutableStateOf("すべて") }
    val filter by filterState
    val sectionNameState = rememberSaveable { mutableStateOf("VIDEO") }
    val sectionName by sectionNameState
    // valueOf throws on an unknown name, so the saved section string must always be a
    // LibrarySection constant name.
    val section = LibrarySection.valueOf(sectionName)
    val pickerSectionState = rememberSaveable { mutableStateOf(sectionName) }
    val albumEditorState = rememberSaveable { mutableStateOf(false) }
    var albumEditor by albumEditorState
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
    val deletionState = rememberSaveable(stateSaver = libraryEntrySaver) { mutableStateOf<LibraryEntry?>(null) }
    var deletion by deletionState
    val playbackState = PlaybackRuntime.state.collectAsStateWithLifecycle()
    val playback by playbackState
    val transport = rememberLibraryPlayback()
    val collectionsState = LibraryExtras.state.collectAsStateWithLifecycle()
    val collections by collectionsState
    val batch by LibraryBatchDeletion.state.collectAsStateWithLifecycle()
    val folderDialogState = rememberSaveable { mutableStateOf(false) }
    var folderDialog by folderDialogState
    // These lists are kept as ArrayList because rememberSaveable's default saver stores values in
    // a Bundle.
    val moveToFolderState = rememberSaveable { mutableStateOf<List<String>>(ArrayList()) }
    var moveToFolder by moveToFolderState
    val collectionState = rememberSaveable { mutableStateOf("") }
    var collection by collectionState
    val folderBrowsing = isFolderCollection(collection)
    val folderRoot = collection == "folder-root"
    val albumBrowsing = isAlbumCollection(collection)
    val albumRoot = collection == "albums"
    val sortNameState = rememberSaveable { mutableStateOf("NEWEST") }
    var sortName by sortNameState
    val indexLabelState = remember { mutableStateOf<String?>(null) }
    val indexLabel by indexLabelState
    // The saved sort string must also match a LibrarySort constant name, or valueOf throws.
    val sort = LibrarySort.valueOf(sortName)
    val dubbedOnlyState = rememberSaveable { mutableStateOf(false) }
    var dubbedOnly by dubbedOnlyState
    val organizeState = rememberSaveable { mutableStateOf(false) }
    var organize by organizeState
    // Selection changes always assign a new list. Mutating the current list in place would not
    // notify readers of the state.
    val selectedState = rememberSaveable { mutableStateOf(ArrayList<String>()) }
    var selected by selectedState
    val selectingState = rememberSaveable { mutableStateOf(false) }
    var selecting by selectingState
    val addToListState = rememberSaveable { mutableStateOf(ArrayList<String>()) }
    var addToList by addToListState
    val confirmBatchState = rememberSaveable { mutableStateOf(false) }
    var confirmBatch by confirmBatchState
    val resumeEntryState = rememberSaveable(stateSaver = libraryEntrySaver) { mutableStateOf<LibraryEntry?>(null) }
    var resumeEntry by resumeEntryState

    // Back leaves folder and album browsing only while no dialog is open.
    val handleBack = (folderBrowsing || albumBrowsing) && artworkTarget.isBlank() && !importMenu && !albumEditor &&
        !folderDialog && moveToFolder.isEmpty() && !organize && !appearance && deletion == null &&
        !confirmBatch && resumeEntry == null && addToList.isEmpty()

    // While any dialog is open or no folder or album is being browsed, the handler is disabled and
    // back falls through to other handlers.
    BackHandler(enabled = handleBack) {
        libraryScreenNavigateBack(folderBrowsing, albumBrowsing, albumRoot, onBack, collectionState, focusManager, keyboard, selectedState, selectingState, controlsExpandedState)
    }
    // Each change of collection returns the grid to its first item.
    LaunchedEffect(collection) { gridState.scrollToItem(0) }
    // This also reruns when the folder list changes, so deleting the open folder drops browsing
    // back to the folder root.
    LaunchedEffect(collection, collections.folders) {
        if (collection.startsWith("folder:") && collections.folders.none { it.id == collection }) {
            libraryScreenNavigateCollection(focusManager, keyboard, collectionState, selectedState, selectingState, controlsExpandedState, "folder-root")
        }
    }
    // Keyed on the deleted set, so each batch deletion update removes finished items from the list
    // and from the selection.
    LaunchedEffect(batch?.deleted) {
        val deleted = batch?.deleted.orEmpty()
        if (deleted.isNotEmpty()) {
            entries = entries.filterNot { it.uri in deleted }
            selected = ArrayList(selected.filterNot { it in deleted })
        }
    }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        importPickedDocuments(scope, context, importingState, importedCountState, importNoticeState, errorState, pickerSectionState, refreshState, uris)
    }
    val folderPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        importPickedFolder(scope, context, importingState, importedCountState, importNoticeState, errorState, refreshState, uri)
    }
    // Each ON_RESUME bumps refresh, which reloads the entries. The observer is removed on dispose
    // so a replaced lifecycle or context is not held.
    DisposableEffect(lifecycle, context) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) refresh++
        }
        lifecycle.addObserver(observer)
        onDispose {
            lifecycle.removeObserver(observer)
        }
    }
    val metadata by SavedAudioMetadata.changes.collectAsStateWithLifecycle()
    // This reloads whenever refresh is bumped or saved audio metadata changes.
    LaunchedEffect(refresh, metadata) {
        loading = true
        try {
            entries = LibraryRepository.load(context)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that a restarted or disposed load ends quietly instead
            // of showing the load error.
            throw e
        } catch (e: Exception) {
            // On failure the previously loaded entries stay on screen.
            error = "一覧を読み込めませんでした。「更新」で再試行してください。"
            AppLog.error("ライブラリー", e)
        } finally {
            // This runs on success, failure and cancellation alike, so the loading indicator is
            // always cleared.
            loading = false
        }
    }
    val sectionItems = remember(entries, section) {
        sectionEntries(entries, section)
    }
    val albums = remember(entries, collections) {
        libraryAlbums(entries, collections)
    }
    // Matching ignores case. An empty search keeps every album, because every string contains "".
    val shownAlbums = remember(albums, search) {
        albums.filter { album ->
            album.name.contains(search, true) ||
                album.artist.contains(search, true) ||
                album.tracks.any { it.title.contains(search, true) || it.artist.contains(search, true) }
        }.sortedBy { libraryTitleKey(it.name) }
    }
    // matches() can accept a collection value other than the album's own id. The effect below
    // rewrites collection to the canonical id, and its guard stops it from reassigning once they
    // agree.
    val currentAlbum = albums.firstOrNull { it.matches(collection) }
    LaunchedEffect(collection, currentAlbum?.id) {
        if (currentAlbum != null && collection != currentAlbum.id) collection = currentAlbum.id
    }
    val filtered = remember(filter, sectionItems, search) {
        libraryEntries(sectionItems, emptyList(), filter, search)
    }
    val visible = remember(filtered, collections, collection, sort, dubbedOnly) {
        organizedLibrary(filtered, collections, collection, sort, dubbedOnly)
    }
    // Folders stay listed while none of their items are loaded or one of them is in the current section.
    val folderRows = remember(filtered, collections, dubbedOnly, sectionItems, entries, sort) {
        val loaded = entries.map { it.uri }.toSet()
        val inSection = sectionItems.map { it.uri }.toSet()
        val rows = libraryFolderRows(filtered, collections, dubbedOnly).filter { row ->
            val playlist = collections.folders.first { it.id == row.id }
            playlist.uris.none { it in loaded } || playlist.uris.any { it in inSection }
        }
        // Folder rows are re-sorted by title only for the TITLE sort; otherwise they keep the
        // order given by libraryFolderRows.
        if (sort == LibrarySort.TITLE) rows.sortedBy { libraryTitleKey(it.name) } else rows
    }
    // The placeholder row and the unfiled heading each take a position, so the targets computed
    // from these rows count them. For example, with two folders the heading is at 2 and the first
    // unfiled entry at 3.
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
    // This is keyed on the rows as well as the label, so the scroll is repeated when the rows
    // change while a label is set. A null or unknown label leaves the scroll position unchanged.
    LaunchedEffect(indexLabel, indexRows) {
        indexLabel?.let { label -> libraryIndexTargets(indexRows)[label]?.let { gridState.scrollToItem(it) } }
    }
    // This is null when the playing uri is not among the loaded entries, or when nothing is
    // playing.
    val playingEntry = entries.firstOrNull { it.uri == playback.uri }
    val playingArtworkState = rememberLibraryArtwork(playingEntry)
    val playingArtwork by playingArtworkState
    // This is null without artwork, and the color scheme is then built from null.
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
            Scaffold(containerColor = Color.Transparent) { padding ->
                LibraryScreenContent(
                    padding, dark, colors, gridState, controlsExpandedState, focusManager, keyboard, wallpaperState,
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
                )
            }
        }
        if (appearance) {
            // The preview uses the playing entry, falls back to the first visible entry, and shows
            // at most six visible items.
            LibraryAppearanceDialog(
                wallpaper,
                preferences,
                playingEntry ?: visible.firstOrNull(),
                headerAccent,
                colors,
                Store::save,
                { appearance = false },
                visible.take(6),
            )
        }
        if (artworkTarget.isNotBlank()) {
            // Keying on the target gives each new artwork target a fresh editor state.
            key(artworkTarget) {
                LibraryArtworkEditor(artworkTarget, artworkTitle, entries.firstOrNull { it.uri == artworkTrack }, artworkAlbum) { artworkTarget = "" }
            }
        }
        // The prompt is enabled only when no dialog, import, load error or batch deletion is
        // active.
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
                    libraryScreenNavigateCollection(focusManager, keyboard, collectionState, selectedState, selectingState, controlsExpandedState, id)
                },
            ) { albumEditor = false }
        }
        if (folderDialog) {
            LibraryFolderDialog(
                collection,
                { id -> libraryScreenNavigateCollection(focusManager, keyboard, collectionState, selectedState, selectingState, controlsExpandedState, id) },
                { folderDialog = false },
            )
        }
        if (moveToFolder.isNotEmpty()) {
            // After a completed move, both the move list and the selection are cleared and
            // selection mode ends.
            LibraryFolderDialog(collection, {}, { moveToFolder = ArrayList() }, moveToFolder) {
                moveToFolder = ArrayList()
                selected = ArrayList()
                selecting = false
            }
        }
        if (organize) {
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
            // After adding to a playlist, the selection is cleared and selection mode ends.
            AddToPlaylistDialog(addToList, { addToList = ArrayList() }) {
                addToList = ArrayList()
                selected = ArrayList()
                selecting = false
            }
        }
        resumeEntry?.let { entry ->
            val position = LibraryExtras.position(entry.uri, entry.durationMs)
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
        BatchDeletionProgress()
        deletion?.let { target ->
            key(target.uri) {
                LibraryDeleteDialog(target, { deletion = null }) {
                    // The entry is removed locally right away, and the refresh then reloads the
                    // list from the repository.
                    entries = entries.filterNot { it.uri == target.uri }
                    refresh++
                }
            }
        }
    }
}
