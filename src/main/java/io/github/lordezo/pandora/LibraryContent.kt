/*
 * Composes the upper part of the library screen from state its caller owns: header, section chips,
 * a music-only file/album switch, the collapsible controls panel, the folder path or album bar,
 * the mini player and the status lines. Most inputs are MutableState, so clicks here write
 * directly into the caller's state. Navigation always goes through libraryScreenNavigateCollection
 * with a target collection id: "" for all items, "albums" for the album list, or
 * LIBRARY_FOLDER_ROOT for the folder list. The flags folderBrowsing, albumBrowsing, albumRoot and
 * folderRoot come in precomputed and are not rederived here, so they must agree with
 * collection.value.
 */
package io.github.lordezo.pandora

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Top part of the library screen: header, section chips, controls panel,
 *  folder and album strips, player panel and status lines. */
@Composable
internal fun LibraryContent(
    selecting: MutableState<Boolean>,
    controlsExpanded: MutableState<Boolean>,
    section: LibrarySection,
    currentAlbum: MusicAlbum?,
    folderDialog: MutableState<Boolean>,
    preferences: Preferences,
    playingEntry: LibraryEntry?,
    transport: LibraryPlayback,
    playingColor: Color?,
    resumeEntry: MutableState<LibraryEntry?>,
    context: Context,
    sortName: MutableState<String>,
    dubbedOnly: MutableState<Boolean>,
    hasWallpaper: Boolean,
    visible: List<LibraryEntry>,
    sectionItems: List<LibraryEntry>,
    headerAccent: State<Color>,
    loading: MutableState<Boolean>,
    error: MutableState<String>,
    refresh: MutableIntState,
    sectionName: MutableState<String>,
    filter: MutableState<String>,
    search: MutableState<String>,
    editingAlbum: MutableState<String>,
    albumEditor: MutableState<Boolean>,
    importing: MutableState<Boolean>,
    collections: State<LibraryCollections>,
    searchExpanded: MutableState<Boolean>,
    searchFocus: FocusRequester,
    appearance: MutableState<Boolean>,
    importMenu: MutableState<Boolean>,
    pickerSection: MutableState<String>,
    picker: ManagedActivityResultLauncher<Array<String>, List<Uri>>,
    folderPicker: ManagedActivityResultLauncher<Uri?, Uri?>,
    organize: MutableState<Boolean>,
    layout: LibraryLayout,
    importedCount: MutableIntState,
    importNotice: MutableState<String>,
    collection: MutableState<String>,
    selected: MutableState<ArrayList<String>>,
    folderBrowsing: Boolean,
    albumBrowsing: Boolean,
    albumRoot: Boolean,
    folderRoot: Boolean,
    focusManager: FocusManager,
    keyboard: SoftwareKeyboardController?,
    onBack: () -> Unit,
    playback: State<PlaybackStatus>,
    addToList: MutableState<ArrayList<String>>,
    moveToFolder: MutableState<List<String>>,
    confirmBatch: MutableState<Boolean>,
    artworkTarget: MutableState<String>,
    artworkTitle: MutableState<String>,
    artworkAlbum: MutableState<String?>,
    artworkTrack: MutableState<String?>,
    playingArtwork: State<Bitmap?>,
    entries: MutableState<List<LibraryEntry>>,
) {
Column(Modifier.padding(12.dp)) {
// Header back: leaves an open album first, then the folder or album view, then the screen.
val headerBack = remember(folderBrowsing, collection, selected, selecting, controlsExpanded, focusManager, keyboard, albumBrowsing, albumRoot, onBack) {
    {
        // Order matters: albumBrowsing is true both on the album list and inside an album, so the
        // open-album case must be tested first or back would skip straight to all items.
        when {
            albumBrowsing && !albumRoot -> libraryScreenNavigateCollection(focusManager, keyboard, collection, selected, selecting, controlsExpanded, "albums")
            // Any other folder or album view returns to all items (""); only the plain list hands
            // back to onBack.
            folderBrowsing || albumBrowsing -> libraryScreenNavigateCollection(focusManager, keyboard, collection, selected, selecting, controlsExpanded, "")
            else -> onBack()
        }
    }
}
// The trailing refresh action clears the error line and increments refresh, so every tap produces
// a new counter value even when nothing else changed.
LibraryHeader(headerAccent.value, loading.value, headerBack) {
    error.value = ""
    refresh.intValue = refresh.intValue + 1
}

Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
    // Picking a section resets the filter to its default, clears the search and the dubbed-only
    // flag and returns to all items, so no state from the old section carries over.
    LibrarySection.entries.forEach { value ->
        FilterChip(
            selected = section == value,
            onClick = {
                sectionName.value = value.name
                filter.value = "すべて"
                search.value = ""
                dubbedOnly.value = false
                libraryScreenNavigateCollection(focusManager, keyboard, collection, selected, selecting, controlsExpanded, "")
            },
            label = { Text(value.label) },
            modifier = Modifier.weight(1f),
        )
    }
}
// This row appears only in the music section and switches between the file view ("") and the album
// list ("albums").
if (section == LibrarySection.MUSIC) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        FilterChip(
            selected = !albumBrowsing,
            onClick = { libraryScreenNavigateCollection(focusManager, keyboard, collection, selected, selecting, controlsExpanded, "") },
            label = { Text("ファイル") },
        )
        // Unlike the file chip, this one also collapses the controls panel.
        FilterChip(
            selected = albumBrowsing,
            onClick = {
                libraryScreenNavigateCollection(focusManager, keyboard, collection, selected, selecting, controlsExpanded, "albums")
                controlsExpanded.value = false
            },
            label = { Text("アルバム") },
        )
        // An empty editingAlbum opens the editor for a new album; the edit button below passes the
        // current collection id instead. Disabled while an import runs.
        TextButton(
            onClick = { editingAlbum.value = ""; albumEditor.value = true },
            enabled = !importing.value,
        ) { Text("新規アルバム") }
    }
}
// One-line summary of the active filters, shown while the controls are collapsed.
val summary = listOfNotNull(
    filter.value.takeIf { it != "すべて" },
    "検索中".takeIf { search.value.isNotBlank() },
    when {
        // Example: filter at its default, search "abc", collection "favorites", two items selected
        // in selection mode gives "検索中 · お気に入り · 2件選択". An id found in neither playlists nor
        // folders and not "unfiled" yields null, which listOfNotNull drops.
        albumBrowsing -> currentAlbum?.name ?: "アルバム"
        folderRoot -> "フォルダー一覧"
        collection.value == "favorites" -> "お気に入り"
        else -> (collections.value.playlists + collections.value.folders)
            .firstOrNull { it.id == collection.value }?.name
            ?: "未分類".takeIf { collection.value == "unfiled" }
    },
    "オートダビング版".takeIf { dubbedOnly.value },
    "${selected.value.size}件選択".takeIf { selecting.value },
).joinToString(" · ")
// Collapsing the panel also clears focus and hides the keyboard, so a focused search field does
// not keep the keyboard open behind a closed panel.
LibraryControlsPanel(
    expanded = controlsExpanded.value,
    summary = summary,
    onExpandedChange = remember(controlsExpanded, focusManager, keyboard) {
        { expanded: Boolean ->
            controlsExpanded.value = expanded
            if (!expanded) {
                focusManager.clearFocus()
                keyboard?.hide()
            }
        }
    },
) {
    // The content function returns a lambda with a receiver, invoked here with the panel's scope;
    // its arguments are positional, so their order must match its declaration.
    LibraryControlsPanelContent(
        collection, selected, selecting, controlsExpanded, focusManager, keyboard, searchExpanded, search,
        searchFocus, appearance, section, importMenu, pickerSection, sectionName, picker, importing,
        folderPicker, filter, organize, layout, preferences, playingEntry, transport, folderRoot, collections,
        dubbedOnly, headerAccent, playback, visible, addToList, moveToFolder, confirmBatch,
    )(this)
}
// At the folder root no name is shown; an id not found among the folders also gives null.
if (folderBrowsing) {
    LibraryFolderPath(
        currentFolderName = when {
            folderRoot -> null
            collection.value == "unfiled" -> "未分類"
            else -> collections.value.folders.firstOrNull { it.id == collection.value }?.name
        },
        onRoot = { libraryScreenNavigateCollection(focusManager, keyboard, collection, selected, selecting, controlsExpanded, LIBRARY_FOLDER_ROOT) },
        onAll = { libraryScreenNavigateCollection(focusManager, keyboard, collection, selected, selecting, controlsExpanded, "") },
        onManage = { folderDialog.value = true },
    )
}
// Shown only inside a single album, not on the album list.
if (albumBrowsing && !albumRoot) {
    Row(
        Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TextButton(
            onClick = { libraryScreenNavigateCollection(focusManager, keyboard, collection, selected, selecting, controlsExpanded, "albums") },
        ) { Text("アルバム一覧") }
        // currentAlbum is null when the collection id matches no album, so the bar shows a
        // not-found label instead of a name.
        Text(
            currentAlbum?.name ?: "アルバムが見つかりません",
            modifier = Modifier.weight(1f),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // Artwork refetch passes the album's first track, which is null for an empty album.
        if (currentAlbum != null) {
            TextButton(
                onClick = {
                    libraryScreenEditArtwork(
                        artworkTarget,
                        artworkTitle,
                        artworkAlbum,
                        artworkTrack,
                        currentAlbum.tracks.firstOrNull(),
                        currentAlbum,
                    )
                },
            ) { Text("再取得") }
        }
        // Only manual albums get an edit button; it passes the current collection id as the album
        // to edit.
        if (currentAlbum?.manual == true) {
            TextButton(
                onClick = {
                    editingAlbum.value = collection.value
                    albumEditor.value = true
                },
            ) { Text("編集") }
        }
    }
}
// The mini player needs the preference on, a non-blank uri and a known playing entry whose video
// flag matches the section, so a playing video is hidden in the music section and vice versa.
if (preferences.libraryPlayerVisible && playback.value.uri.isNotBlank() && playingEntry != null && playingEntry.video == (section == LibrarySection.VIDEO)) {
    // The transport's panel is reused while it still shows the current track.
    val panelState = if (transport.panel.uri == playback.value.uri) {
        // The copy keeps the transport's progress but takes the title from playback, and advancing
        // is forced off while the appearance setting is open.
        transport.panel.copy(title = playback.value.title, advancing = transport.panel.advancing && !appearance.value)
    } else {
        // When the transport's panel still holds another uri, a fresh state with only uri and
        // title is shown.
        LibraryPlayerState(uri = playback.value.uri, title = playback.value.title)
    }
    val panelOpen = remember(transport, resumeEntry, collection, context, sortName, dubbedOnly) {
        { libraryScreenOpenPlayer(transport, entries, resumeEntry, context, collection, sortName, dubbedOnly) }
    }
    // Each control targets panelState.uri, the track shown in the panel, rather than reading the
    // transport's current uri.
    val panelPlayPause = remember(transport, panelState) { { transport.toggle(panelState.uri) } }
    val panelPrevious = remember(transport, panelState) { { transport.previous(panelState.uri) } }
    val panelNext = remember(transport, panelState) { { transport.next(panelState.uri) } }
    val panelSeek = remember(transport, panelState) { { fraction: Float -> transport.seek(panelState.uri, fraction) } }
    LibraryPlayerPanel(
        state = panelState,
        bitmap = playingArtwork.value,
        artworkColor = playingColor,
        scale = preferences.libraryPlayerScale,
        onOpen = panelOpen,
        onToggle = panelPlayPause,
        onPrevious = panelPrevious,
        onNext = panelNext,
        onSeek = panelSeek,
        waveform = preferences.libraryPlayerWave,
        effect = PlaybackEffect.fromId(preferences.libraryPlayerEffect),
    )
}
// Transport errors are shown apart from the screen's own error line below.
if (transport.error.isNotBlank()) {
    Text(transport.error, fontSize = 13.sp)
}
if (error.value.isNotBlank()) {
    // Over a wallpaper the error text is white instead of the theme's error color.
    Text(
        error.value,
        color = if (hasWallpaper) Color.White else MaterialTheme.colorScheme.error,
        fontSize = 13.sp,
    )
}
if (importing.value) {
    // Shows the running count of tracks read so far during an import.
    Text("フォルダー・曲を読み込み中… ${importedCount.intValue}曲", fontSize = 13.sp)
}
if (importNotice.value.isNotBlank()) {
    Text(importNotice.value, fontSize = 13.sp)
}
// One progress bar covers both loading and importing.
if (loading.value || importing.value) {
    LinearProgressIndicator(Modifier.fillMaxWidth())
}
// At the folder or album roots the list shows folders or albums rather than entries, so no empty
// message is given there. Otherwise an empty sectionItems gets the nothing-saved-yet message, and
// a section with items but no visible ones gets the no-match message.
if (visible.isEmpty() && !loading.value && !folderRoot && !albumRoot) {
    Text(
        if (sectionItems.isEmpty()) {
            "保存した" + section.label + "がここに表示されます。"
        } else {
            "該当するファイルはありません。"
        },
        modifier = Modifier.padding(vertical = 24.dp),
    )
}
}
}
