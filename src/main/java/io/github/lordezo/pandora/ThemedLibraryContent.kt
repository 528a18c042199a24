/*
 * Picks a Material color scheme based on whether a wallpaper is shown, then renders LibraryContent
 * inside that theme. The constructor holds plain values such as flags, the current section, album
 * and layout alongside many MutableState and State holders. The holders are shared with whoever
 * built this instance, so anything LibraryContent writes lands in the same state the caller reads.
 * The plain values are fixed once the instance exists, so a changed flag or section needs a new
 * instance. Control runs one way: invoke builds the theme, and MaterialTheme runs the content
 * lambda that forwards everything.
 */
package io.github.lordezo.pandora

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.SoftwareKeyboardController

/**
 * Composable wrapper that applies the library theme and passes every constructor value through to
 * LibraryContent unchanged.
 */
internal class ThemedLibraryContent(
  private val hasWallpaper: Boolean,
  private val colors: ColorScheme,
  private val folderBrowsing: Boolean,
  private val collectionState: MutableState<String>,
  private val selectedState: MutableState<ArrayList<String>>,
  private val selectingState: MutableState<Boolean>,
  private val controlsExpandedState: MutableState<Boolean>,
  private val focusManager: FocusManager,
  private val keyboard: SoftwareKeyboardController?,
  private val albumBrowsing: Boolean,
  private val albumRoot: Boolean,
  private val onBack: () -> Unit,
  private val section: LibrarySection,
  private val currentAlbum: MusicAlbum?,
  private val folderRoot: Boolean,
  private val folderDialogState: MutableState<Boolean>,
  private val preferences: Preferences,
  private val playingEntry: LibraryEntry?,
  private val transport: LibraryPlayback,
  private val playingColor: Color?,
  private val resumeEntryState: MutableState<LibraryEntry?>,
  private val context: Context,
  private val sortNameState: MutableState<String>,
  private val dubbedOnlyState: MutableState<Boolean>,
  private val visible: List<LibraryEntry>,
  private val sectionItems: List<LibraryEntry>,
  private val headerAccentState: State<Color>,
  private val loadingState: MutableState<Boolean>,
  private val errorState: MutableState<String>,
  private val refreshState: MutableIntState,
  private val sectionNameState: MutableState<String>,
  private val filterState: MutableState<String>,
  private val searchState: MutableState<String>,
  private val editingAlbumState: MutableState<String>,
  private val albumEditorState: MutableState<Boolean>,
  private val importingState: MutableState<Boolean>,
  private val collectionsState: State<LibraryCollections>,
  private val searchExpandedState: MutableState<Boolean>,
  private val searchFocus: FocusRequester,
  private val appearanceState: MutableState<Boolean>,
  private val importMenuState: MutableState<Boolean>,
  private val pickerSectionState: MutableState<String>,
  private val picker: ManagedActivityResultLauncher<Array<String>, List<Uri>>,
  private val folderPicker: ManagedActivityResultLauncher<Uri?, Uri?>,
  private val organizeState: MutableState<Boolean>,
  private val layout: LibraryLayout,
  private val playbackState: State<PlaybackStatus>,
  private val addToListState: MutableState<ArrayList<String>>,
  private val moveToFolderState: MutableState<List<String>>,
  private val confirmBatchState: MutableState<Boolean>,
  private val artworkTargetState: MutableState<String>,
  private val artworkTitleState: MutableState<String>,
  private val artworkAlbumState: MutableState<String?>,
  private val artworkTrackState: MutableState<String?>,
  private val playingArtworkState: State<Bitmap?>,
  private val entriesState: MutableState<List<LibraryEntry>>,
  private val importedCountState: MutableIntState,
  private val importNoticeState: MutableState<String>,
) : @Composable () -> Unit {
  // Reads no holder's value here. Only hasWallpaper and colors affect the theme, and every other
  // field is forwarded untouched.
  @Composable override fun invoke() {
    // The chosen scheme is passed positionally as MaterialTheme's color scheme. With a wallpaper,
    // copy replaces only primary, onSurface, onSurfaceVariant and outline, and every other role
    // keeps the value it has in colors. For example, a scheme whose onSurface is dark gray comes
    // out with white onSurface and an outline of white at 70 percent alpha, while its background
    // stays unchanged.
    MaterialTheme(
      if (hasWallpaper) {
        // White foreground colors keep content readable over the wallpaper.
        colors.copy(
          primary = Color.White,
          onSurface = Color.White,
          onSurfaceVariant = Color.White,
          outline = Color.White.copy(alpha = 0.7f),
        )
      } else {
        // Without a wallpaper the incoming scheme is used exactly as given.
        colors
      }
    ) {
      // Every argument is passed by name, so the order of the constructor parameters does not
      // matter here. Each state holder is handed over as the holder itself rather than its current
      // value, which lets LibraryContent both read and write it. Parameter names drop the State
      // suffix that the fields carry; for example, collectionState becomes collection and
      // refreshState becomes refresh. hasWallpaper is forwarded in addition to being used for the
      // theme above.
      LibraryContent(
        folderBrowsing = folderBrowsing,
        collection = collectionState,
        selected = selectedState,
        selecting = selectingState,
        controlsExpanded = controlsExpandedState,
        focusManager = focusManager,
        keyboard = keyboard,
        albumBrowsing = albumBrowsing,
        albumRoot = albumRoot,
        onBack = onBack,
        section = section,
        currentAlbum = currentAlbum,
        folderRoot = folderRoot,
        folderDialog = folderDialogState,
        preferences = preferences,
        playingEntry = playingEntry,
        transport = transport,
        playingColor = playingColor,
        resumeEntry = resumeEntryState,
        context = context,
        sortName = sortNameState,
        dubbedOnly = dubbedOnlyState,
        hasWallpaper = hasWallpaper,
        visible = visible,
        sectionItems = sectionItems,
        headerAccent = headerAccentState,
        loading = loadingState,
        error = errorState,
        refresh = refreshState,
        sectionName = sectionNameState,
        filter = filterState,
        search = searchState,
        editingAlbum = editingAlbumState,
        albumEditor = albumEditorState,
        importing = importingState,
        collections = collectionsState,
        searchExpanded = searchExpandedState,
        searchFocus = searchFocus,
        appearance = appearanceState,
        importMenu = importMenuState,
        pickerSection = pickerSectionState,
        picker = picker,
        folderPicker = folderPicker,
        organize = organizeState,
        layout = layout,
        playback = playbackState,
        addToList = addToListState,
        moveToFolder = moveToFolderState,
        confirmBatch = confirmBatchState,
        artworkTarget = artworkTargetState,
        artworkTitle = artworkTitleState,
        artworkAlbum = artworkAlbumState,
        artworkTrack = artworkTrackState,
        playingArtwork = playingArtworkState,
        entries = entriesState,
        importedCount = importedCountState,
        importNotice = importNoticeState,
      )
    }
  }

}
