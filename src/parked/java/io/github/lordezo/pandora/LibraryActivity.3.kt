package io.github.lordezo.pandora

import android.content.Context
import android.content.Intent
import android.database.ContentObserver
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun libraryScreenLambda5(state: MutableState<Rect?>) = state.value

private fun libraryScreenLambda11(state: MutableState<List<LibraryEntry>>) = state.value

private fun libraryScreenLambda14(state: MutableIntState) = state.intValue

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

/** Fills the artwork editor's state from an album, or else from a single track. */
private fun libraryScreenEditArtwork(
    artworkKeyState: MutableState<String>,
    artworkTitleState: MutableState<String>,
    artworkAlbumIdState: MutableState<String?>,
    artworkTrackUriState: MutableState<String?>,
    entry: LibraryEntry?,
    album: MusicAlbum? = null,
) {
    libraryScreenLambda54(
        artworkKeyState,
        album?.let { albumArtworkKey(it.id) } ?: entry?.let { trackArtworkKey(it.uri) } ?: "",
    )
    libraryScreenLambda58(artworkTitleState, album?.name ?: entry?.title ?: "")
    // The album id is null whenever no album is given.
    libraryScreenLambda62(artworkAlbumIdState, album?.id)
    // The track uri is stored from the entry even when an album supplies the key and title.
    libraryScreenLambda66(artworkTrackUriState, entry?.uri)
}

private fun libraryScreenLambda71(state: MutableState<String>) = state.value

private fun libraryScreenLambda75(state: MutableState<String>) = state.value

private fun libraryScreenLambda79(state: MutableState<Boolean>) = state.value

private fun libraryScreenLambda80(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun libraryScreenLambda83(state: MutableState<Boolean>) = state.value

private fun libraryScreenLambda84(state: MutableState<Boolean>, value: Boolean) {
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

private fun libraryScreenLambda107(state: MutableState<String>) = state.value

private fun libraryScreenLambda111(state: MutableState<String>) = state.value

private fun libraryScreenLambda114(state: MutableState<String>) = state.value

private fun libraryScreenLambda118(state: MutableState<Boolean>) = state.value

private fun libraryScreenLambda119(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun libraryScreenLambda122(state: MutableState<Boolean>) = state.value

private fun libraryScreenLambda123(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun libraryScreenLambda126(state: MutableState<ArrayList<String>>) = state.value

private fun libraryScreenLambda130(state: MutableState<Boolean>) = state.value

private fun libraryScreenLambda131(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun libraryScreenLambda134(state: MutableState<ArrayList<String>>) = state.value

private fun libraryScreenLambda138(state: MutableState<Boolean>) = state.value

private fun libraryScreenLambda139(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun libraryScreenLambda142(state: MutableState<LibraryEntry?>) = state.value

/** Switches to another collection, clearing the selection and dismissing focus and keyboard. */
private fun libraryScreenNavigateCollection(
    focusManager: FocusManager,
    keyboard: SoftwareKeyboardController?,
    collectionState: MutableState<String>,
    selectionState: MutableState<ArrayList<String>>,
    selecting: MutableState<Boolean>,
    detail: MutableState<Boolean>,
    target: String,
) {
    libraryScreenLambda108(collectionState, target)
    // The selection is replaced with a new empty list, not cleared in place.
    libraryScreenLambda127(selectionState, arrayListOf())
    libraryScreenLambda131(selecting, false)
    // The detail flag is cleared only for folder or album targets; other targets leave it as it
    // was.
    if (isFolderCollection(target) || isAlbumCollection(target)) {
        libraryScreenLambda84(detail, false)
    }
    // Focus is cleared and the keyboard hidden so a search field doesn't stay active across the
    // switch.
    focusManager.clearFocus()
    keyboard?.hide()
}

/** Back is always "up" the tree: out of a folder to its parent, out of an album to the
 * album list, else the caller's back action. */
private fun libraryScreenNavigateBack(
    inFolders: Boolean,
    inAlbums: Boolean,
    atAlbumList: Boolean,
    onBack: () -> Unit,
    collectionState: MutableState<String>,
    focusManager: FocusManager,
    keyboard: SoftwareKeyboardController?,
    selectionState: MutableState<ArrayList<String>>,
    selecting: MutableState<Boolean>,
    detail: MutableState<Boolean>,
) {
    when {
        // Folders are checked first, so if both flags are true the folder branch wins and the
        // album branch never runs.
        inFolders -> {
            libraryScreenNavigateCollection(
                focusManager, keyboard, collectionState, selectionState, selecting, detail,
                folderParent(libraryScreenLambda107(collectionState)),
            )
        }
        inAlbums -> {
            // From the album list it is the top level; from an album it is the album list.
            libraryScreenNavigateCollection(
                focusManager, keyboard, collectionState, selectionState, selecting, detail,
                if (atAlbumList) "" else "albums",
            )
        }
        else -> onBack()
    }
}

/** Hands playback off and opens PlayerActivity on the given collection. */
private fun libraryScreenLaunchPlayer(
    playback: LibraryPlayback,
    context: Context,
    collectionState: MutableState<String>,
    librarySortState: MutableState<String>,
    dubbedOnlyState: MutableState<Boolean>,
    uri: String? = null,
    startPositionMs: Long? = null,
    collectionOverride: String = libraryScreenLambda107(collectionState),
) {
    // Playback is handed off before the player activity starts.
    playback.handOffToPlayer()

    val intent = Intent(context, PlayerActivity::class.java)
    if (uri != null) {
        intent.putExtra("uri", uri)
    }
    // The collection is always passed; it defaults to the current collection unless the caller
    // overrides it.
    intent.putExtra("collection", collectionOverride)
    intent.putExtra("librarySort", libraryScreenLambda111(librarySortState))
    intent.putExtra("dubbedOnly", libraryScreenLambda118(dubbedOnlyState))
    // A start position is only passed when one was given.
    startPositionMs?.let { intent.putExtra("startPosition", it) }
    context.startActivity(intent)
}

/** A video with a remembered position that isn't the one already playing asks whether to
 * resume first; anything else opens the player directly. */
private fun libraryScreenOpenPlayer(
    playback: LibraryPlayback,
    entries: MutableState<List<LibraryEntry>>,
    pendingResume: MutableState<LibraryEntry?>,
    context: Context,
    collectionState: MutableState<String>,
    librarySortState: MutableState<String>,
    dubbedOnlyState: MutableState<Boolean>,
    uri: String? = null,
) {
    val entry = libraryScreenLambda11(entries).find { it.uri == uri }
    // The resume prompt needs all four: a matching entry, a video, a different item from the one
    // loaded in playback, and a saved position above zero. A null uri matches no entry and opens
    // the player directly.
    if (entry != null && entry.video && uri != playback.getUri() &&
        LibraryExtras.position(entry.uri, entry.durationMs) > 0
    ) {
        libraryScreenLambda143(pendingResume, entry)
    } else {
        libraryScreenLaunchPlayer(
            playback, context, collectionState, librarySortState, dubbedOnlyState, uri,
        )
    }
}

private fun libraryScreenToggleSelection(
    selectionMode: MutableState<Boolean>,
    managing: MutableState<Boolean>,
    selectedTracksState: MutableState<ArrayList<String>>,
    uri: String,
) {
    // Toggling always enters selection and managing mode, even when it removes the last pick and
    // leaves the selection empty.
    selectionMode.value = true
    managing.value = true
    // A fresh copy is built and stored, so the stored list is a new object rather than the old one
    // changed in place.
    val picked = ArrayList(libraryScreenLambda126(selectedTracksState))
    if (picked.contains(uri)) picked.remove(uri) else picked.add(uri)
    libraryScreenLambda127(selectedTracksState, picked)
}

/** Imports the picked files in the background. */
private fun libraryScreenOnFilesPicked(
    scope: CoroutineScope,
    context: Context,
    importing: MutableState<Boolean>,
    importedCount: MutableIntState,
    importStatus: MutableState<String>,
    importError: MutableState<String?>,
    importFinished: MutableState<Boolean>,
    refreshCounter: MutableIntState,
    uris: List<Uri>,
) {
    // An empty pick, such as a cancelled picker, starts no import.
    if (uris.isNotEmpty()) {
        scope.launch {
            importLibraryFiles(
                context, uris, importing, importedCount, importStatus, importError,
                importFinished, refreshCounter,
            )
        }
    }
}

/** Imports the picked folder in the background. */
private fun libraryScreenOnFolderPicked(
    scope: CoroutineScope,
    context: Context,
    importing: MutableState<Boolean>,
    importedCount: MutableIntState,
    importStatus: MutableState<String>,
    importError: MutableState<String?>,
    refreshCounter: MutableIntState,
    uri: Uri?,
) {
    // A null folder uri starts no import.
    if (uri != null) {
        scope.launch {
            importLibraryFolder(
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
    // Change callbacks are posted to the main looper, so the counter is only touched from the main
    // thread.
    val handler = Handler(Looper.getMainLooper())
    val contentObserver = object : ContentObserver(handler) {
        override fun onChange(selfChange: Boolean) {
            // Each change adds one to the counter; only the new value matters, not how many
            // changes arrived.
            libraryScreenLambda15(refreshCounter, libraryScreenLambda14(refreshCounter) + 1)
        }
    }
    // The second argument asks for changes to any item under the Downloads collection, not just
    // the collection itself, so each added, removed or edited file causes a refresh.
    context.contentResolver.registerContentObserver(
        MediaStore.Downloads.getContentUri("external_primary"),
        true,
        contentObserver,
    )
    // ON_START also fires on coming back from the player or another app, so the list is reloaded
    // even when no Downloads change was reported.
    val lifecycleObserver = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_START) {
            libraryScreenLambda15(refreshCounter, libraryScreenLambda14(refreshCounter) + 1)
        }
    }
    lifecycle.addObserver(lifecycleObserver)
    // Both observers are removed here; without this, each new composition of the effect would
    // stack another observer that keeps bumping the counter after the screen is gone.
    return onDispose {
        context.contentResolver.unregisterContentObserver(contentObserver)
        lifecycle.removeObserver(lifecycleObserver)
    }
}
