/*
 * Builds the library organize dialog, where the user picks which list to show, its sort order and
 * an optional dubbed-only filter, and creates, renames or deletes playlists. LibraryOrganizeDialog
 * owns the saveable flags for the sub-dialogs and passes them, with the collected LibraryExtras
 * state, to LibraryOrganizeDialogContent. The content only writes ids or flags into those holders,
 * and the outer composable reacts by showing the name dialog or the delete confirmation. Each pick
 * goes straight to the caller's callbacks, so the confirm button only closes the dialog.
 */
package io.github.lordezo.pandora

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

/**
 * Draws the dialog body; the row menus open no dialogs themselves but hand the target playlist id
 * back through rename and remove.
 */
@Composable
private fun LibraryOrganizeDialogContent(
    collection: String,
    onCollection: (String) -> Unit,
    sort: LibrarySort,
    onSort: (LibrarySort) -> Unit,
    dubbed: Boolean,
    onDubbed: (Boolean) -> Unit,
    allowDubbed: Boolean,
    data: State<LibraryCollections>,
    newList: MutableState<Boolean>,
    rename: MutableState<String>,
    remove: MutableState<String>,
    error: MutableState<String>,
) {
    // Option order is all, favorites, then playlists in state order, so two playlists give four
    // rows; an empty id stands for the unfiltered view.
    val collectionOptions = buildList {
        add("" to "すべて")
        add("favorites" to "♥ お気に入り")
        data.value.playlists.forEach { playlist ->
            add(playlist.id to playlist.name)
        }
    }
    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text("表示するリスト", style = MaterialTheme.typography.titleSmall)
        collectionOptions.forEach { (id, name) ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { onCollection(id) },
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                RadioButton(selected = collection == id, onClick = { onCollection(id) })
                Text(name, modifier = Modifier.weight(1f))
                // Only user playlists can be renamed or removed.
                if (id.isNotBlank() && id != "favorites") {
                    // Keyed by id so each playlist row keeps its own open flag, and the flag
                    // starts over when a different playlist lands in that position.
                    val menuExpanded = remember(id) { mutableStateOf(false) }
                    Box(contentAlignment = Alignment.TopStart) {
                        TextButton(onClick = { menuExpanded.value = true }) { Text("⋯") }
                        DropdownMenu(
                            expanded = menuExpanded.value,
                            onDismissRequest = { menuExpanded.value = false },
                        ) {
                            // Closing the menu before handing over the id stops it staying open
                            // behind the name dialog that the outer composable shows.
                            DropdownMenuItem(
                                text = { Text("名前変更") },
                                onClick = {
                                    menuExpanded.value = false
                                    rename.value = id
                                },
                            )
                            // Only records the id; the outer composable asks for confirmation
                            // before anything is deleted.
                            DropdownMenuItem(
                                text = { Text("削除") },
                                onClick = {
                                    menuExpanded.value = false
                                    remove.value = id
                                },
                            )
                        }
                    }
                }
            }
        }
        // Sets the create flag; the outer composable then shows the name dialog with an empty
        // starting name.
        TextButton(onClick = { newList.value = true }) { Text("＋ 新しいリストを作成") }
        HorizontalDivider()
        Text("並び順", modifier = Modifier.padding(top = 12.dp), style = MaterialTheme.typography.titleSmall)
        // One radio row per LibrarySort entry, in declaration order.
        LibrarySort.entries.forEach { option ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { onSort(option) },
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                RadioButton(selected = sort == option, onClick = { onSort(option) })
                // When the selected collection is a user playlist, the NEWEST option is relabelled
                // as the list's own insertion order; for the all or favorites views it keeps
                // option.label.
                val label = if (option == LibrarySort.NEWEST && data.value.playlists.any { it.id == collection }) "リストの登録順" else option.label
                Text(label)
            }
        }
        // The row click sends the negated value, while the checkbox passes the value it computes
        // itself.
        if (allowDubbed) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { onDubbed(!dubbed) },
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                Checkbox(checked = dubbed, onCheckedChange = onDubbed)
                Text("オートダビング版のみ")
            }
        }
        // Only a failed delete sets this message in the shown code.
        if (error.value.isNotBlank()) {
            Text(error.value, color = MaterialTheme.colorScheme.error)
        }
    }
}

/** The organize dialog: list, sort and dubbed filter, with playlist create, rename and delete. */
@Composable
fun LibraryOrganizeDialog(
    collection: String,
    sort: LibrarySort,
    dubbedOnly: Boolean,
    onCollection: (String) -> Unit,
    onSort: (LibrarySort) -> Unit,
    onDubbed: (Boolean) -> Unit,
    onDismiss: () -> Unit,
    allowDubbed: Boolean,
) {
    // Collecting the shared playlist state here keeps the rows, names and labels current after a
    // create, rename or delete.
    val data = LibraryExtras.state.collectAsStateWithLifecycle()
    // These three are saveable, so an open sub-dialog survives a configuration change; the error
    // message uses plain remember and is lost.
    val newList = rememberSaveable { mutableStateOf(false) }
    val rename = rememberSaveable { mutableStateOf("") }
    val remove = rememberSaveable { mutableStateOf("") }
    val error = remember { mutableStateOf("") }
    // Both dismissing and the confirm button just call onDismiss, since every choice has already
    // been sent through its callback.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("表示と並び順") },
        text = { LibraryOrganizeDialogContent(collection, onCollection, sort, onSort, dubbedOnly, onDubbed, allowDubbed, data, newList, rename, remove, error) },
        confirmButton = { TextButton(onClick = onDismiss, content = libraryBetaDialogsDoneLabel) },
    )
    // One name dialog serves both create and rename; it starts with the renamed playlist's name,
    // or empty when no playlist matches.
    if (newList.value || rename.value.isNotBlank()) {
        PlaylistNameDialog(
            data.value.playlists.firstOrNull { it.id == rename.value }?.name.orEmpty(),
            { newList.value = false; rename.value = "" },
            { name ->
                if (newList.value) onCollection(LibraryExtras.create(name)) else LibraryExtras.rename(rename.value, name)
                // Both holders are cleared whichever mode was active, which closes the dialog.
                newList.value = false
                rename.value = ""
            },
        )
    }
    if (remove.value.isNotBlank()) {
        // On success, deleting the list being shown switches the view back to all; on failure the
        // message appears in the content. Either way remove is cleared, which closes this
        // confirmation.
        AlertDialog(
            onDismissRequest = { remove.value = "" },
            title = { Text("プレイリストを削除") },
            text = { Text(data.value.playlists.firstOrNull { it.id == remove.value }?.name.orEmpty()) },
            confirmButton = {
                TextButton(onClick = {
                    runCatching { LibraryExtras.deletePlaylist(remove.value) }
                        .onSuccess { if (collection == remove.value) onCollection("") }
                        .onFailure { error.value = "削除できませんでした。" }
                    remove.value = ""
                }) { Text("削除") }
            },
            dismissButton = { TextButton(onClick = { remove.value = "" }, content = libraryBetaDialogsCancelLabel) },
        )
    }
}
