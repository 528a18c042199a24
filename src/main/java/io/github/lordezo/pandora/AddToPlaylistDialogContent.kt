/*
 * Shows a dialog that lists the playlists from LibraryExtras.state and adds the given uris to
 * whichever one is tapped. A successful add calls onAdded, and a failed add writes a message into
 * an error state drawn under the list. The "new playlist" button sets a creating flag, and that
 * flag makes AddToPlaylistDialog open PlaylistNameDialog, whose save calls LibraryExtras.create.
 * Both flags live in AddToPlaylistDialog and are passed down as MutableState, so the content and
 * its parent read and write the same values.
 */
package io.github.lordezo.pandora

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

@Composable
internal fun AddToPlaylistDialogContent(
    creating: MutableState<Boolean>,
    data: State<LibraryCollections>,
    uris: List<String>,
    onAdded: () -> Unit,
    error: MutableState<String>
) = Column(
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
    modifier = Modifier.verticalScroll(rememberScrollState())
) {
    // There is one full-width button per playlist, and the Column's verticalScroll keeps a long
    // list reachable.
    data.value.playlists.forEach { playlist ->
        val onClick: () -> Unit = remember(playlist, uris, onAdded) {
            {
                // runCatching sends any exception from the add to the failure branch, so onAdded
                // runs only when the add returns normally.
                runCatching {
                    LibraryExtras.add(playlist.id, uris)
                }.onSuccess { onAdded() }.onFailure {
                    // Nothing in this file clears the message, so a later successful add leaves it
                    // showing.
                    error.value = "追加できませんでした。"
                }
            }
        }
        TextButton(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
            Text(text = playlist.name)
        }
    }
    // This only raises the shared flag, and AddToPlaylistDialog then draws the name dialog on top.
    val onCreateClick = remember(creating) {
        {
            creating.value = true
        }
    }
    TextButton(onClick = onCreateClick) {
        Text("新しいプレイリスト")
    }
    // Error starts as "", so the line stays hidden until a failure.
    if (error.value.isNotBlank()) {
        Text(text = error.value, color = MaterialTheme.colorScheme.error)
    }
}

/** Adds the given uris to a playlist, or to a new one. */
@Composable
fun AddToPlaylistDialog(uris: List<String>, onDismiss: () -> Unit, onAdded: () -> Unit) {
    val data = LibraryExtras.state.collectAsStateWithLifecycle()
    // rememberSaveable keeps the name dialog open across recreation, while error uses plain
    // remember and so loses its message.
    val creating = rememberSaveable { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    // The only button dismisses the dialog, because tapping a playlist already does the adding.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("${uris.size}件をプレイリストへ追加") },
        text = { AddToPlaylistDialogContent(creating, data, uris, onAdded, error) },
        confirmButton = { TextButton(onClick = onDismiss, content = libraryBetaDialogsCancelLabel) },
    )
    if (creating.value) {
        // An empty initial picks the "new" title. If create throws, the exception reaches
        // PlaylistNameDialog's runCatching, so creating stays true, onAdded is skipped and the
        // name dialog shows its message.
        PlaylistNameDialog("", { creating.value = false }, { name ->
            LibraryExtras.create(name, uris)
            creating.value = false
            onAdded()
        })
    }
}

/** Asks for a playlist or folder name; a failed save keeps the dialog open with a message. */
@Composable
fun PlaylistNameDialog(initial: String, onDismiss: () -> Unit, onSave: (String) -> Unit, noun: String = "プレイリスト") {
    // Saving is enabled only for a non-blank name and passes it trimmed, so "  Mix " saves as
    // "Mix" while "   " cannot be saved. The dialog never closes itself: the caller must stop
    // showing it.
    var name by rememberSaveable { mutableStateOf(initial) }
    var error by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (initial.isEmpty()) "新しい$noun" else "${noun}名を変更") },
        text = {
            Column {
                // Input longer than 60 characters is cut, so a pasted 70-character name keeps its
                // first 60.
                OutlinedTextField(name, { name = it.take(60) }, label = { Text("${noun}名") }, singleLine = true)
                if (error.isNotBlank()) Text(error, color = MaterialTheme.colorScheme.error)
            }
        },
        confirmButton = {
            TextButton(
                onClick = { runCatching { onSave(name.trim()) }.onFailure { error = "保存できませんでした。" } },
                enabled = name.isNotBlank(),
                content = libraryBetaDialogsSaveLabel,
            )
        },
        dismissButton = { TextButton(onClick = onDismiss, content = libraryBetaDialogsCancelLabel) },
    )
}
