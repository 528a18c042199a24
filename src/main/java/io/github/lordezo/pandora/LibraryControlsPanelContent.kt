/*
 * Builds the header controls of a library screen in Compose. These are a title with an import
 * button, browse buttons with an optional search field, category chips for video, a row of
 * organize, select, appearance, layout and playback controls, and batch actions while selecting.
 * The class receives all its state holders and launchers from its caller, and invoking it emits
 * the controls. Click handlers mostly write those shared MutableStates or launch a picker, so the
 * caller sees each request as changed state. The layout handler calls Store and the folder button
 * calls the navigation helper. The top-level composables below render single pieces from the same
 * holders.
 */
package io.github.lordezo.pandora

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.runtime.mutableStateOf
import androidx.compose.material3.FilterChip
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Keeps nothing of its own, because every field is a constructor value read during invoke. The
 * MutableStates are shared with the caller, and writing them is how the panel asks for import,
 * organizing, selection changes or a batch dialog.
 */
internal class LibraryControlsPanelContent(
    private val collection: MutableState<String>,
    private val selected: MutableState<ArrayList<String>>,
    private val selecting: MutableState<Boolean>,
    private val controlsExpanded: MutableState<Boolean>,
    private val focusManager: FocusManager,
    private val keyboard: SoftwareKeyboardController?,
    private val searchExpanded: MutableState<Boolean>,
    private val search: MutableState<String>,
    private val searchFocus: FocusRequester,
    private val appearance: MutableState<Boolean>,
    private val section: LibrarySection,
    private val importMenu: MutableState<Boolean>,
    private val pickerSection: MutableState<String>,
    private val sectionName: MutableState<String>,
    private val picker: ManagedActivityResultLauncher<Array<String>, List<Uri>>,
    private val importing: MutableState<Boolean>,
    private val folderPicker: ManagedActivityResultLauncher<Uri?, Uri?>,
    private val filter: MutableState<String>,
    private val organize: MutableState<Boolean>,
    private val layout: LibraryLayout,
    private val preferences: Preferences,
    private val playingEntry: LibraryEntry?,
    private val transport: LibraryPlayback,
    private val folderRoot: Boolean,
    private val collections: State<LibraryCollections>,
    private val dubbedOnly: MutableState<Boolean>,
    private val headerAccent: State<Color>,
    private val playback: State<PlaybackStatus>,
    private val visible: List<LibraryEntry>,
    private val addToList: MutableState<ArrayList<String>>,
    private val moveToFolder: MutableState<List<String>>,
    private val confirmBatch: MutableState<Boolean>
) {
    // Emits the controls top to bottom in a fixed order. The search field, the video chips and the
    // selection bar appear only while searchExpanded, the VIDEO section or selecting holds, so
    // changing those states adds or removes them on recomposition.
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    operator fun invoke(scope: ColumnScope) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Only MUSIC gets the music title, and every other section shows the video title.
            Text(
                text = if (section == LibrarySection.MUSIC) {
                    "音楽ライブラリー"
                } else {
                    "動画ライブラリー"
                },
                fontSize = 13.sp,
            )
            // The Box wraps the button and the dropdown together so the import menu opens anchored
            // at the button.
            Box(contentAlignment = Alignment.TopStart) {
                // Music offers a choice of import sources; other sections open the document picker directly.
                val onImportClick: () -> Unit = remember(
                    section,
                    picker,
                    importMenu,
                    pickerSection,
                    sectionName
                ) {
                    {
                        // For music this only opens the source menu, and ImportMenuItems does the
                        // launch. Other sections record the section name in pickerSection before
                        // launching, because the launcher's result is just a list of URIs.
                        if (section == LibrarySection.MUSIC) {
                            importMenu.value = true
                        } else {
                            pickerSection.value = sectionName.value
                            picker.launch(
                                arrayOf(section.mime)
                            )
                        }
                    }
                }
                // Stays disabled while importing is true, so no new pick starts from here until
                // the caller clears that flag.
                OutlinedButton(
                    onClick = onImportClick,
                    enabled = !importing.value,
                ) {
                    ImportButtonLabel(section, importing)
                }
                // Dismissing only closes the menu and launches nothing.
                val onImportMenuDismiss: () -> Unit = remember(importMenu) {
                    {
                        importMenu.value = false
                    }
                }
                DropdownMenu(
                    expanded = importMenu.value,
                    onDismissRequest = onImportMenuDismiss,
                ) {
                    ImportMenuItems(
                        importMenu,
                        folderPicker,
                        pickerSection,
                        picker
                    )
                }
            }
        }
        // Jumps to the folder list by passing LIBRARY_FOLDER_ROOT to the same navigation helper,
        // along with focus, keyboard, selection and controls state.
        val onFolderRoot: () -> Unit = remember(
            collection,
            selected,
            selecting,
            controlsExpanded,
            focusManager,
            keyboard
        ) {
            {
                libraryScreenNavigateCollection(
                    focusManager,
                    keyboard,
                    collection,
                    selected,
                    selecting,
                    controlsExpanded,
                    LIBRARY_FOLDER_ROOT
                )
            }
        }
        // Closing the search clears the query and dismisses the keyboard before toggling.
        val onSearch: () -> Unit = remember(
            searchExpanded,
            search,
            focusManager,
            keyboard
        ) {
            {
                // The flag is read before the flip at the end, so this branch runs only when the
                // field is being closed.
                if (searchExpanded.value) {
                    search.value = ""
                    focusManager.clearFocus()
                    keyboard?.hide()
                }
                searchExpanded.value = !searchExpanded.value
            }
        }
        LibraryBrowseButtons(searchExpanded.value, onFolderRoot, onSearch)
        if (searchExpanded.value) {
            // The IME Search key only drops focus and hides the keyboard. The query is already in
            // search.value from onValueChange, so nothing else is submitted.
            val onSearchAction: KeyboardActionScope.() -> Unit = remember(focusManager, keyboard) {
                {
                    focusManager.clearFocus()
                    keyboard?.hide()
                }
            }
            OutlinedTextField(
                value = search.value,
                onValueChange = remember(search) {
                    {
                        search.value = it
                    }
                },
                modifier = Modifier.fillMaxWidth().focusRequester(searchFocus),
                singleLine = true,
                label = { Text("検索") },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(
                    onSearch = onSearchAction
                ),
            )
            // Keyed on Unit, so this runs once each time the field enters composition, that is
            // each time search opens, and not on every keystroke. It skips grabbing focus while
            // appearance is true, which the appearance button sets after hiding the keyboard.
            LaunchedEffect(Unit) {
                if (!appearance.value) {
                    searchFocus.requestFocus()
                    keyboard?.show()
                }
            }
        }
        if (section == LibrarySection.VIDEO) {
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(
                    6.dp
                ),
            ) {
                FilterChips(filter)
            }
        }
        // The organize button takes weight 1, so it fills the leftover width and pushes the
        // remaining buttons to the row's end.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            val onOrganizeClick: () -> Unit = remember(organize) {
                {
                    organize.value = true
                }
            }
            TextButton(
                onClick = onOrganizeClick,
                modifier = Modifier.weight(1f),
            ) {
                OrganizeLabel(
                    folderRoot,
                    collection,
                    collections,
                    dubbedOnly
                )
            }
            // Entering or leaving selection mode both reset the selection. A new empty list is
            // assigned rather than the old one cleared, because only assigning writes the state
            // and triggers recomposition.
            val onSelectClick: () -> Unit = remember(selecting, selected) {
                {
                    selecting.value = !selecting.value
                    selected.value = arrayListOf()
                }
            }
            TextButton(
                onClick = onSelectClick,
            ) {
                SelectLabel(selecting)
            }
            val onAppearanceClick: () -> Unit = remember(focusManager, keyboard, appearance) {
                {
                    focusManager.clearFocus()
                    keyboard?.hide()
                    appearance.value = true
                }
            }
            LibraryAppearanceButton(headerAccent.value, onAppearanceClick)
            val onBeforePick: () -> Unit = remember(focusManager, keyboard) {
                {
                    focusManager.clearFocus()
                    keyboard?.hide()
                }
            }
            // Saves a copy of the current preferences with only libraryLayout replaced by the
            // picked option's id. Keying on preferences keeps the copy based on the latest value.
            val onPick: (LibraryLayout) -> Unit = remember(preferences) {
                {
                    Store.preferences(
                        preferences.copy(libraryLayout = it.id)
                    )
                }
            }
            LibraryLayoutButton(
                layout,
                headerAccent.value,
                onBeforePick,
                onPick
            )
            // The playback menu needs a non-blank playing URI, a known entry and a non-null
            // controller. The entry's kind must also match the section. For example, a music track
            // playing while VIDEO is shown gives false against true, so the menu stays hidden.
            if (playback.value.uri.isNotBlank() && playingEntry != null) {
                if (playingEntry.video == (section == LibrarySection.VIDEO)) {
                    transport.controller?.let { PlaybackBetaMenu(it) }
                }
            }
        }
        if (selecting.value) {
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(
                    4.dp
                ),
                verticalArrangement = Arrangement.Center,
            ) {
                SelectionActions(
                    selected,
                    visible,
                    addToList,
                    moveToFolder,
                    confirmBatch
                )
            }
        }
    }
}

@Composable
internal fun RowScope.ImportButtonLabel(section: LibrarySection, importing: MutableState<Boolean>) {
    // Shows the loading text for as long as importing is true, otherwise the section label with
    // the add suffix.
    Text(if (importing.value) "読み込み中…" else "${section.label}を追加", maxLines = 1)
}

/** The music import menu: single files or a whole folder. */
@Composable
internal fun ColumnScope.ImportMenuItems(
    importMenu: MutableState<Boolean>,
    folderPicker: ManagedActivityResultLauncher<Uri?, Uri?>,
    pickerSection: MutableState<String>,
    picker: ManagedActivityResultLauncher<Array<String>, List<Uri>>,
) {
    // Tags the result with MUSIC's enum name rather than sectionName, then opens the picker
    // limited to the music MIME type.
    DropdownMenuItem(text = { Text("ファイルを選ぶ") }, onClick = {
        importMenu.value = false
        pickerSection.value = LibrarySection.MUSIC.name
        picker.launch(arrayOf(LibrarySection.MUSIC.mime))
    })
    // Starts the folder picker with no initial location and leaves pickerSection unchanged.
    DropdownMenuItem(text = { Text("フォルダーを選ぶ") }, onClick = {
        importMenu.value = false
        folderPicker.launch(null)
    })
}

/** One chip per video category; "すべて" keeps every entry. */
@Composable
internal fun FlowRowScope.FilterChips(filter: MutableState<String>) {
    // The filter state holds the chip label itself, so a chip is selected when the strings are
    // equal. Clicking the selected chip sets the same value again.
    listOf("すべて", "動画", "ショート").forEach { value ->
        FilterChip(selected = filter.value == value, onClick = { filter.value = value }, label = { Text(value) })
    }
}

@Composable
internal fun OrganizeLabel(folderRoot: Boolean, collection: MutableState<String>, collections: State<LibraryCollections>, dubbedOnly: MutableState<Boolean>) {
    // The branch order matters. The folder root wins first, and a blank collection shows すべて. The
    // fixed id "favorites" comes next, and then a lookup by id across playlists followed by
    // folders. The first match wins, so a playlist sharing an id with a folder hides it, and an
    // unknown id falls back to すべて.
    val name = when {
        folderRoot -> "フォルダー一覧"
        collection.value.isBlank() -> "すべて"
        collection.value == "favorites" -> "♥ お気に入り"
        else -> (collections.value.playlists + collections.value.folders).firstOrNull { it.id == collection.value }?.name ?: "すべて"
    }
    // The dubbed-only suffix is appended after the name, so both pieces fit on one line.
    Text("表示: $name" + if (dubbedOnly.value) " · オートダビング版" else "", maxLines = 1)
}

@Composable
internal fun SelectLabel(selecting: MutableState<Boolean>) {
    Text(if (selecting.value) "選択を終了" else "選択")
}

@Composable
internal fun LibraryAppearanceButton(accent: Color, onClick: () -> Unit) {
    TextButton(onClick = onClick) { Text("外観", color = accent) }
}

/** A menu of the library layouts; the current one is checked. */
@Composable
internal fun LibraryLayoutButton(layout: LibraryLayout, accent: Color, onBeforePick: () -> Unit, onPick: (LibraryLayout) -> Unit) {
    // The open flag is remembered per button instance, so the menu's open state survives
    // recomposition.
    val open = remember { mutableStateOf(false) }
    Box {
        // onBeforePick runs before the menu opens, so focus and the keyboard are gone first.
        TextButton(onClick = { onBeforePick(); open.value = true }) { Text("表示", color = accent) }
        DropdownMenu(expanded = open.value, onDismissRequest = { open.value = false }) {
            // Lists every layout in declaration order and marks the one equal to the current
            // layout.
            LibraryLayout.entries.forEach { option ->
                DropdownMenuItem(
                    text = { Text(option.label + if (option == layout) " ✓" else "") },
                    onClick = { open.value = false; onPick(option) },
                )
            }
        }
    }
}

/** Batch actions on the selection: select all shown, add to a playlist, move to a folder, delete. */
@Composable
internal fun FlowRowScope.SelectionActions(
    selected: MutableState<ArrayList<String>>,
    visible: List<LibraryEntry>,
    addToList: MutableState<ArrayList<String>>,
    moveToFolder: MutableState<List<String>>,
    confirmBatch: MutableState<Boolean>,
) {
    // Computed once per composition. All three actions below it stay disabled while the selection
    // is empty.
    val any = selected.value.isNotEmpty()
    // Replaces the selection with the URIs of the visible entries, dropping any earlier pick that
    // is no longer shown. For example, a selection of [a, x] with a and b visible becomes [a, b].
    TextButton(onClick = { selected.value = ArrayList(visible.map { it.uri }) }) { Text("すべて選択") }
    // Hands over a fresh copy of the selection, so later edits to selected leave the handed list
    // unchanged.
    TextButton(onClick = { addToList.value = ArrayList(selected.value) }, enabled = any) { Text("リストに追加") }
    TextButton(onClick = { moveToFolder.value = ArrayList(selected.value) }, enabled = any) { Text("フォルダーへ移動") }
    // Delete only raises the confirmation flag, and nothing is removed here.
    TextButton(onClick = { confirmBatch.value = true }, enabled = any) { Text("削除") }
}
